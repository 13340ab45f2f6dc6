/*
 * Builds and binds card rows for catalogue items in a recycler list. The two tinted icons are made
 * once for each factory and shared by every row it binds, and each bind picks one by whether the
 * item is a group. A group shows its text in tv_group, while an element shows it in tv_title with
 * its sequence number below when it has one. The sync icon is a check only for a verified item.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

/**
 * Card rows of a catalogue list: a group shows a folder and its name, an element its name and
 * code; both show their sync state.
 *
 * @param <T> catalogue type
 */
public class CatalogViewFactory<T extends OrmCatalog> extends RecyclerViewFactory<T> {

    /**
     * Made in the constructor from the platform context that BaseViewFactory.getContext() returns,
     * and reused for every bound row.
     */
    private final IconicsDrawable elementIcon;
    private final IconicsDrawable groupIcon;

    public CatalogViewFactory() {
        elementIcon = new IconicsDrawable(getContext())
                .icon(CommunityMaterial.Icon.cmd_file_document)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .sizeDp(56);
        groupIcon = new IconicsDrawable(getContext())
                .icon(CommunityMaterial.Icon.cmd_folder)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType) {
        // Inflated without attaching: the recycler adds the row itself, and the parent supplies
        // only its layout parameters.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder viewHolder, int position) {
        // The base class binds first, so a null item keeps whatever the base class set and skips
        // the catalogue fields.
        super.bindViewHolder(context, adapter, item, viewHolder, position);
        if (item == null)
            return;
        ViewHolder holder = (ViewHolder) viewHolder;
        // Only GROUP counts as a group; every other element type is shown as an element.
        boolean group = item.getElementType() == OrmCatalog.ElementType.GROUP;
        holder.tvGroup.setVisibility(group ? View.VISIBLE : View.GONE);
        holder.tvTitle.setVisibility(group ? View.GONE : View.VISIBLE);
        // For example, an element whose sequence number is null hides the subtitle, and a group
        // always hides it.
        holder.tvSubtitle.setVisibility(group || item.getSequenceNumber() == null ? View.GONE : View.VISIBLE);
        // Both text views get the same text, so the visibility set above decides which one is
        // seen.
        holder.tvGroup.setText(StringHelper.toString(item, R.string.unavailable));
        holder.tvTitle.setText(StringHelper.toString(item, R.string.unavailable));
        // Set even when hidden, so a recycled row never keeps an earlier item's number.
        holder.tvSubtitle.setText(item.getSequenceNumber());
        holder.ivIcon.setImageDrawable(group ? groupIcon : elementIcon);
        // Any state other than VERIFIED shows the sync icon.
        holder.ivSyncState.setImageResource(item.getSyncState() == OrmModel.SyncState.VERIFIED ? R.drawable.ic_done : R.drawable.ic_sync);
    }

    /**
     * Finds the row's views once when it is inflated, so binding does not search for them again.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        final IconicsImageView ivIcon;
        final TextView tvTitle;
        final TextView tvSubtitle;
        final TextView tvGroup;
        final ImageView ivSyncState;

        ViewHolder(View row) {
            super(row);
            ivIcon = row.findViewById(R.id.iv_icon);
            tvTitle = row.findViewById(R.id.tv_title);
            tvSubtitle = row.findViewById(R.id.tv_subtitle);
            tvGroup = row.findViewById(R.id.tv_group);
            ivSyncState = row.findViewById(R.id.iv_sync_state);
        }
    }
}
