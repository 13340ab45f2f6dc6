/*
 * Screen for entering and recording a single cash income or outcome order at the cash register.
 * The order, its type and the chosen seller live in the fragment's keyed value store. Observers
 * registered in onResume react when the order or the seller changes. Pressing the process button
 * validates the amount and picks a seller from the identity cards. Process then makes sure a shift
 * is open, closes the order through the cash register helper and drives printing. Printing shows a
 * retry dialog on each failure, and a new empty order is created after each successful close.
 */
package com.elderen.android.rmk.processcashorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckSellerDialog;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;

public class ProcessCashRegisterCashOrderFragment extends OrmFragment {

    /**
     * Process button, assigned in onViewCreated; it stays null when no order exists at that point,
     * so every use of it is null-checked.
     */
    private AppCompatButton bnProcess;
    /**
     * Amount field bound to the current order's "amount" property; it is rebound by the "object"
     * observer whenever a new order is stored.
     */
    private OrmEditTextView<OrmCurrencyNumber> etAmount;

    //region Implementation

    /**
     * Update button view
     */
    private void updateProcessButton() {
        // The label depends only on the order type; a type other than Income or Outcome leaves the
        // text from the layout unchanged.
        if (bnProcess != null) {
            if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Income)) {
                bnProcess.setText(R.string.action_cash_order_income);
            } else if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Outcome)) {
                bnProcess.setText(R.string.action_cash_order_outcome);
            }
        }
    }

    /**
     * Gets seller of this fragment
     * @return Seller
     */
    private OrmModel getSeller() {
        // The seller key is watched in onResume, so storing a non-null value here starts
        // processing.
        return (OrmModel) getValue("seller");
    }

    /**
     * Sets seller of this fragment
     * @param seller Seller
     */
    private void setSeller(OrmModel seller) {
        setValue("seller", seller);
    }

    /**
     * Gets cash order type of this fragment
     * @return Cash order type
     */
    private OrmCashRegisterCashOrderType getCashOrderType() {
        return (OrmCashRegisterCashOrderType) getValue("cashOrderType");
    }

    /**
     * Sets cash order type of this fragment
     * @param cashOrderType Cash order type
     */
    private void setCashOrderType(OrmCashRegisterCashOrderType cashOrderType) {
        setValue("cashOrderType", cashOrderType);
    }

    /**
     * Gets cash register cash order of this fragment
     * @return cash register cash order
     */
    private OrmCashRegisterCashOrder getCashOrder() {
        // The order is kept under the "object" key, which onResume observes to rebind the amount
        // field.
        return (OrmCashRegisterCashOrder) getValue("object");
    }

    /**
     * Sets cash register cash order of this fragment
     * @param cashOrder cash register cash order
     */
    private void setCashOrder(OrmCashRegisterCashOrder cashOrder) {
        setValue("object", cashOrder);
    }

    /**
     * Create new cash order
     * @return cash order
     */
    private OrmCashRegisterCashOrder createNewCashOrder() {
        // Stays null if opening fails, so callers and onViewCreated must handle a missing order.
        OrmCashRegisterCashOrder cashOrder = null;

        try {
            // blockingGet waits on the calling thread until the helper returns the opened order of
            // the current type, or throws.
            cashOrder = CashRegisterHelper.instance().openCashRegisterCashOrder(getCashOrderType()).observeOn(Schedulers.io()).blockingGet();
        } catch (Exception ex) {
            // A failure is shown as an error dialog only when an activity is attached; otherwise
            // it is dropped silently and the order remains null.
            OrmActivity activity = getOrmActivity();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(StaticHelper.localizeThrowable(ex));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
        }
        // A null order is stored as well; the "object" observer ignores null and does not rebind
        // the amount field.
        setCashOrder(cashOrder);
        updateProcessButton();
        return cashOrder;
    }

    //endregion
    //region Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An order already held in the data holder is reused, so a new one is opened only when
        // none is stored.
        if (getCashOrder() == null) {
            createNewCashOrder();
        }
        // The action bar title follows the order type, the same way the process button label does.
        OrmActivity activity = getOrmActivity();
        if (activity != null) {
            if (activity.getSupportActionBar() != null) {
                if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Income)) {
                    activity.getSupportActionBar().setTitle(R.string.enum_cash_order_type_income);
                } else if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Outcome)) {
                    activity.getSupportActionBar().setTitle(R.string.enum_cash_order_type_outcome);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_process_cash_register_cash_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an order there is nothing to bind, so the amount field, the quick-amount buttons
        // and the process button are all left unconfigured.
        if (getCashOrder() == null) {
            return;
        }

        etAmount = view.findViewById(R.id.et_amount);
        // Binds the field to the order's amount; the formatter reads the currency from whatever
        // order is current at format time, not the one captured here.
        etAmount.register(new OrmModelObservable<>(getCashOrder(), "amount"), null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return getCashOrder().getCurrency();
            }
        });
        // Live field check: for an outcome, an amount above the cash on hand is flagged with the
        // shortfall. For example, 300 in the drawer and 500 entered gives a warning for 200,
        // formatted in the predefined default currency.
        etAmount.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
            @Override
            public ValidationResult validate(OrmCurrencyNumber value) throws Exception {
                if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Outcome)) {
                    CashRegisterCashDao dao = (CashRegisterCashDao) ProjectHelper.instance().getDao(OrmCashRegisterCash.class);
                    OrmCurrencyNumber amountRemain = dao.getAmountRemain();
                    if (value.compareTo(amountRemain) > 0) {
                        OrmCurrency defaultCurrency = (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");
                        return ValidationResult.newInstance(false, getString(R.string.format_msg_warning_cash_on_hand, NumberHelper.currencyFormat(value.subtract(amountRemain), defaultCurrency)));
                    }
                }
                return ValidationResult.newInstance(true, null);
            }
        });
        // If the order has no currency, the hint shows the "unavailable" text in its place.
        etAmount.setHint(getString(R.string.format_enter_amount, StringHelper.toString(getCashOrder().getCurrency(), R.string.unavailable)));

        // Each quick-amount button is labelled through the field's own formatter and adds its
        // value to the current amount rather than replacing it. For example, an amount of 150
        // becomes 650 after tapping 500.
        Button bn100Currency = view.findViewById(R.id.bn_100_currency);
        bn100Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(100)));
        bn100Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(100))));

        Button bn200Currency = view.findViewById(R.id.bn_200_currency);
        bn200Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(200)));
        bn200Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(200))));

        Button bn500Currency = view.findViewById(R.id.bn_500_currency);
        bn500Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(500)));
        bn500Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(500))));

        Button bn1000Currency = view.findViewById(R.id.bn_1000_currency);
        bn1000Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(1000)));
        bn1000Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(1000))));

        Button bn2000Currency = view.findViewById(R.id.bn_2000_currency);
        bn2000Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(2000)));
        bn2000Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(2000))));

        Button bn5000Currency = view.findViewById(R.id.bn_5000_currency);
        bn5000Currency.setText(etAmount.getController().getValueFormatter().viewFormat(OrmCurrencyNumber.valueOf(5000)));
        bn5000Currency.setOnClickListener(v -> getCashOrder().setAmount(getCashOrder().getAmount().add(OrmCurrencyNumber.valueOf(5000))));

        bnProcess = view.findViewById(R.id.bn_process);
        bnProcess.setOnClickListener(v -> {
            // The seller is reset before a new pick; the seller observer ignores null, so this
            // does not start processing.
            setSeller(null);
            try {
                OrmValueValidator.ValidationResult result = validate();
                // When validation fails, the reason is shown in a snackbar and no seller lookup
                // happens.
                if (!result.isSuccess()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), result.getReason(), Snackbar.LENGTH_LONG).show();
                    return;
                }
                IdentityCardDao dao = (IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class);
                // The number of identity cards decides the path. With none, processing runs with
                // no seller. With exactly one, that card is stored as the seller and the seller
                // observer calls process. With more, a selection dialog is shown, and processing
                // happens only if a non-null seller is stored afterwards.
                long ids = dao.countOf();
                if (ids == 0) {
                    process();
                } else if (ids == 1) {
                    setSeller((OrmModel) dao.queryBuilder().queryForFirst());
                } else {
                    showDialog(ProcessCheckSellerDialog.newInstance());
                }
            } catch (SQLException ex) {
                // A database error here is only logged, and nothing is processed.
                ex.printStackTrace();
            }
        });
        
        updateProcessButton();
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is cleared before the stored amount is read.
        clearFocus();

        // Zero and negative amounts are rejected for both order types before any database access.
        if (getCashOrder().getAmount().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_amount_must_be_greater_zero);
        }
        // An outcome may not exceed the cash on hand. The shortfall here is formatted in the
        // order's own currency, whereas the field validator uses the default currency.
        if (getCashOrderType().equals(OrmCashRegisterCashOrderType.Outcome)) {
            try {
                CashRegisterCashDao dao = (CashRegisterCashDao) ProjectHelper.instance().getDao(OrmCashRegisterCash.class);
                OrmCurrencyNumber amountRemain = dao.getAmountRemain();
                if (getCashOrder().getAmount().compareTo(amountRemain) > 0) {
                    return OrmValueValidator.ValidationResult.newInstance(false, getString(R.string.format_msg_warning_cash_on_hand, NumberHelper.currencyFormat(getCashOrder().getAmount().subtract(amountRemain), getCashOrder().getCurrency())));
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return super.validate();
    }

    @Override
    public void process() {
        // The shift is first fetched and its result discarded. The chain then attempts to open a
        // shift, which yields a shift only when one is actually opened.
        CashRegisterHelper.instance().fetchCashRegisterShift()
                .ignoreElement()
                .andThen(CashRegisterHelper.instance().openCashRegisterShift())
                .flatMap(cashRegisterShift -> {
                    // If no shift was opened, the chain stays empty and the switchIfEmpty below
                    // supplies the current shift instead.
                    if (cashRegisterShift == null) {
                        return Maybe.empty();
                    }
                    // After a shift is opened, pending printing is continued before moving on.
                    // Both completion and failure resolve with the shift, so skipping a print
                    // error never blocks closing the order.
                    return Maybe.create(emitter -> {
                        CashRegisterHelper.instance()
                                .continuePrint()
                                .observeOn(AndroidSchedulers.mainThread())
                                .retryWhen(throwableFlowable -> throwableFlowable.flatMap(t -> {
                                    PublishSubject<Boolean> subject = PublishSubject.create();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    builder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", t.getLocalizedMessage()));
                                    builder.setMessage(StaticHelper.localizeThrowable(t));
                                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> subject.onNext(true));
                                    builder.setNeutralButton(R.string.action_skip, (dialog, which) -> subject.onError(t));
                                    builder.show();
                                    // The subject is returned as a flowable; retryWhen waits on
                                    // it, so nothing happens until the user answers the dialog.
                                    return subject.toFlowable(BackpressureStrategy.LATEST);
                                }))
                                .subscribe(new DisposableCompletableObserver() {
                                    @Override
                                    public void onComplete() {
                                        emitter.onSuccess(cashRegisterShift);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        emitter.onSuccess(cashRegisterShift);
                                    }
                                });
                    });
                })
                .switchIfEmpty(new Maybe<OrmCashRegisterShift>() {
                    @Override
                    protected void subscribeActual(MaybeObserver<? super OrmCashRegisterShift> maybeObserver) {
                        // The fallback reads the current shift when subscribed, which is after the
                        // open step has finished.
                        maybeObserver.onSuccess(CashRegisterHelper.instance().getCurrentCashRegisterShift());
                    }
                })
                .toSingle()
                .flatMap(ormCashRegisterShift -> CashRegisterHelper.instance().closeCashOrder(getCashOrder()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    showDialog(ProgressDialogFragment.newInstance(R.string.msg_closing_document, R.string.msg_please_wait_a_bit));
                })
                .doFinally(() -> {
                    dismissDialog();
                })
                .flatMap(cashOrder -> Single.<OrmCashRegisterCashOrder>create(emitter -> CashRegisterHelper.instance()
                        .continuePrint()
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(throwableFlowable -> throwableFlowable.flatMap(t -> {
                            PublishSubject<Boolean> subject = PublishSubject.create();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", StaticHelper.localizeThrowable(t)));
                            builder.setMessage(StaticHelper.localizeThrowable(t));
                            builder.setPositiveButton(R.string.action_continue, (dialog, which) -> subject.onNext(true));
                            builder.setNeutralButton(R.string.action_skip, (dialog, which) -> subject.onError(t));
                            builder.show();
                            return subject.toFlowable(BackpressureStrategy.LATEST);
                        }))
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                emitter.onSuccess(cashOrder);
                            }

                            @Override
                            public void onError(Throwable e) {
                                emitter.onSuccess(cashOrder);
                            }
                        }))
                )
                .subscribe(new DisposableSingleObserver<OrmCashRegisterCashOrder>() {
                    // On success a fresh order of the same type replaces the closed one. Storing
                    // it under "object" rebinds the amount field through the observer.
                    @Override
                    public void onSuccess(OrmCashRegisterCashOrder cashOrder) {
                        createNewCashOrder();

                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_closed, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        OrmActivity activity = getOrmActivity();
                        // If the activity is gone, paused or finishing, the error is only logged;
                        // no dialog is shown.
                        if (activity == null || activity.isPaused() || activity.isFinishing()) {
                            e.printStackTrace();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage(StaticHelper.localizeThrowable(e));
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                        }
                    }
                });
    }

    //endregion
    //region Lifecycle

    @Override
    public void onResume() {
        super.onResume();

        // Observers are registered on every resume. A newly stored non-null order rebinds the
        // amount field to that order's amount, whether the value is changed or put.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "object";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    etAmount.register(new OrmModelObservable<>(getCashOrder(), "amount"), null, new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getCashOrder().getCurrency();
                        }
                    });
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    etAmount.register(new OrmModelObservable<>(getCashOrder(), "amount"), null, new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return getCashOrder().getCurrency();
                        }
                    });
                }
            }
        });

        // A non-null seller, whether set directly for a single identity card or chosen in the
        // selection dialog, closes any open dialog and starts processing.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "seller";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }
        });

        // The label is refreshed on resume in case the order type changed while the fragment was
        // not visible.
        updateProcessButton();
    }

    //endregion
}
