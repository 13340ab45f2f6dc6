/*
 * Shows the result of a loyalty-policy calculation in a read-only dialog. It displays the summed
 * automatic discount, the converted bonus-point balance, the summed converted bonus income, the
 * applied policy names and any messages. The result comes from the fragment arguments set in
 * newInstance. The check, which supplies the currency for the three amount fields, is read from
 * the parent's "object" value. onViewCreated dismisses before wiring anything when no result was
 * stored, so the observables registered after it call getData() on the result without a null
 * check.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;

import java.util.ArrayList;
import java.util.List;

public class ProcessCheckLoyaltyPolicyInfoDialog extends OrmDialogFragment {

    /**
     * A null result leaves the bundle without the key; the dialog is still built but closes itself
     * in onViewCreated.
     */
    public static ProcessCheckLoyaltyPolicyInfoDialog newInstance(LoyaltyPolicyRepository.ResultCalculate loyaltyPolicyApplyResult) {
        ProcessCheckLoyaltyPolicyInfoDialog dialog = new ProcessCheckLoyaltyPolicyInfoDialog();
        Bundle args = new Bundle();

        if (loyaltyPolicyApplyResult != null) {
            BundleHelper.put(null, args, "loyaltyPolicyApplyResult", loyaltyPolicyApplyResult);
        }

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Reads the key that newInstance wrote, so it returns null when nothing was stored.
     */
    private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
        return getValue("loyaltyPolicyApplyResult");
    }

    /**
     * The check comes from the parent fragment's "object" value, so this dialog must be shown from
     * a fragment holding the check; the currency formatters below call getCurrency on it without a
     * null check.
     */
    private OrmCheck getCheck() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_loyalty_policy_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resize mode makes the layout shrink when the soft keyboard opens instead of being
        // covered by it.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Returning here leaves the toolbar, fields and lists unwired.
        if (getLoyaltyPolicyApplyResult() == null) {
            getDialog().dismiss();
            return;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_check_loyalty_policy);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        // A tap anywhere on the toolbar closes the dialog, not only the close icon.
        toolbar.setOnClickListener(v -> getDialog().dismiss());
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        final OrmEditTextView<OrmCurrencyNumber> autoDiscount = view.findViewById(R.id.et_discount);
        final OrmEditTextView<OrmCurrencyNumber> bonusPointBalanceConverted = view.findViewById(R.id.et_bonus_point_balance_converted);
        final OrmEditTextView<OrmCurrencyNumber> bonusPointIncomeConverted = view.findViewById(R.id.et_bonus_point_income_converted);
        final ListView loyaltyPolicyList = view.findViewById(R.id.lv_loyalty_policy_list);
        final ListView messageList = view.findViewById(R.id.lv_message_list);

        // Starts from zero and adds each product item's auto discount, so missing data or a null
        // or empty item list shows zero; items of 10 and 2.5 show 12.5 in the check's currency.
        autoDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData data = getLoyaltyPolicyApplyResult().getData();

                if (data != null) {
                    List<LoyaltyPolicyRepository.ResultCalculateDataProductItem> dataProductItemList = data.getProductItemList();

                    if (dataProductItemList != null && !dataProductItemList.isEmpty()) {
                        for (LoyaltyPolicyRepository.ResultCalculateDataProductItem dataProductItem : dataProductItemList) {
                            autoDiscountAmount = autoDiscountAmount.add(dataProductItem.getAutoDiscountAmount());
                        }
                    }
                }

                return autoDiscountAmount;
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });

        bonusPointBalanceConverted.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                LoyaltyPolicyRepository.ResultCalculateData data = getLoyaltyPolicyApplyResult().getData();
                // Missing data shows zero rather than an empty field.
                return data != null ? data.getBonusPointBalanceConverted() : OrmCurrencyNumber.ZERO;
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });

        // Same summation as the discount field, but over each item's converted bonus income, again
        // zero when there are no items.
        bonusPointIncomeConverted.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData data = getLoyaltyPolicyApplyResult().getData();

                if (data != null) {
                    List<LoyaltyPolicyRepository.ResultCalculateDataProductItem> dataProductItemList = data.getProductItemList();

                    if (dataProductItemList != null && !dataProductItemList.isEmpty()) {
                        for (LoyaltyPolicyRepository.ResultCalculateDataProductItem dataProductItem : dataProductItemList) {
                            bonusPointIncomeConverted = bonusPointIncomeConverted.add(dataProductItem.getBonusPointIncomeConverted());
                        }
                    }
                }

                return bonusPointIncomeConverted;
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });

        final LoyaltyPolicyRepository.ResultCalculate loyaltyPolicyApplyResult = getLoyaltyPolicyApplyResult();
        List<String> dataLoyaltyPolicyList = new ArrayList<>();

        // Each policy becomes one row through StringHelper.toString; a null or empty policy list
        // still gets an adapter, just with no rows.
        if (loyaltyPolicyApplyResult.getLoyaltyPolicyList() != null && !loyaltyPolicyApplyResult.getLoyaltyPolicyList().isEmpty()) {
            for (OrmLoyaltyPolicy loyaltyPolicy : loyaltyPolicyApplyResult.getLoyaltyPolicyList()) {
                dataLoyaltyPolicyList.add(StringHelper.toString(loyaltyPolicy));
            }
        }

        loyaltyPolicyList.setAdapter(new ArrayAdapter<String>(getOrmActivity(), android.R.layout.simple_list_item_1, dataLoyaltyPolicyList));

        // Unlike the policy list, the message list gets an adapter only when both the data and its
        // message list exist; otherwise the view is left without one.
        if (loyaltyPolicyApplyResult.getData() != null) {
            LoyaltyPolicyRepository.ResultCalculateData data = loyaltyPolicyApplyResult.getData();

            if (data != null && data.getMessageList() != null)
                messageList.setAdapter(new ArrayAdapter<String>(getOrmActivity(), android.R.layout.simple_list_item_1, loyaltyPolicyApplyResult.getData().getMessageList()));
        }
    }
}
