/*
 * Lets the cashier split what is left to pay on a check between cash and bank card, and shows
 * either the amount still due or the change to give back. The payment items, the bonus spend, the
 * gift card list and the check come from the parent's shared values, and the two edit fields bind
 * directly to the amount field of the cash and card payment items. The summary line is a computed
 * string that is refreshed when a bound amount changes, when a gift card item is added, removed or
 * edited, or when the bonus spend key in the activity data holder changes; the gift card and bonus
 * observers are attached in onResume, which also forces a refresh. The card field autofills the
 * remainder on focus and rejects amounts above the check total. The pay button sets cash to the
 * remainder, and fixed buttons add banknote amounts to the cash already entered.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmNullableCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ProcessCheckPaymentCashBankCardFragment extends OrmFragment {

    //region Параметры родителя и наблюдатели
    private OrmCheck.OrmPaymentItem getCashPaymentItem() {
        // Cast from a parent value that the parent must supply; the summary, the autofill and the
        // buttons all call getAmount() on it directly.
        return (OrmCheck.OrmPaymentItem) getParentValue("cashPaymentItem");
    }
    private void setCashPaymentItem(OrmCheck.OrmPaymentItem value) {
        setParentValue("cashPaymentItem", value);
    }
    private OrmCheck.OrmPaymentItem getBankCardPaymentItem() {
        return (OrmCheck.OrmPaymentItem) getParentValue("bankCardPaymentItem");
    }
    private void setBankCardPaymentItem(OrmCheck.OrmPaymentItem value) {
        setParentValue("bankCardPaymentItem", value);
    }
    /**
     * ZERO is passed as the fallback, so the paid-total sums can be computed before any bonus
     * spend has been stored.
     */
    private OrmCurrencyNumber getBonusPointOutcomeConverted() {
        return getParentValue("bonusPointOutcomeConverted", OrmCurrencyNumber.ZERO);
    }
    private void setBonusPointOutcomeConverted(OrmCurrencyNumber value) {
        setParentValue("bonusPointOutcomeConverted", value);
    }
    private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
        return (LoyaltyPolicyRepository.ResultCalculate) getParentValue("loyaltyPolicyApplyResult");
    }
    private void setLoyaltyPolicyApplyResult(LoyaltyPolicyRepository.ResultCalculate value) {
        setParentValue("loyaltyPolicyApplyResult", value);
    }
    private OrmCollection<OrmCheck.OrmPaymentItem> getGiftCardPaymentItemList() {
        // Unchecked cast; the parent must store a collection of payment items here, since it is
        // also passed to registerObserver as both a List and an Observable.
        return (OrmCollection<OrmCheck.OrmPaymentItem>) getParentValue("giftCardPaymentItemList");
    }
    private void setGiftCardPaymentItemList(OrmCollection<OrmCheck.OrmPaymentItem> value) {
        setParentValue("giftCardPaymentItemList", value);
    }
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }
    /**
     * Assigned in onViewCreated; all three observers below dereference it, so none of them may
     * fire before the view exists.
     */
    private OrmTextView<String> tvCurrentValue;
    /**
     * Any field change on a gift card item, for example its amount being edited, recomputes the
     * summary.
     */
    private OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object>
            giftCardPaymentItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object>() {
        @Override
        public void onChange(OrmCheck.OrmPaymentItem object, String fieldName, Object oldValue, Object newValue) {
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
    };
    /**
     * Keeps the per-item field observer in step with the list: new items get it so their later
     * edits refresh the summary, and removed items lose it so they stop triggering refreshes.
     */
    private ObservableList.ListObserver<OrmCheck.OrmPaymentItem> giftCardPaymentItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmPaymentItem>() {
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem> > modifications) {
            for (ObservableList.Change<OrmCheck.OrmPaymentItem>  item: modifications)
                registerObserver(item.value, giftCardPaymentItemFieldObserver);
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem> > modifications) {
            for (ObservableList.Change<OrmCheck.OrmPaymentItem> item: modifications)
                unregisterObserver(item.value, giftCardPaymentItemFieldObserver);
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onChange(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem> > modifications) {
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
    };
    /**
     * Reports the single key it watches; a put, remove or change of the bonus spend recomputes the
     * summary, since the spend counts toward the paid total.
     */
    private ObservableMap.MapObserver<String, Object> bonusPointOutcomeConvertedObserver = new ObservableMap.MapObserver<String, Object>() {
        @Override
        public String getKey() {
            return "bonusPointOutcomeConverted";
        }
        @Override
        public void onPut(String fieldName, Object oldValue, Object newValue) {
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onRemove(String fieldName, Object oldValue) {
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onChange(String fieldName, Object oldValue, Object newValue) {
            tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        }
    };
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_process_check_payment_cash_bank_card, container, false);
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);

        //region Оставшаяся сумма, Сумма сдачи
        tvCurrentValue = mainView.findViewById(R.id.tv_current_value);
        //endregion

        //region Банковской картой
        // Поле редактирования суммы расчета банковской картой
        OrmEditTextView etBankCardAmount = mainView.findViewById(R.id.et_bank_card_amount);
        //endregion

        //region Наличными
        // Поле редактирования суммы расчета наличными
        OrmEditTextView etCashAmount = mainView.findViewById(R.id.et_cash_amount);
        //endregion

        //region Конфигурация оставшейся суммы, Сумма сдачи
        tvCurrentValue.register(new OrmComputedObservable<String>() {
            @Override
            public String get() {
                // наличность +
                //банковской картой +
                //применение бонусов +
                //оплата подарочной картой +
                //предоплата
                OrmCurrencyNumber paidTotal = getCashPaymentItem().getAmount()
                    .add(getBankCardPaymentItem().getAmount())
                    .add(getBonusPointOutcomeConverted())
                    .add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(),
                            OrmPaymentOptionType.GiftCard));
                // Prepayments are valued for the check's period and currency before they are
                // added, so they count toward the paid total like the other payments.
                paidTotal = paidTotal.add(OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency()));

                // Both differences are clamped at zero, so at most one is positive: for a check of
                // 1000, paying 700 gives 300 remaining and 0 change, while paying 1200 gives 0
                // remaining and 200 change.
                OrmCurrencyNumber remainToPay = getCheck().getAmount().subtract(paidTotal).max(OrmCurrencyNumber.ZERO);
                OrmCurrencyNumber changeMoney = paidTotal.subtract(getCheck().getAmount()).max(OrmCurrencyNumber.ZERO);

                String amount;
                String title;
                if (remainToPay.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                    title = getString(R.string.remain_to_pay);
                    amount = NumberHelper.currencyFormat(remainToPay, getCheck().getCurrency());
                } else if (changeMoney.compareTo(OrmCurrencyNumber.ZERO) == 0) {
                    title = getString(R.string.a_payment);
                    amount = "";
                } else {
                    title = getString(R.string.msg_customer_display_odd_money);
                    amount = NumberHelper.currencyFormat(changeMoney, getCheck().getCurrency());
                }

                // trim() drops the trailing space left by the "%s %s" format when the amount is
                // empty.
                return String.format(Locale.getDefault(), "%s %s", title, amount).trim();

            }
        }, null, null);
        //endregion

        //region Конфигурация поля банковского расчета
        etBankCardAmount.register(new OrmModelObservable<>(getBankCardPaymentItem(), "amount"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> tvCurrentValue.refresh().subscribe(new DisposableReloadObserver()), new OrmNullableCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });
        // Автоматически заполнить сумму при получении фокуса, когда сумма равна 0.
        etBankCardAmount.setOnFocusChangeListener((view, hasFocus) -> {
            // The card amount itself is left out of the paid total so that it can take the whole
            // remainder: for a check of 1000 with 300 in cash and a bonus spend of 100, the card
            // is set to 600.
            if (hasFocus && getBankCardPaymentItem().getAmount().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                // наличность +
                //применение бонусов +
                //оплата подарочной картой +
                //предоплата
                OrmCurrencyNumber paidTotal = getCashPaymentItem().getAmount()
                    .add(getBonusPointOutcomeConverted())
                    .add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(),
                            OrmPaymentOptionType.GiftCard));
                paidTotal = paidTotal.add(OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency()));
                // Clamped at zero, so if the other payments already cover the check, the card
                // stays at 0.
                getBankCardPaymentItem().setAmount(getCheck().getAmount().subtract(paidTotal).max(OrmCurrencyNumber.ZERO));
            }
        });
        // оплатить банковской картой не больше, чем сумма счета
        etBankCardAmount.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
            @Override
            public ValidationResult validate(OrmCurrencyNumber currentValue) throws Exception {
                // The limit is the full check amount, not the remainder; a value equal to the
                // check amount passes.
                OrmCurrencyNumber maxAmount = getCheck().getAmount();
                if (currentValue.compareTo(maxAmount) > 0)
                    return ValidationResult.newInstance(false, R.string.msg_bank_card_payment_option_limit);
                return ValidationResult.newInstance(true, null);
            }
        });
        //endregion

        //region Конфигурация поля наличного расчета
        etCashAmount.register(new OrmModelObservable<>(getCashPaymentItem(), "amount"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> tvCurrentValue.refresh().subscribe(new DisposableReloadObserver()), new OrmNullableCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCheck().getCurrency();
            }
        });
        //endregion

        //region Кнопка "Оплатить"
        Button bnAPayment = mainView.findViewById(R.id.bn_a_payment);
        bnAPayment.setOnClickListener(view -> {
            // Cash becomes whatever the other payments leave unpaid. Like the card autofill,
            // it is clamped at zero. Example: check 1000, card 1200 gives cash 0.
            OrmCurrencyNumber paidTotal = getBankCardPaymentItem().getAmount()
                .add(getBonusPointOutcomeConverted())
                .add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(),
                        OrmPaymentOptionType.GiftCard));
            // Prepayments are included here too, so the cash set by this button covers only what
            // they and the other payments leave.
            paidTotal = paidTotal.add(OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency()));
            getCashPaymentItem().setAmount(getCheck().getAmount().subtract(paidTotal).max(OrmCurrencyNumber.ZERO));
        });
        //endregion

        //region Кнопка "100 наличными"
        Button bn100Currency = mainView.findViewById(R.id.bn_100_currency);
        // The label is formatted by the cash field's own formatter, so it shows 100 in the check's
        // currency, the same way the field shows amounts.
        bn100Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(100)));
        // Adds to the cash already entered instead of replacing it: 300 becomes 400, and repeated
        // taps keep adding.
        bn100Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(100))));
        //endregion

        //region Кнопка "200 наличными"
        Button bn200Currency = mainView.findViewById(R.id.bn_200_currency);
        // Same pattern as the 100 button, with 200 added on each tap.
        bn200Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(200)));
        bn200Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(200))));
        //endregion

        //region Кнопка "500 наличными"
        Button bn500Currency = mainView.findViewById(R.id.bn_500_currency);
        // Same pattern with 500; the label and the amount added come from the same literal.
        bn500Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(500)));
        bn500Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(500))));
        //endregion

        //region Кнопка "1000 наличными"
        Button bn1000Currency = mainView.findViewById(R.id.bn_1000_currency);
        // Same pattern with 1000.
        bn1000Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(1000)));
        bn1000Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(1000))));
        //endregion

        //region Кнопка "2000 наличными"
        Button bn2000Currency = mainView.findViewById(R.id.bn_2000_currency);
        // Same pattern with 2000.
        bn2000Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(2000)));
        bn2000Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(2000))));
        //endregion

        //region Кнопка "5000 наличными"
        Button bn5000Currency = mainView.findViewById(R.id.bn_5000_currency);
        // Same pattern with 5000; like the other cash buttons, it is not checked against the check
        // amount, and any excess shows as change.
        bn5000Currency.setText(etCashAmount.getController().getValueFormatter()
                .viewFormat(OrmCurrencyNumber.valueOf(5000)));
        bn5000Currency.setOnClickListener(view -> getCashPaymentItem()
                .setAmount(getCashPaymentItem().getAmount().add(OrmCurrencyNumber.valueOf(5000))));
        //endregion
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes once on resume so the summary shows values that changed while the fragment was
        // not resumed.
        tvCurrentValue.refresh().subscribe(new DisposableReloadObserver());
        // The casts pick which registerObserver overload gets each observer: the field observer
        // goes with the list as a List, the list observer with it as an Observable.
        registerObserver((List) getGiftCardPaymentItemList(), (Object) giftCardPaymentItemFieldObserver);
        registerObserver((Observable) getGiftCardPaymentItemList(), (Object) giftCardPaymentItemListObserver);
        // The activity is null when the fragment is not attached, and then the bonus spend
        // observer is not registered.
        if (null != getOrmActivity()) {
            registerObserver(getOrmActivity().getDataHolder(), bonusPointOutcomeConvertedObserver);
        }
    }
}
