/*
 * Edits one payment item of the check that the parent fragment shares under "object"; the item is
 * chosen by the "position" argument. Once the view is created, spinners for the payment option
 * type, the gift card product and its serial number are filled asynchronously. Each spinner, and
 * the amount field, is bound to a named field of the payment item, so edits are written straight
 * into that object. Check editability and two predefined constants decide what is visible and
 * enabled. Resuming registers the fragment on the event bus and focuses a zero amount, and
 * destroying the view releases the spinner adapters.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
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
import java.util.UUID;

public class CheckPaymentItemFragment extends OrmDialogFragment {

    //<editor-fold desc="Properties">

    private OrmSpinnerView<OrmProduct> spGiftCard;
    private TextView tvGiftCard;
    private OrmSpinnerView<OrmSerialNumber> spGiftCardSerialNumber;
    private TextView tvGiftCardSerialNumber;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private OrmSpinnerView<OrmPaymentOptionType> spPaymentOptionType;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public static CheckPaymentItemFragment newInstance(int position) {
        CheckPaymentItemFragment result = null;

        Bundle bundle = new Bundle();
        // Kept in the fragment arguments so the index survives recreation of the dialog.
        BundleHelper.put(null, bundle, "position", position);

        result = new CheckPaymentItemFragment();
        result.setArguments(bundle);

        return result;
    }

    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    private int getPosition() {
        // Returns the index stored by newInstance, or -1 when the argument is absent.
        return getValue("position", -1);
    }

    //</editor-fold>

    //<editor-fold desc="Members">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog gets no system title; the toolbar in the layout carries the title instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_payment_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spPaymentOptionType = view.findViewById(R.id.sp_payment_option_type);
        tvGiftCard = view.findViewById(R.id.tv_gift_card);
        spGiftCard = view.findViewById(R.id.sp_gift_card);
        tvGiftCardSerialNumber = view.findViewById(R.id.tv_gift_card_serial_number);
        spGiftCardSerialNumber = view.findViewById(R.id.sp_gift_card_serial_number);
        etAmount = view.findViewById(R.id.et_amount);

        OrmActivity activity = getOrmActivity();
        if (activity != null) {
            // Keeps the soft keyboard hidden when the dialog opens; onResume may focus the amount
            // field later.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        try {
            final ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
            final SerialNumberDao serialNumberDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
            // The same payment item object is captured by every observable and validator below, so
            // they all read and write one shared instance.
            final OrmCheck.OrmPaymentItem paymentItem = getCheck().getPaymentItemList().get(getPosition());

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.document_check_payment_item);
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Both a tap on the toolbar and its navigation icon close the dialog.
            toolbar.setOnClickListener(v -> {
                getDialog().dismiss();
            });
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // Payment option type
            final OrmListSpinnerAdapter<OrmPaymentOptionType> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPaymentOptionType.class);
            // The query argument is ignored, and every value of the payment option enumeration is
            // listed.
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmPaymentOptionType>>() {
                @Override
                public List<OrmPaymentOptionType> select(List<OrmPaymentOptionType> query) {
                    return OrmEnumeration.enumListByType(OrmPaymentOptionType.class);
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // The adapter is attached and the field bound only once the reload completes. If the
            // reload fails, the spinner is left without an adapter.
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPaymentOptionType.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmPaymentOptionType.class));
                    spPaymentOptionType.register(new OrmModelObservable<>(paymentItem, "payment_option_type"), null, new OrmEnumerationFormatter<OrmPaymentOptionType>());
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Gift card
            final OrmListSpinnerAdapter<OrmProduct> giftCardAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProduct.class);
            giftCardAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProduct>>() {
                @Override
                public List<OrmProduct> select(List<OrmProduct> query) throws Exception {
                    List<OrmProduct> result;
                    // Every product of the gift card type.
                    QueryBuilder<OrmProduct, UUID> qb = productDao.defaultBuilder();
                    Where<OrmProduct, UUID> where = qb.where(false);
                    // defaultBuilder may already carry conditions. When the clause stack is
                    // non-empty, and() joins them with the gift card type filter; otherwise the
                    // type filter stands alone.
                    if (where.getClauseStackLevel() > 0) where.and();
                    where = where.eq("type", OrmProductType.GiftCard);

                    result = qb.query();

                    return result;
                }
            });
            giftCardAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProduct>());

            giftCardAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    // The item-selected listener is cleared before the adapter is replaced, so no
                    // earlier listener reacts during the swap.
                    spGiftCard.setOnItemSelectedListener(null);
                    spGiftCard.setAdapter(new OrmNothingSelectedSpinnerAdapter(giftCardAdapter, getActivity(), OrmProduct.class));
                    spGiftCard.register(new OrmModelObservable<>(paymentItem, "gift_card"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Serial number
            final OrmListSpinnerAdapter<OrmSerialNumber> giftCardSerialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
            giftCardSerialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                @Override
                public List<OrmSerialNumber> select(List<OrmSerialNumber> query) throws Exception {
                    List<OrmSerialNumber> result;
                    // With no gift card chosen at reload time, the serial number list is empty.
                    if (paymentItem.getGiftCard() == null) {
                        result = new ArrayList<>();
                    } else {
                        // Only serial numbers belonging to the selected gift card product are
                        // queried.
                        QueryBuilder<OrmSerialNumber, UUID> qb = serialNumberDao.builderForProduct(paymentItem.getGiftCard());

                        result = qb.query();
                    }

                    return result;
                }
            });
            giftCardSerialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmSerialNumber>());

            giftCardSerialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    spGiftCardSerialNumber.setOnItemSelectedListener(null);
                    spGiftCardSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter(giftCardSerialNumberAdapter, getActivity(), OrmSerialNumber.class));
                    spGiftCardSerialNumber.register(new OrmModelObservable<>(paymentItem, "gift_card_serial_number"), null, null);

                    // Amount
                    if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                        etAmount.register(new OrmModelObservable<>(paymentItem, "gift_card_amount"), null, new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                // The currency is read from the check each time the formatter asks
                                // for it.
                                return getCheck().getCurrency();
                            }
                        });
                    } else {
                        etAmount.register(new OrmModelObservable<>(paymentItem, "amount"), null, new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return getCheck().getCurrency();
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // A value passes only if it is above zero and, for gift card payments whose card has a
            // kind, not above that kind's gift card value. With a card value of 50, entering 50
            // passes, 60 fails, and 0 fails.
            etAmount.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
                @Override
                public ValidationResult validate(OrmCurrencyNumber value) {
                    // Starts as a failure, so zero or negative amounts keep this result.
                    ValidationResult result = ValidationResult.newInstance(false, R.string.msg_amount_must_be_greater_zero);
                    if (value.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                        // Amount Validation for gift card payments
                        if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
                            OrmProduct giftCard = paymentItem.getGiftCard();
                            // Without a gift card or a gift card kind, no upper limit applies.
                            if (giftCard != null && giftCard.getGiftCardKind() != null) {
                                OrmCurrencyNumber max = giftCard.getGiftCardKind().getGiftCardValue();
                                // An amount above the card value is rejected with the same message
                                // resource as a non-positive amount.
                                if (max.compareTo(value) < 0) {
                                    result = ValidationResult.newInstance(false, R.string.msg_amount_must_be_greater_zero);
                                } else {
                                    result = ValidationResult.newInstance(true, null);
                                }
                            } else {
                                result = ValidationResult.newInstance(true, null);
                            }
                        }else{
                            result = ValidationResult.newInstance(true, null);
                        }
                    }
                    return result;
                }
            });

            CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);

            boolean isEditable = true;
            if (getCheck() != null) {
                // With no check, the fields stay editable.
                isEditable = checkDao.canEdit(getCheck());
            }
            // AllowGiftCard defaults to false and controls whether the gift card and serial number
            // rows are shown at all.
            boolean canGiftCardAdd = ConstantDao.getPredefinedConstant("AllowGiftCard", false);
            // Serial number selection needs AllowProductSerialNumber, a selected gift card, and a
            // card that uses serial numbers; editability is added next.
            boolean serialNumberEnabled = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false)
                    && paymentItem.getGiftCard() != null
                    && paymentItem.getGiftCard().isUseSerialNumbers();

            serialNumberEnabled = serialNumberEnabled && isEditable;

            // Serial number selection stays disabled for products of the gift card type
            if(serialNumberEnabled && serialNumberEnabled && paymentItem.getGiftCard().getType() != null
                    && paymentItem.getGiftCard().getType().equals(OrmProductType.GiftCard)){
                serialNumberEnabled = false;
            }

            // GONE also removes the rows from the layout, so hidden rows take no space.
            tvGiftCard.setVisibility(canGiftCardAdd ? View.VISIBLE : View.GONE);
            spGiftCard.setVisibility(canGiftCardAdd ? View.VISIBLE : View.GONE);
            tvGiftCardSerialNumber.setVisibility(canGiftCardAdd ? View.VISIBLE : View.GONE);
            spGiftCardSerialNumber.setVisibility(canGiftCardAdd ? View.VISIBLE : View.GONE);

            // Set permission readonly properties
            spPaymentOptionType.setEnabled(isEditable);
            spGiftCard.setEnabled(isEditable);
            // Unlike the other controls, the serial number spinner follows the combined
            // serialNumberEnabled flag rather than isEditable alone.
            spGiftCardSerialNumber.setEnabled(serialNumberEnabled);
            etAmount.setEnabled(isEditable);

        } catch (SQLException e) {
            // An SQLException from a DAO lookup or canEdit skips the remaining setup and is only
            // printed, so the views stay as far as setup had reached.
            e.printStackTrace();
        }

        view.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Each adapter is released only if it was attached; a spinner whose reload never completed
        // has none.
        if (spPaymentOptionType.getAdapter() != null) {
            ((OrmBaseAdapter) spPaymentOptionType.getAdapter()).release();
        }
        if (spGiftCard.getAdapter() != null) {
            ((OrmBaseAdapter) spGiftCard.getAdapter()).release();
        }
        if (spGiftCardSerialNumber.getAdapter() != null) {
            ((OrmBaseAdapter) spGiftCardSerialNumber.getAdapter()).release();
        }

        // The adapters are released before the base class tears the view down.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume.
        ElderenPlatform.instance().getEventBus().register(this);

        // The payment item is looked up again by position, so the field below reflects the check's
        // current list.
        final OrmCheck.OrmPaymentItem paymentItem = getCheck().getPaymentItemList().get(getPosition());
        // Only a zero amount in an enabled field triggers this. After 200 ms the field takes focus
        // and receives a click.
        if (paymentItem.getAmount().compareTo(OrmCurrencyNumber.ZERO) == 0 && etAmount.isEnabled()) {
            etAmount.postDelayed(() -> {
                etAmount.requestFocus();
                etAmount.performClick();
            }, 200);
        }
    }

    //</editor-fold>
}
