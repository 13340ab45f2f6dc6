/*
 * Shows a full-prepayment notice for the parent's check, with wording chosen by check type. The
 * first title and subtitle are set once from the check. A refund check names its customer order's
 * payment option, with an "unavailable" string as fallback. The second title is bound to a
 * computed amount that adds prepayments to gift-card payments, formatted in the check's currency.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;

public class ProcessCheckPaymentPrepayFragment extends OrmFragment {

    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_process_check_payment_prepay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvSubtitle = view.findViewById(R.id.tv_subtitle);

        // Income and outcome refunds share the refund wording; every other check type gets the
        // fully-prepaid wording.
        if (getCheck().getType().equals(OrmCheckType.IncomeRefund) ||
            getCheck().getType().equals(OrmCheckType.OutcomeRefund)) {
            tvTitle.setText(R.string.refund);
            // A check with no customer order has no payment option, and the unavailable string is
            // passed as the fallback text.
            OrmPaymentOption paymentOption = getCheck().getCustomerOrder() != null ? getCheck().getCustomerOrder().getPaymentOption() : null;
            tvSubtitle.setText(getString(R.string.format_msg_check_fully_prepaid_refund,
                                        StringHelper.toString(paymentOption, R.string.unavailable)));
        } else {
            tvTitle.setText(R.string.fully_prepaid);
            tvSubtitle.setText(R.string.msg_check_fully_prepaid);
        }

        OrmTextView tvTitle2 = view.findViewById(R.id.tv_title2);
        tvTitle2.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                // Adds the prepay items' amount, fetched for the check's period and currency, to
                // the total of payment items of the gift-card type; for example, 300 prepaid plus
                // 200 paid by gift card gives 500.
                return OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency())
                        .add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getCheck().getPaymentItemList(), OrmPaymentOptionType.GiftCard));
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                // The currency is read from the check on each call rather than stored.
                return getCheck().getCurrency();
            }
        });
    }

}
