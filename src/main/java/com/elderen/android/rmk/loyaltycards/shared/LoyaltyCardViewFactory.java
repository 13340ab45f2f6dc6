/*
 * Creates and fills row_card rows for loyalty cards in an OrmRecyclerAdapter. The constructor
 * builds two 56dp accent-coloured icons once, a gift card for elements and a folder for groups,
 * and every bound row reuses one of these two drawables. bindViewHolder switches each row between
 * a group layout that shows only the name and an element layout with title, partner and status. It
 * then shows either a progress bar while the card is syncing or the sync-state icon.
 */
package com.elderen.android.rmk.loyaltycards.shared;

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
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class LoyaltyCardViewFactory
        extends RecyclerViewFactory<OrmLoyaltyCard> {
    /**
     * These drawables are shared by all rows rather than built for each bind.
     */
    private IconicsDrawable groupIcon;
    private IconicsDrawable elementIcon;


    public LoyaltyCardViewFactory() {
        super();
        // Both icons use the platform context and differ only in glyph, so any change to colour or
        // size should be made to both.
        elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_wallet_giftcard)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
        groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_folder)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
    }

    /**
     * Caches the row's views once per holder. tvPartner maps to tv_subtitle and tvStatus to
     * tv_subtitle2.
     */
    class ViewHolder
            extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvPartner;
        TextView tvStatus;

        TextView tvGroup;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View view) {
            super(view);

            ivIcon = view.findViewById(R.id.iv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvPartner = view.findViewById(R.id.tv_subtitle);
            tvStatus = view.findViewById(R.id.tv_subtitle2);

            tvGroup = view.findViewById(R.id.tv_group);
            ivSyncState = view.findViewById(R.id.iv_sync_state);
            pbLoading = view.findViewById(R.id.pb_sending);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmLoyaltyCard, ?> adapter, ViewGroup parent, int viewType) {
        // Every view type inflates the same row_card layout, and the group or element difference
        // is applied during binding.
        return new LoyaltyCardViewFactory.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmLoyaltyCard, ?> adapter, OrmLoyaltyCard item, RecyclerView.ViewHolder holder, int viewType) {
        // The base binding runs first, and this method then overrides the fields it owns.
        super.bindViewHolder(context, adapter, item, holder, viewType);
        ViewHolder viewHolder = (ViewHolder) holder;

        // Items that are null or have no id are skipped entirely. A recycled holder then keeps the
        // texts and visibility from its previous item.
        if (item != null) {
            if (item.getId() != null) {
                // Group rows show only tvGroup with the group name. The element fields are made
                // INVISIBLE rather than GONE, so the row keeps its height, while element rows hide
                // tvGroup with GONE. The icon is chosen the same way below, with the folder
                // drawable used for any type other than ELEMENT.
                if (item.getElementType() == OrmCatalog.ElementType.GROUP) {
                    ((ViewHolder) holder).tvGroup.setVisibility(View.VISIBLE);

                    ((ViewHolder) holder).tvTitle.setVisibility(View.INVISIBLE);
                    ((ViewHolder) holder).tvPartner.setVisibility(View.INVISIBLE);
                    ((ViewHolder) holder).tvStatus.setVisibility(View.INVISIBLE);

                    ((ViewHolder) holder).tvGroup.setText(StringHelper.toString(item.getName(), R.string.unavailable));
                } else {
                    ((ViewHolder) holder).tvGroup.setVisibility(View.GONE);

                    ((ViewHolder) holder).tvTitle.setVisibility(View.VISIBLE);
                    ((ViewHolder) holder).tvPartner.setVisibility(View.VISIBLE);
                    ((ViewHolder) holder).tvStatus.setVisibility(View.VISIBLE);

                    ((ViewHolder) holder).tvTitle.setText(StringHelper.toString(item, R.string.unavailable));
                    ((ViewHolder) holder).tvPartner.setText(context.getString(R.string.format_partner, StringHelper.toString(item.getPartner(), R.string.unavailable)));
                    ((ViewHolder) holder).tvStatus.setText(context.getString(R.string.format_status, StringHelper.toString(item.getStatus(), R.string.unavailable)));
                }

                // While SyncJob reports the card as syncing, the progress bar replaces the state
                // icon. The state image is still updated in both cases, so it is correct once
                // syncing ends.
                if(SyncJob.isSync(item)){
                    ((ViewHolder) holder).ivSyncState.setVisibility(View.GONE);
                    ((ViewHolder) holder).pbLoading.setVisibility(View.VISIBLE);
                } else {
                    ((ViewHolder) holder).ivSyncState.setVisibility(View.VISIBLE);
                    ((ViewHolder) holder).pbLoading.setVisibility(View.GONE);
                }
                ((ViewHolder) holder).ivSyncState.setImageResource(StaticHelper.drawableForSyncState(item.getSyncState()));

                ((ViewHolder) holder).ivIcon.setImageDrawable(item.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon);
            }
        }
    }
}
