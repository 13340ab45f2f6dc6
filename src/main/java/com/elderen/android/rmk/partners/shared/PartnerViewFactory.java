/*
 * Binds catalog partner records into card rows of a recycler list, as the factory a shared
 * recycler adapter calls to build and fill each row. createViewHolder inflates the card layout and
 * caches its child views in ViewHolder. bindViewHolder switches the row between a group layout and
 * an element layout, and shows either a sync spinner or a sync-state image. Two tinted icon
 * drawables are built once in the constructor and shared by every bound row.
 */
package com.elderen.android.rmk.partners.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class PartnerViewFactory extends RecyclerViewFactory<OrmPartner> {

    /**
     * Built once per factory and handed to every matching row, so binding never creates drawables.
     */
    private IconicsDrawable elementIcon;
    private IconicsDrawable groupIcon;

    public PartnerViewFactory() {
        // Both icons use the accent color, the shared icon padding and a 56 dp size, so element
        // and group rows differ only by glyph.
        elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_account_box)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);

        groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_folder)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(@NonNull Context context, OrmRecyclerAdapter<OrmPartner, ?> adapter, @NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void bindViewHolder(@NonNull Context context, OrmRecyclerAdapter<OrmPartner, ?> adapter, OrmPartner element, @NonNull RecyclerView.ViewHolder holder, int adapterPosition) {
        // The superclass binding runs first, so this method only adjusts the card's own views
        // afterwards.
        super.bindViewHolder(context, adapter, element, holder, adapterPosition);
        ViewHolder viewHolder = (ViewHolder) holder;

        // Group rows hide the title and both subtitles with INVISIBLE, so they keep their space,
        // while element rows remove the group label with GONE. Each branch sets every visibility
        // because a recycled holder keeps the previous row's state.
        if (element.getElementType() == OrmCatalog.ElementType.GROUP) {
            viewHolder.tvGroup.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setVisibility(View.INVISIBLE);
            viewHolder.tvAddress.setVisibility(View.INVISIBLE);
            viewHolder.tvPhone.setVisibility(View.INVISIBLE);
            // Both branches render the element itself through StringHelper with
            // R.string.unavailable as the second argument; they differ only in which view gets the
            // text.
            viewHolder.tvGroup.setText(StringHelper.toString(element, R.string.unavailable));
        } else {
            viewHolder.tvGroup.setVisibility(View.GONE);
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
            viewHolder.tvAddress.setVisibility(View.VISIBLE);
            viewHolder.tvPhone.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setText(StringHelper.toString(element, R.string.unavailable));

            // The subtitle views are filled from the gender and the birthdate, each wrapped in its
            // format string. The birthdate goes through DateTimeHelper before StringHelper sees
            // it.
            viewHolder.tvAddress.setText(context.getString(R.string.format_gender,
                    StringHelper.toString(element.getGender(), R.string.unavailable)));

            viewHolder.tvPhone.setText(context.getString(R.string.format_birtdate,
                    StringHelper.toString(DateTimeHelper.dateFormat(element.getBirthdate()), R.string.unavailable)));
        }

        // While SyncJob reports the element as syncing, the spinner replaces the sync-state image.
        // Both visibilities are set in each branch for recycled rows.
        if (SyncJob.isSync(element)) {
            viewHolder.ivSyncState.setVisibility(View.GONE);
            viewHolder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSyncState.setVisibility(View.VISIBLE);
            viewHolder.pbLoading.setVisibility(View.GONE);
        }

        // The sync-state image is set even while hidden, so it is already current when syncing
        // ends and the row is rebound.
        viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(element.getSyncState()));
        // Only ELEMENT rows get elementIcon; any other element type, not just GROUP, gets
        // groupIcon.
        viewHolder.ivIcon.setImageDrawable(element.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon);
    }

    /**
     * Holds the card's child views, looked up once at creation so binding avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvGroup;
        TextView tvAddress;
        TextView tvPhone;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View row) {
            super(row);
            ivIcon = row.findViewById(R.id.iv_icon);
            tvTitle = row.findViewById(R.id.tv_title);
            // tv_subtitle and tv_subtitle2 are held as tvAddress and tvPhone; bindViewHolder
            // writes the gender and the birthdate into them.
            tvAddress = row.findViewById(R.id.tv_subtitle);
            tvPhone = row.findViewById(R.id.tv_subtitle2);
            tvGroup = row.findViewById(R.id.tv_group);
            ivSyncState = row.findViewById(R.id.iv_sync_state);
            pbLoading = row.findViewById(R.id.pb_sending);
        }
    }
}
