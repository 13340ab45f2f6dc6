/*
 * Renders each movement-of-products document as a card in a RecyclerView. createViewHolder
 * inflates row_card and caches its views in ViewHolder, and bindViewHolder fills them from one
 * document. The title is the sequence number with a date. The subtitle names the sender and
 * recipient warehouses with wording for posted or written state, and the corner shows either a
 * progress bar while the document syncs or its sync-state icon.
 */
package com.elderen.android.rmk.movementsofproducts.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.util.Locale;

import org.joda.time.DateTime;

public class MovementOfProductsViewFactory extends RecyclerViewFactory<OrmMovementOfProducts> {

    //Private classes

    private static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per inflated row so that each rebind only sets values.
         */
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = itemView.findViewById(R.id.tv_subtitle2);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }

    //Private properties

    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_people_carry)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    //Public methods

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmMovementOfProducts, ?> adapter, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmMovementOfProducts, ?> adapter, OrmMovementOfProducts object, RecyclerView.ViewHolder viewHolder, int position) {
        // The base binding runs first, and the fields below are then overwritten for this
        // document.
        super.bindViewHolder(context, adapter, object, viewHolder, position);

        final ViewHolder holder = (ViewHolder) viewHolder;

        // The date shown is what Utils.firstNonNull picks from the period, posting and creation
        // times, passed in that order.
        holder.tvTitle.setText(context.getString(R.string.format_default_short_document,
                object.getSequenceNumber(),
                DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{object.getPeriodAt(), object.getPostedAt(), object.getCreatedAt()}))));

        // Both branches format "sender, recipient" the same way and differ only in the posted or
        // written template.
        if (object.isPosted()) {
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted,
                    String.format(Locale.getDefault(), "%s, %s", StringHelper.toString(object.getWarehouseSender()), StringHelper.toString(object.getWarehouseRecipient()))));
        } else {
            holder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed,
                    String.format(Locale.getDefault(), "%s, %s", StringHelper.toString(object.getWarehouseSender()), StringHelper.toString(object.getWarehouseRecipient()))));
        }

        // Cleared on every bind because recycled holders may still show text set for an earlier
        // row.
        holder.tvSubtitle2.setText(null);

        // While the document syncs, the progress bar replaces the state icon.
        if (SyncJob.isSync(object)) {
            holder.ivSyncState.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);

        } else {
            holder.ivSyncState.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }

        // The state image is refreshed even while hidden, so it is already current when syncing
        // ends and it becomes visible.
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));

        // One drawable instance, built when the factory is created, is shared by every card.
        holder.ivIcon.setIcon(icon);
    }

}
