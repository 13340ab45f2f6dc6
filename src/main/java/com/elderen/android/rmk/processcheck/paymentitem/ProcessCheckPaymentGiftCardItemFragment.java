/*
 * Edits one gift-card payment line of a check in a dialog: the line is picked by its position in
 * the parent's gift-card payment list, and the amount it may take is capped by a value passed in
 * at creation. The view setup binds three read-only spinners and an editable amount field straight
 * to that payment item's fields, so edits are written into the shared list held by the parent.
 * Each spinner fills from its own adapter, which loads asynchronously and is attached only when
 * loading completes. The gift-card spinner triggers a refresh of the serial-number spinner. The
 * adapters are released when the view is torn down.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmBaseAdapter;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that reads its data through parent values ("giftCardPaymentItemList", "object")
 * and its own arguments, so it works only when shown from a parent that provides them.
 */
public class ProcessCheckPaymentGiftCardItemFragment extends OrmDialogFragment {

    /**
     * Packs the list index and the cap for the amount into the arguments bundle; getPosition and
     * getGiftCardValueAmount read them back with defaults.
     */
    public static ProcessCheckPaymentGiftCardItemFragment newInstance(int position,
                                                                      OrmCurrencyNumber giftCardValueAmount) {
        Bundle args = new Bundle();
        BundleHelper.put(null, args, "position", position);
        BundleHelper.put(null, args, "giftCardValueAmount", giftCardValueAmount);

        ProcessCheckPaymentGiftCardItemFragment fragment = new ProcessCheckPaymentGiftCardItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * View references are set in onViewCreated and read again in onDestroyView and onResume.
     */
    private OrmSpinnerView<OrmPaymentOptionType> spPaymentOptionType;
    private TextView tvGiftCard;
    private OrmSpinnerView<OrmProduct> spGiftCard;
    private TextView tvGiftCardSerialNumber;
    private OrmSpinnerView<OrmSerialNumber> spGiftCardSerialNumber;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;

    /**
     * Reads the list from the parent rather than holding a copy, so the item fetched by position
     * is the parent's own object.
     */
    private OrmCollection<OrmCheck.OrmPaymentItem> getGiftCardPaymentItemList() {
        return (OrmCollection<OrmCheck.OrmPaymentItem>) getParentValue("giftCardPaymentItemList");
    }

    private void setGiftCardPaymentItemList(OrmCollection<OrmCheck.OrmPaymentItem> giftCardPaymentItemList) {
        setParentValue("giftCardPaymentItemList", giftCardPaymentItemList);
    }

    /**
     * Falls back to -1 when no "position" argument was stored.
     */
    private int getPosition() {
        return this.<Integer>getValue("position", -1);
    }

    /**
     * Falls back to zero when no cap was stored; with a zero cap the validator rejects every
     * amount, since any positive value exceeds it.
     */
    private OrmCurrencyNumber getGiftCardValueAmount() {
        return this.getValue("giftCardValueAmount", OrmCurrencyNumber.ZERO);
    }

    /**
     * The parent's check supplies the currency used to format and validate amounts.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE drops the dialog's own title bar, since the layout's toolbar carries the
        // title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_payment_item, container, false);
    }


    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spPaymentOptionType = view.findViewById(R.id.sp_payment_option_type);
        tvGiftCard = view.findViewById(R.id.tv_gift_card);
        spGiftCard = view.findViewById(R.id.sp_gift_card);
        tvGiftCardSerialNumber = view.findViewById(R.id.tv_gift_card_serial_number);
        spGiftCardSerialNumber = view.findViewById(R.id.sp_gift_card_serial_number);
        etAmount = view.findViewById(R.id.et_amount);

        // The activity can be null if the fragment is detached, hence the guard before touching
        // its window.
        OrmActivity ormActivity = getOrmActivity();
        if (ormActivity != null) {
            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Covers the DAO lookups and the gift-card query setup; on SQLException the stack trace is
        // printed, the rest of the binding is skipped, and the view still requests focus below.
        try {
            ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
            SerialNumberDao serialNumberDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
            // Every binding below writes into this one item, so the spinners and amount field
            // change the parent's list entry in place.
            OrmCheck.OrmPaymentItem paymentItem = getGiftCardPaymentItemList().get(getPosition());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.enum_payment_option_type_gift_card);
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Both the navigation icon and a tap on the toolbar body close the dialog.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });

            // payment option type
            final OrmListSpinnerAdapter paymentOptionAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPaymentOptionType.class);
            paymentOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPaymentOptionType>>() {
                @Override
                public List<OrmPaymentOptionType> select(List<OrmPaymentOptionType> list) {
                    // Ignores the incoming list and returns every value of the payment-option
                    // enumeration.
                    return OrmEnumeration.enumListByType(OrmPaymentOptionType.class);
                }
            });
            paymentOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner receives its adapter and binding only once loading completes; onError
            // leaves the spinner without an adapter.
            paymentOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPaymentOptionType.setAdapter(
                            new OrmNothingSelectedSpinnerAdapter(
                                    paymentOptionAdapter,
                                    getActivity(),
                                    OrmPaymentOptionType.class));

                    spPaymentOptionType.register(
                            new OrmModelObservable<>(paymentItem, "payment_option_type"),
                            null,
                            new OrmEnumerationFormatter<>());

                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // gift card
            final OrmListSpinnerAdapter giftCardAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProduct.class);
            giftCardAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProduct>>() {
                @Override
                public List<OrmProduct> select(List<OrmProduct> list) throws Exception {
                    // All gift-card products, also while the item has no gift card.
                    QueryBuilder builder = productDao.defaultBuilder();
                    // When the default builder's where already holds a clause, the type condition
                    // is joined to it with and, so the default filter still applies.
                    Where where = builder.where(false);
                    if (where.getClauseStackLevel() > 0) {
                        where.and();
                    }
                    where.eq("type", OrmProductType.GiftCard);
                    return builder.query();
                }
            });
            giftCardAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            giftCardAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Clears any existing selection listener before the adapter is swapped and the
                    // field is registered.
                    spGiftCard.setOnItemSelectedListener(null);
                    spGiftCard.setAdapter(
                            new OrmNothingSelectedSpinnerAdapter(
                                    giftCardAdapter,
                                    getActivity(),
                                    OrmProduct.class));

                    // reload the serial numbers whenever the gift card changes
                    spGiftCard.register(
                            new OrmModelObservable<>(paymentItem, "gift_card"),
                            (oldValue, newValue) -> spGiftCardSerialNumber.refresh()
                                    .subscribe(new DisposableReloadObserver()),
                            null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // gift card serial number
            final OrmListSpinnerAdapter serialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
            serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                @Override
                public List<OrmSerialNumber> select(List<OrmSerialNumber> list) throws Exception {
                    // With no gift card chosen the list is empty, so the serial-number spinner
                    // shows only the nothing-selected entry.
                    if (paymentItem.getGiftCard() == null) {
                        return new ArrayList<>();
                    } else {
                        return serialNumberDao.builderForProduct(paymentItem.getGiftCard()).query();
                    }
                }
            });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spGiftCardSerialNumber.setOnItemSelectedListener(null);
                    spGiftCardSerialNumber.setAdapter(
                            new OrmNothingSelectedSpinnerAdapter(
                                    serialNumberAdapter,
                                    getActivity(),
                                    OrmSerialNumber.class));

                    spGiftCardSerialNumber.register(
                            new OrmModelObservable<>(paymentItem, "gift_card_serial_number"),
                            null,
                            null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Binds the field to the item's "gift_card_amount" and formats it in the check's
            // currency, read on each call, so a currency change on the check shows up.
            etAmount.register(
                new OrmModelObservable<>(paymentItem, "gift_card_amount"),
                null,
                new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getCheck().getCurrency();
                    }
                });
            // Accepts only amounts above zero and not above the cap. With a cap of 500: 600 fails
            // with the formatted 500 in the message, 500 passes because compareTo returns 0, and 0
            // fails with the "greater than zero" message.
            etAmount.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
                @Override
                public ValidationResult validate(OrmCurrencyNumber value) {
                    if (value.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                        if (value.compareTo(getGiftCardValueAmount()) > 0) {
                            return ValidationResult.newInstance(false, getString(R.string.format_msg_gift_card_limit,
                                    NumberHelper.currencyFormat(getGiftCardValueAmount(), getCheck().getCurrency())));
                        } else {
                            return ValidationResult.newInstance(true, null);
                        }
                    } else {
                        return ValidationResult.newInstance(false, R.string.msg_amount_must_be_greater_zero);
                    }
                }
            });

            // Only the amount is editable here; payment type, card and serial number are shown for
            // reference.
            spPaymentOptionType.setEnabled(false);
            spGiftCard.setEnabled(false);
            spGiftCardSerialNumber.setEnabled(false);
            etAmount.setEnabled(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs even after an SQLException, so focus moves to the dialog's view either way.
        view.requestFocus();
    }

    /**
     * Adapters exist only after their loads complete, so each is null-checked before being
     * released.
     */
    @Override
    public void onDestroyView() {
        if (spPaymentOptionType.getAdapter() != null)
            ((OrmBaseAdapter) spPaymentOptionType.getAdapter()).release();
        if (spGiftCard.getAdapter() != null)
            ((OrmBaseAdapter) spGiftCard.getAdapter()).release();
        if (spGiftCardSerialNumber.getAdapter() != null)
            ((OrmBaseAdapter) spGiftCardSerialNumber.getAdapter()).release();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ElderenPlatform.instance().getEventBus().register(this);

        // The item is looked up again, so it reflects whatever the parent list holds at resume
        // time.
        OrmCheck.OrmPaymentItem paymentItem = getGiftCardPaymentItemList().get(getPosition());
        // Auto-focus applies only to an untouched line whose amount is exactly zero; a line with
        // an amount already entered opens without the prompt.
        if (paymentItem.getAmount().compareTo(OrmCurrencyNumber.ZERO) == 0) {
            if (etAmount.isEnabled()) {
                // The 200 ms delay gives the dialog time to lay out before the field takes focus
                // and is clicked, which prompts for the amount.
                etAmount.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etAmount.requestFocus();
                        etAmount.performClick();
                    }
                }, 200L);
            }
        }
    }

}
