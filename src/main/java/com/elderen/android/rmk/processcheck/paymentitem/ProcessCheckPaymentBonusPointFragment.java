/*
 * Shows the loyalty bonus figures for a check being paid and lets the user enter how many
 * converted bonus points to spend. The check and the loyalty-policy calculation result are read
 * from the parent's shared values. Three read-only text views recompute from computed observables:
 * points earned on the product items, the remaining balance, and the amount available to spend,
 * which is the smaller of the balance and the summed per-item spend limits. The edit field is
 * bound to the "bonusPointOutcomeConverted" key of the activity's data holder, and it rejects
 * values above the available amount. When it gains focus with nothing entered yet, it is
 * pre-filled with that amount if it is positive.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;

public class ProcessCheckPaymentBonusPointFragment extends OrmFragment {

    //region Параметры родителя
    private OrmCheck getCheck() {
        // The parent must have stored the check under "object"; every formatter and computed value
        // here reads its currency or items through this getter.
        return (OrmCheck) getParentValue("object");
    }
    private OrmCurrencyNumber getBonusPointOutcomeConverted() {
        // ZERO is passed as the fallback, so the focus listener's comparison has a value to work
        // with before the parent has stored any spend.
        return getParentValue("bonusPointOutcomeConverted", OrmCurrencyNumber.ZERO);
    }
    private void setBonusPointOutcomeConverted(OrmCurrencyNumber value) {
        // The cash and card fragment reads the same key and adds the spend to its paid total.
        setParentValue("bonusPointOutcomeConverted", value);
    }
    private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
        // Callers call getData() on this without a null check, so the parent must have set the
        // result before the views compute or validate.
        return (LoyaltyPolicyRepository.ResultCalculate) getParentValue("loyaltyPolicyApplyResult");
    }
    private void setLoyaltyPolicyApplyResult(LoyaltyPolicyRepository.ResultCalculate value) {
        setParentValue("loyaltyPolicyApplyResult", value);
    }
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_process_check_payment_bonus_point, container, false);
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);

        //region Начисление бонусов
        OrmTextView etBonusPointIncomeConverted = mainView.findViewById(R.id.et_bonus_point_income_converted);
        //endregion

        //region Оставшиеся бонусы
        OrmTextView etBonusPointBalanceConverted = mainView.findViewById(R.id.et_bonus_point_balance_converted);
        //endregion

        //region Доступные бонусы
        OrmTextView etBonusPointOutcomeLimitConverted = mainView.findViewById(R.id.et_bonus_point_outcome_limit_converted);
        //endregion

        //region Списание бонусов
        // Поле редактирования списываемых бонусов
        OrmEditTextView etBonusPointOutcomeConverted = mainView.findViewById(R.id.et_bonus_point_outcome_converted);
        //endregion

        //region Конфигурация начисления бонусов
        etBonusPointIncomeConverted.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                // The earned points are summed over the check's current product items on every
                // get(), so the figure follows edits to the items once the view is refreshed.
                return OrmCheck.OrmProductItem.fetchBonusPointIncomeConverted(getCheck().getProductItemList());
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                // The currency is looked up at format time rather than captured once, so the
                // formatter always uses the check's current currency.
                return getCheck().getCurrency();
            }
        });
        //endregion

        //region Конфигурация оставшихся бонусов
        etBonusPointBalanceConverted.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                // ZERO is the default shown while the loyalty calculation has returned no data.
                OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData resultCalculateData = getLoyaltyPolicyApplyResult().getData();
                if (resultCalculateData != null) {
                    result = resultCalculateData.getBonusPointBalanceConverted();
                }
                return result;
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });
        //endregion

        //region Конфигурация доступных бонусов
        etBonusPointOutcomeLimitConverted.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                // Both operands start at ZERO, so without calculation data the limit shown is
                // min(0, 0) = 0.
                OrmCurrencyNumber bonusPointBalanceConverted = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber bonusPointOutcomeLimitConverted = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData resultCalculateData = getLoyaltyPolicyApplyResult().getData();
                if (resultCalculateData != null) {
                    bonusPointBalanceConverted = resultCalculateData.getBonusPointBalanceConverted();
                    // Adding to ZERO just yields the total of the per-item spend limits; for items
                    // with limits 100 and 150 the sum is 250.
                    bonusPointOutcomeLimitConverted = bonusPointOutcomeLimitConverted.add(
                        LoyaltyPolicyRepository.ResultCalculateDataProductItem.getBonusPointOutcomeLimitConverted(resultCalculateData.getProductItemList()));
                }
                // The user can spend only what both the balance and the items allow; for a balance
                // of 300 and limits summing to 250, 250 is shown.
                return bonusPointBalanceConverted.min(bonusPointOutcomeLimitConverted);
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });
        //endregion

        //region Конфигурация списания бонусов
        etBonusPointOutcomeConverted.register(new OrmMapObservable<>(getOrmActivity().getDataHolder(), "bonusPointOutcomeConverted"), null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });
        // не списать больше доступных бонусов
        etBonusPointOutcomeConverted.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
            @Override
            public ValidationResult validate(OrmCurrencyNumber currentValue) throws Exception {

                // Recomputes the same available amount as the limit view, so the rule and the
                // displayed figure stay equal.
                OrmCurrencyNumber bonusPointBalanceConverted = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber bonusPointOutcomeLimitConverted = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData resultCalculateData = getLoyaltyPolicyApplyResult().getData();
                if (resultCalculateData != null) {
                    bonusPointBalanceConverted = resultCalculateData.getBonusPointBalanceConverted();
                    bonusPointOutcomeLimitConverted = bonusPointOutcomeLimitConverted.add(
                        LoyaltyPolicyRepository.ResultCalculateDataProductItem.getBonusPointOutcomeLimitConverted(resultCalculateData.getProductItemList()));
                }
                // Only a strictly greater value fails; with 250 available, 250 passes and 251
                // raises the over-limit message.
                if (currentValue.compareTo(bonusPointBalanceConverted.min(bonusPointOutcomeLimitConverted)) > 0)
                    return ValidationResult.newInstance(false, R.string.msg_used_more_than_bonuses_available);
                return ValidationResult.newInstance(true, null);
            }
        });
        // The field is filled only when the stored spend is zero or below, so a value the user
        // already entered is never overwritten on refocus.
        etBonusPointOutcomeConverted.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus &&
                    getBonusPointOutcomeConverted()
                            .compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                OrmCurrencyNumber bonusPointBalanceConverted = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber bonusPointOutcomeLimitConverted = OrmCurrencyNumber.ZERO;
                LoyaltyPolicyRepository.ResultCalculateData resultCalculateData = getLoyaltyPolicyApplyResult().getData();
                if (resultCalculateData != null) {
                    bonusPointBalanceConverted = resultCalculateData.getBonusPointBalanceConverted();
                    bonusPointOutcomeLimitConverted = bonusPointOutcomeLimitConverted.add(
                        LoyaltyPolicyRepository.ResultCalculateDataProductItem.getBonusPointOutcomeLimitConverted(resultCalculateData.getProductItemList()));
                }
                // Reuses the balance variable to hold the available amount; for a balance of 300
                // and a limit of 250 it becomes 250.
                bonusPointBalanceConverted = bonusPointBalanceConverted.min(
                    bonusPointOutcomeLimitConverted);
                // If nothing is available, the spend stays at zero instead of being written as
                // zero again.
                if (bonusPointBalanceConverted.compareTo(OrmCurrencyNumber.ZERO) > 0)
                    setBonusPointOutcomeConverted(bonusPointBalanceConverted);
            }
        });
        //endregion
    }
}
