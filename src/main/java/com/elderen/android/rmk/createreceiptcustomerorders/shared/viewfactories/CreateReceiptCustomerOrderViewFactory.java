/*
 * Builds and fills card rows for a RecyclerView list of customer orders for which receipts can be
 * created. createViewHolder inflates a card layout and caches its child views in ViewHolder.
 * bindViewHolder reads the order from each result object and sets the title from its sequence
 * number and date, a colored subtitle that depends on whether the check controller reports a
 * receipt, the formatted amount, and either a sync icon or a progress bar. One cart icon drawable,
 * built in the constructor, is shared by every row.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import org.joda.time.DateTime;

public class CreateReceiptCustomerOrderViewFactory extends RecyclerViewFactory<CustomerOrderRepository.ResultPayloadOutput> {

    /**
     * Built once per factory and set on every bound row, so binding does not create a new drawable
     * for each item.
     */
    private IconicsDrawable icon;

    public CreateReceiptCustomerOrderViewFactory() {
        // Uses the platform context rather than a row context, so the icon can be built before any
        // view exists; it is a 56dp cart glyph tinted with the accent color and padded by the
        // default icon padding.
        this.icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_cart).colorRes(R.color.accent)
                .paddingRes(R.dimen.default_icon_padding).sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final Context context, final OrmRecyclerAdapter<CustomerOrderRepository.ResultPayloadOutput, ?> source, final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the card's layout params are resolved against it.
        final View view = inflater.inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(final Context context, final OrmRecyclerAdapter<CustomerOrderRepository.ResultPayloadOutput, ?> source, final CustomerOrderRepository.ResultPayloadOutput object, final RecyclerView.ViewHolder holder, final int viewType) {
        // The base binding runs first; every field below is then overwritten for this object.
        super.bindViewHolder(context, source, object, holder, viewType);

        final OrmCustomerOrder customerOrder = object.getCustomerOrder();

        final ViewHolder vh = (ViewHolder) holder;

        // The date is the first non-null of the period, posted and created dates: an order with no
        // period date but a posted date shows the posted date, and one with only a created date
        // shows that.
        vh.tvTitle.setText(context.getString(R.string.format_default_short_document, customerOrder.getSequenceNumber(), DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{customerOrder.getPeriodAt(), customerOrder.getPostedAt(), customerOrder.getCreatedAt()}))));

        // The controller is looked up by the name OrmCheck and is given the whole result object,
        // not just the order; when no controller is registered, the order is treated as having no
        // receipt and gets the negative label and color.
        final CheckController controller = (CheckController) ProjectHelper.instance().getController("OrmCheck");
        final boolean hasReceipt = controller != null ? controller.isHasReceipt(object) : false;
        // Both branches set both text and color, because a recycled holder may still carry the
        // other state's color; only the status label and color differ, and the partner text is the
        // same in both.
        if (hasReceipt) {
            vh.tvSubtitle.setText(context.getString(R.string.format_create_receipt_customer_order_view_factory_subtitle, "Пробит", StringHelper.toString(customerOrder.getPartner())));
            vh.tvSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.positive));
        } else {
            vh.tvSubtitle.setText(context.getString(R.string.format_create_receipt_customer_order_view_factory_subtitle, "Не пробит", StringHelper.toString(customerOrder.getPartner())));
            vh.tvSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.negative));
        }
        vh.tvSubtitle2.setText(NumberHelper.currencyFormat(customerOrder.getAmount(), customerOrder.getCurrency()));

        // Exactly one of the sync icon and the progress bar is visible: while SyncJob reports the
        // order as syncing, the spinner shows, otherwise the icon does. Setting both views in each
        // branch clears the state left by a previously bound row.
        if (SyncJob.isSync(customerOrder)) {
            vh.ivSyncState.setVisibility(View.GONE);
            vh.pbLoading.setVisibility(View.VISIBLE);
        } else {
            vh.ivSyncState.setVisibility(View.VISIBLE);
            vh.pbLoading.setVisibility(View.GONE);
        }
        // The icon for the current sync state is set even while the icon is hidden.
        vh.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(customerOrder.getSyncState()));

        vh.ivIcon.setIcon(this.icon);

    }

    /**
     * Holds the card's child views, looked up once when the row is inflated and reused on every
     * bind of that holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(final View view) {
            super(view);

            ivIcon = view.findViewById(R.id.iv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvSubtitle = view.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = view.findViewById(R.id.tv_subtitle2);
            ivSyncState = view.findViewById(R.id.iv_sync_state);
            pbLoading = view.findViewById(R.id.pb_sending);
        }

    }
}
