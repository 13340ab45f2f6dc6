/*
 * Binds a check summary into a card row: a title built from the sequence number and a date, a
 * subtitle with status and canonical name, the amount in the check's currency, and a sync
 * indicator. One receipt icon drawable, built from the platform context when the factory is
 * created, is reused for every row. Each bind sets every view state explicitly, because recycled
 * holders keep whatever the previous check left on them.
 */
package com.elderen.android.rmk.checks.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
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

public class CheckViewFactory extends RecyclerViewFactory<OrmCheck> {

    /**
     * Built once per factory instance and shared by all rows it binds, so drawables are not
     * rebuilt on each bind.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_receipt)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmCheck, ?> parentAdapter, ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmCheck, ?> parentAdapter, OrmCheck item, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, parentAdapter, item, viewHolder, position);

        OrmCheck check = item;
        ViewHolder holder = (ViewHolder) viewHolder;

        // Dates are passed in precedence order closed, period, posted, created, so the title shows
        // the most final date the check has.
        DateTime notNullDate = Utils.firstNonNull(check.getClosedAt(), check.getPeriodAt(), check.getPostedAt(), check.getCreatedAt());
        holder.tvTitle.setText(context.getString(R.string.format_default_short_document, check.getSequenceNumber(),DateTimeHelper.dateFormat(notNullDate)));
        holder.tvSubtitle.setText(String.format(Locale.getDefault(), "%s | %s", StringHelper.toString(check.getStatus()), check.getCanonicalName()));
        holder.tvSubtitle2.setText(NumberHelper.currencyFormat(check.getAmount(), check.getCurrency()));
        // The colour is reset on every bind so a recycled holder does not keep a colour from
        // earlier use.
        holder.tvSubtitle2.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        // While the check is syncing, a progress bar replaces the state icon; both visibilities
        // are set in either branch because a holder may arrive with the opposite state.
        if(SyncJob.isSync(check)) {
            holder.ivSyncState.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            holder.ivSyncState.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }
        // The state image is set even while hidden, so it is already correct when syncing ends and
        // the icon shows again.
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(check.getSyncState()));
        holder.ivIcon.setIcon(icon);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View view) {
            super(view);

            ivIcon = view.findViewById(R.id.iv_icon);
            tvTitle = view.findViewById(R.id.tv_title);
            tvSubtitle = view.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = view.findViewById(R.id.tv_subtitle2);
            ivSyncState = view.findViewById(R.id.iv_sync_state);
            // The progress bar is found under the pb_sending id, not a name matching the field.
            pbLoading = view.findViewById(R.id.pb_sending);
        }
    }
}
