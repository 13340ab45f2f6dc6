/*
 * Builds and fills the grid cells for files: each cell shows the name, a medium-size image loaded
 * through the platform's Picasso instance, and the sync state. Elements fall back to a camera icon
 * and other element types to a folder icon while loading or on error, and a spinner replaces the
 * sync-state icon while the object is syncing.
 */
package com.elderen.android.rmk.files.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class FileViewFactory extends RecyclerViewFactory<OrmFile> {
    /**
     * Placeholder and error image for every non-element row; built once per factory and shared.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .color(ContextCompat.getColor(getContext(), com.elderen.android.sdk.R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    private IconicsDrawable defaultImageDrawable = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_camera)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmFile, ?> adapter, ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every view type gets the same row_image layout; viewType is not consulted.
        return new ViewHolder(inflater.inflate(R.layout.row_image, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmFile, ?> adapter, OrmFile obj, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, obj, holder, position);

        ViewHolder h = (ViewHolder) holder;
        // Rows without an object or id keep whatever the base binding set, and no image is
        // requested for them.
        if (obj == null || obj.getId() == null) {
            return;
        }

        h.tvTitle.setText(StringHelper.toString(obj.getName(), R.string.unavailable));
        ElderenPlatform.instance().getPicasso().load(obj.getUri("medium"))
                .tag(ElderenPlatform.instance().getContext())
                .stableKey(OrmHelper.extractStringId(obj))
                .error(obj.getElementType() == OrmCatalog.ElementType.ELEMENT ? defaultImageDrawable : groupIcon)
                .placeholder(obj.getElementType() == OrmCatalog.ElementType.ELEMENT ? defaultImageDrawable : groupIcon)
                .into(h.ivIcon);
        // Exactly one indicator is visible: the spinner while SyncJob reports the object as
        // syncing, the state icon otherwise.
        if (SyncJob.isSync(obj)) {
            h.ivSyncState.setVisibility(View.GONE);
            h.pbLoading.setVisibility(View.VISIBLE);
        } else {
            h.ivSyncState.setVisibility(View.VISIBLE);
            h.pbLoading.setVisibility(View.GONE);
        }
        // The state icon is set even while hidden, so it is already current when the row is next
        // bound after syncing.
        h.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(obj.getSyncState()));
    }

    @Override
    public int getSpanCount() {
        // Three cells per grid row.
        return 3;
    }

    /**
     * Looks the cell views up once per inflated row so that binding does not repeat findViewById;
     * the progress bar comes from pb_sending.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }
}
