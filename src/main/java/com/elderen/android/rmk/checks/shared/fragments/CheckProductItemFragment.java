/*
 * Shows one product line of a check in a dialog, where the user can change its feature, unit,
 * serial number, quantity, price and manual discount, and the dialog keeps the computed discount
 * display up to date. newInstance puts the line's position and a read-only flag into the
 * arguments. onViewCreated then takes that line from the check returned by getParentValue and
 * binds each view to one field of that line object. The feature, unit and serial-number lists load
 * asynchronously, so those spinners are bound only after their lists arrive. Changes to quantity,
 * price or discount percents call updateProductItemAmount and then refresh the discount field.
 * Editability and visibility are set last, from the check's edit state, the read-only flag,
 * predefined constants and preferences.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.Scales;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CheckProductItemFragment extends OrmDialogFragment {

    /**
     * The line being shown, taken from the check's product item list in onViewCreated. Every
     * binding, validator and listener below reads and writes this same object. It stays null if
     * the dialog closes before lookup.
     */
    private OrmCheck.OrmProductItem productItem;

    /**
     * Opens the line at the given index in editable mode by delegating to the two-argument
     * overload with false.
     */
    public static CheckProductItemFragment newInstance(int selectedPosition) {
        return newInstance(selectedPosition, false);
    }

    public static CheckProductItemFragment newInstance(int selectedPosition, boolean isReadOnly) {

        // Both values go into the fragment arguments rather than fields, so Android keeps them
        // when it recreates the fragment. getPosition and readOnly read them back with defaults of
        // -1 and false.
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "position", selectedPosition);
        BundleHelper.put(null, arguments, "readOnly", isReadOnly);

        CheckProductItemFragment fragment = new CheckProductItemFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reads the value stored under object through getParentValue and casts it to a check. It may
     * be null, and onViewCreated closes the dialog in that case.
     */
    private OrmCheck getCheck() {
        return ((OrmCheck) getParentValue("object"));
    }

    private int getPosition() {
        // Returns -1 when no position argument was given. That value fails the range check in
        // onViewCreated, which then closes the dialog.
        return getValue("position", -1);
    }

    private boolean readOnly() {
        return getValue("readOnly", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All binding happens in onViewCreated, once the child views
        // exist.
        return inflater.inflate(R.layout.fragment_check_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView product = view.findViewById(R.id.et_product);
        final TextView feature = view.findViewById(R.id.tv_feature);
        final OrmSpinnerView featureView = view.findViewById(R.id.sp_feature);
        final OrmSpinnerView unit = view.findViewById(R.id.sp_unit);
        final TextView serialNumber = view.findViewById(R.id.tv_serial_number);
        final OrmSpinnerView serialNumberView = view.findViewById(R.id.sp_serial_number);
        final TextView quantity = view.findViewById(R.id.tv_quantity);
        final OrmEditTextView quantityView = view.findViewById(R.id.et_quantity);
        final AppCompatButton fetchWeightButton = view.findViewById(R.id.bn_fetch_weight);
        final OrmEditTextView price = view.findViewById(R.id.et_price);
        final OrmEditTextView autoDiscountPercent = view.findViewById(R.id.et_auto_discount_percent);
        final OrmEditTextView manualDiscountPercent = view.findViewById(R.id.et_manual_discount_percent);
        final TextView bonusPointIncomeConverted = view.findViewById(R.id.tv_bonus_point_income_converted);
        final OrmEditTextView bonusPointIncomeConvertedView = view.findViewById(R.id.et_bonus_point_income_converted);
        final TextView bonusPointOutcomeConverted = view.findViewById(R.id.tv_bonus_point_outcome_converted);
        final OrmEditTextView bonusPointOutcomeConvertedView = view.findViewById(R.id.et_bonus_point_outcome_converted);
        final OrmEditTextView discount = view.findViewById(R.id.et_discount);
        final TextView vatRate = view.findViewById(R.id.tv_vat_rate);
        final OrmEditTextView vatRateView = view.findViewById(R.id.et_vat_rate);
        final OrmEditTextView vatAmount = view.findViewById(R.id.et_vat_amount);
        final TextView vatAmountText = view.findViewById(R.id.tv_vat_amount);
        final OrmEditTextView amount = view.findViewById(R.id.et_amount);
        final TextView amountWithVat = view.findViewById(R.id.tv_amount_with_vat);
        final OrmEditTextView amountWithVatView = view.findViewById(R.id.et_amount_with_vat);

        final OrmActivity activity = getOrmActivity();
        if (activity != null) {
            // Keeps the keyboard hidden when the dialog opens. The quantity field may still
            // request it explicitly at the end of this method.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        try {
            // Closes the dialog when the position does not name an existing line, and nothing is
            // bound. For example, position 3 in a check with 3 lines fails because size 3 <= 3,
            // and any negative position fails too.
            if (getPosition() < 0 || getCheck() == null || getCheck().getProductItemList() == null ||
                    getCheck().getProductItemList().size() <= getPosition()) {
                getDialog().dismiss();
                return;
            }

            // From here on the dialog edits this list element itself, not a copy, so bound fields
            // change the line inside the check.
            productItem = getCheck().getProductItemList().get(getPosition());

            final SerialNumberDao serialNumberDao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
            final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
            final ProductFeatureDao productFeatureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
            // scales may be null when no scales device is found. The code handles this by hiding
            // the fetch-weight button and ignoring its clicks.
            final Scales scales = (Scales) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.SCALES);

            //toolbar
            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The title falls back to the unavailable string when the line has no product. Tapping
            // either the navigation icon or the toolbar body closes the dialog.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
            toolbar.setOnClickListener(v -> getDialog().dismiss());

            /*
             * product
             */

            //bind
            product.register(new OrmModelObservable<>(productItem, "product"), null, null);

            //click/long click
            product.setOnLongClickListener(v -> {

                // The keyboard is hidden before the product card opens. The listener returns true
                // even when the line has no product, so the long press is always consumed.
                if (activity != null) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if (productItem.getProduct() != null) {

                    //arguments
                    final Bundle arguments = new Bundle();
                    // The product goes into the intent extras under object, the same key this
                    // dialog uses to get its check from the parent.
                    BundleHelper.put(getActivity(), arguments, "object", productItem.getProduct());

                    //intent
                    final Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(arguments);

                    //start activity
                    startActivity(intent);
                }

                return true;
            });

            /*
             * product item feature
             */

            //spinner feature
            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            // Lists only the features of the line's product. A line without a product gets an
            // empty list, so the spinner offers nothing to pick.
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> items) throws Exception {

                    //start builder
                    if (productItem.getProduct() == null) {
                        return new ArrayList<>();
                    }
                    return productFeatureDao.builderByProduct(productItem.getProduct()).query();
                }
            });
            featureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // reload finishes asynchronously, and the adapter, binding and validator are attached
            // only in onComplete, so until then the spinner shows no feature. The old selection
            // listener is cleared before the adapter is swapped, so the new adapter does not
            // report a selection through a stale callback.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {

                    //clear
                    featureView.setOnItemSelectedListener(null);
                    //new
                    featureView.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            featureAdapter, getActivity(), OrmProductFeature.class));

                    //bind
                    featureView.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {

                        // Only a change to a different feature object counts, because the
                        // comparison is by reference. Unknown products and lines without a product
                        // are skipped and keep their current price. Otherwise the price is fetched
                        // again for the check and the updated line, and the computed discount is
                        // refreshed.
                        if (oldValue != newValue && productItem.getProduct() != null && !productItem.getProduct().isUnknown()) {

                            try {
                                // If fetchPrice throws, setPrice is never reached. The line keeps
                                // its old price, the discount is not refreshed, and the error is
                                // only printed.
                                productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
                                discount.refresh().subscribe(new DisposableReloadObserver());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);

                    //validate
                    featureView.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public ValidationResult validate(OrmProductFeature value) {

                            //validate dialog
                            for (OrmCheck.OrmProductItem item : getCheck().getProductItemList()) {
                                // Rejects a feature that another line already uses with the same
                                // product. Each other line that has a feature is compared by the
                                // combined hash of its (product, feature) pair against (this
                                // line's product, new value). The current line is skipped by
                                // identity, lines without a feature never block, and a rejection
                                // also shows a toast naming the feature.
                                if (Objects.hashCode(item.getProduct(), item.getFeature()) ==
                                        Objects.hashCode(productItem.getProduct(), value) && (item != productItem) && item.getFeature() != null) {

                                    Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(value)), Toast.LENGTH_LONG).show();
                                    return ValidationResult.newInstance(false, null);
                                }
                            }

                            return ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable error) {
                }
            });

            /*
             * product item unit
             */

            //spinner unit
            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> items) throws Exception {

                    //start builder
                    if (productItem.getProduct() == null) {
                        return new ArrayList<>();
                    }
                    // No product gives an empty list. An unknown product gets the predefined
                    // units, and any other product gets its own units.
                    ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
                    return productItem.getProduct().isUnknown() ? productUnitDao.builderPredefined().query() :
                            productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {

                    //clear
                    unit.setOnItemSelectedListener(null);
                    //new
                    unit.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            unitAdapter, getActivity(), OrmProductUnit.class));

                    //bind
                    unit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {

                        // Same repricing rule as for the feature. On a new unit object for a known
                        // product, the price is fetched again from the updated line and the
                        // discount field is refreshed. A failed lookup leaves the price unchanged.
                        if (oldValue != newValue && productItem.getProduct() != null && !productItem.getProduct().isUnknown()) {

                            try {
                                productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
                                discount.refresh().subscribe(new DisposableReloadObserver());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable error) {
                }
            });

            /*
             * product item serial number
             */

            //spinner serial number
            final OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
            // Serial numbers are limited to the line's product, and no product gives an empty
            // list. Unlike feature and unit, the serial spinner is registered without a change
            // observer, so choosing one triggers no recalculation.
            serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                @Override
                public List<OrmSerialNumber> select(List<OrmSerialNumber> items) throws Exception {

                    //start builder
                    return productItem.getProduct() == null ? new ArrayList<>() :
                            serialNumberDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {

                    //clear
                    serialNumberView.setOnItemSelectedListener(null);
                    //new
                    serialNumberView.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                            serialNumberAdapter, getActivity(), OrmSerialNumber.class));

                    //bind
                    serialNumberView.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                }

                @Override
                public void onError(Throwable error) {
                }
            });

            /*
             * quantity
             */

            //hint text
            if (productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()) {
                // The label reads weight for products whose weight can be set manually, and
                // quantity for all others, including lines without a product.
                quantity.setText(R.string.field_weight);
            } else {
                quantity.setText(R.string.field_quantity);
            }
            //default
            if (OrmDecimal.ZERO.compareTo(productItem.getQuantity()) == 0) {
                // A zero quantity is replaced by a default: 1 for products with serial numbers, 0
                // for weight products, otherwise the preference value. Serial numbers are checked
                // first, so a product with both flags gets 1. A weight product therefore stays at
                // 0, which the check at the end of this method uses to open the keyboard on
                // quantity.
                productItem.setQuantity(OrmDecimal.valueOf(productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers() ? 1 :
                        productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get()));
            }
            //bind
            quantityView.register(new OrmModelObservable<>(productItem, "quantity"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {

                //update
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                // Each quantity change passes the line and the check's include-VAT flag to
                // updateProductItemAmount. It then refreshes the discount field, because that
                // field is computed rather than bound to a line field.
                discount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmDecimalFormatter());
            //validate
            quantityView.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                @Override
                public ValidationResult validate(OrmDecimal value) throws Exception {
                    OrmProduct product = productItem.getProduct();

                    // A line whose product uses serial numbers may hold at most one: 1 passes,
                    // while 1.5 or 2 is rejected with the limit message. A null value, a zero
                    // value or a product without serial numbers always passes.
                    if (product != null && product.isUseSerialNumbers() && value != null && value.compareTo(OrmDecimal.ONE) > 0) {
                        return ValidationResult.newInstance(false, R.string.msg_product_serial_number_quantity_limit);
                    }
                    return ValidationResult.newInstance(true, null);
                }
            });

            //click
            fetchWeightButton.setOnClickListener(v -> {
                if (scales != null) {
                    // fetchWeight is observed on the main thread, so onSuccess can write the
                    // weight into the line directly. The click does nothing when scales is null.
                    scales.fetchWeight().observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<OrmDecimal>() {
                        @Override
                        public void onSuccess(OrmDecimal weight) {
                            productItem.setQuantity(weight);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();

                            // The error dialog is shown only while an activity is attached and the
                            // host activity is neither paused nor finishing. In every case the
                            // error is printed.
                            if (getActivity() != null && !getOrmActivity().isPaused() && !getOrmActivity().isFinishing()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                builder.setTitle(R.string.error);
                                builder.setMessage(R.string.msg_cant_fetch_weight);
                                builder.setNeutralButton(R.string.action_ok, null);
                                builder.show();
                            }
                        }
                    });
                }
            });

            /*
             * price
             */

            //bind
            price.register(new OrmModelObservable<>(productItem, "price"), (OrmValueObserver<OrmCurrencyNumber>) (oldValue, newValue) -> {

                //update
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                // A price edit follows the same path as quantity: update the line through
                // updateProductItemAmount, then refresh the computed discount.
                discount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    // Asks the check for its currency on every call instead of storing it, so the
                    // formatter follows the check's current currency.
                    return getCheck().getCurrency();
                }
            });

            /*
             * auto discount percent
             */

            //bind
            autoDiscountPercent.register(new OrmModelObservable<>(productItem, "auto_discount_percent"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {

                //update
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                // Recalculates like quantity and price. The field itself is disabled further down,
                // so the user cannot type into it.
                discount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            /*
             * manual discount percent
             */

            //bind
            manualDiscountPercent.register(new OrmModelObservable<>(productItem, "manual_discount_percent"), (OrmValueObserver<OrmDecimal>) (oldValue, newValue) -> {

                //update
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                discount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            //validate
            manualDiscountPercent.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                @Override
                public ValidationResult validate(OrmDecimal value) {

                    // When the check's contract limits manual discounts, a value above the
                    // contract limit is rejected with a message. The message shows the limit as a
                    // percent, so a limit of 0.15 is multiplied by 100 and displayed as 15.
                    OrmPartnerContract contract = getCheck().getContract();
                    if (contract != null && contract.isLimitManualDiscount() && value.compareTo(contract.getManualDiscountLimit()) > 0) {

                        return ValidationResult.newInstance(false, getString(R.string.format_msg_manual_discount_limit_warning,
                                NumberHelper.roundFormat(contract.getManualDiscountLimit().multiply(OrmCurrencyNumber.valueOf(100)))));
                    }

                    // Without a contract limit hit, the value is a fraction that must lie in [0,
                    // 1). For example, 0.25 (25%) passes, while 1 (100%) and any negative value
                    // fail.
                    return ValidationResult.newInstance(value.compareTo(OrmDecimal.ZERO) >= 0 && value.compareTo(OrmDecimal.ONE) < 0, null);
                }
            });

            /*
             * bonus point
             */

            //bind
            bonusPointIncomeConvertedView.register(new OrmModelObservable<>(productItem, "bonus_point_income_converted"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    // The bonus point fields are bound without a change observer and are disabled
                    // below, so they only display the line's values in the check's currency.
                    return getCheck().getCurrency();
                }
            });

            //bind
            bonusPointOutcomeConvertedView.register(new OrmModelObservable<>(productItem, "bonus_point_outcome_converted"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            /*
             * discount
             */

            //bind computed
            discount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // The discount is not stored in a bound field. It is recomputed from the line
                    // and the check's include-VAT flag each time the field is refreshed, which is
                    // why every amount-changing observer above calls discount.refresh.
                    return OrmCheck.OrmProductItem.fetchDiscount(productItem, getCheck().isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            /*
             * vat rate
             */

            //bind
            vatRateView.register(new OrmModelObservable<>(productItem, "vat_rate"), null, new OrmEnumerationFormatter<>());

            /*
             * vat amount
             */

            //bind
            vatAmount.register(new OrmModelObservable<>(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    // VAT amount, amount and amount with VAT are all display-only. They are bound
                    // without observers and disabled further down.
                    return getCheck().getCurrency();
                }
            });

            //text
            if (getCheck().isAmountIncludeVat()) {
                // The label says whether the check's amounts include VAT, matching the flag passed
                // to updateProductItemAmount and fetchDiscount.
                vatAmountText.setText(R.string.field_vat_include);
            } else {
                vatAmountText.setText(R.string.field_vat_not_include);
            }

            /*
             * amount
             */

            //bind
            amount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            /*
             * amount with vat
             */

            //bind
            amountWithVatView.register(new OrmModelObservable<>(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            /*
             * settings views
             */

            CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
            // Editing is allowed only when the check DAO reports the check as editable and the
            // dialog was not opened read-only. Feature, unit, quantity, weight button, price and
            // manual discount all depend on this flag.
            boolean isCanEdit = (getCheck() == null || checkDao.canEdit(getCheck())) && !readOnly();
            if (productItem.getProduct() != null) {
                // The feature row is shown only when the product's feature option is anything
                // other than NotUsed, and is hidden when there is no product.
                if (!productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    feature.setVisibility(View.VISIBLE);
                    featureView.setVisibility(View.VISIBLE);
                } else {
                    feature.setVisibility(View.GONE);
                    featureView.setVisibility(View.GONE);
                }
            } else {
                feature.setVisibility(View.GONE);
                featureView.setVisibility(View.GONE);
            }
            // Both constants default to false, so the bonus point rows stay hidden unless both are
            // set.
            boolean isAllowLoyaltyPolicy = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false);
            boolean isAllowLoyaltyPolicyBonusPoint = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicyBonusPoint", false);
            // Serial numbers require both the global constant and the product's own flag. The
            // serial spinner is editable only when the line is editable, serial numbers are in use
            // and the product is not a gift card; a product with no type counts as not a gift
            // card.
            boolean isUseSerialNumber = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false) &&
                    productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();
            boolean isSpinnerEnabled = isCanEdit && isUseSerialNumber && productItem.getProduct() != null && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));
            // The weight button appears only when a scales device exists and the product's weight
            // can be set manually. Whether it is enabled depends only on isCanEdit.
            boolean isUseScales = scales != null && productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet();
            boolean isUseVat = VatRateHelper.isUseVat(getCheck().getOrganization());
            // The VAT rate row needs only isUseVat. The VAT amount and amount-with-VAT rows
            // additionally need a line rate that is set and is not NoVat.
            boolean isUseVatRate = isUseVat && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);
            //product
            product.setEnabled(false);
            //feature
            featureView.setEnabled(isCanEdit);
            //unit
            unit.setEnabled(isCanEdit);
            //serial number
            serialNumber.setVisibility(isUseSerialNumber ? View.VISIBLE : View.GONE);
            serialNumberView.setVisibility(isUseSerialNumber ? View.VISIBLE : View.GONE);
            serialNumberView.setEnabled(isSpinnerEnabled);
            //quantity
            quantityView.setEnabled(isCanEdit);
            //scales
            fetchWeightButton.setVisibility(isUseScales ? View.VISIBLE : View.GONE);
            fetchWeightButton.setEnabled(isCanEdit);
            //price
            price.setEnabled(isCanEdit && OrmPreferences.AllowProductItemChangePrice.get());
            //auto discount percent
            autoDiscountPercent.setEnabled(false);
            //manual discount percent
            manualDiscountPercent.setFocusable(OrmPreferences.AllowProductItemManualDiscount.get());
            // The manual discount field takes focus only when the preference allows manual
            // discounts. It is enabled only when both that preference and isCanEdit hold.
            manualDiscountPercent.setFocusableInTouchMode(OrmPreferences.AllowProductItemManualDiscount.get());
            manualDiscountPercent.setEnabled(isCanEdit && OrmPreferences.AllowProductItemManualDiscount.get());
            //bonus point converted
            bonusPointIncomeConvertedView.setEnabled(false);
            // The bonus point fields are never editable, and the label and field rows appear only
            // when both the loyalty policy and its bonus points are allowed.
            bonusPointIncomeConvertedView.setVisibility(isAllowLoyaltyPolicy && isAllowLoyaltyPolicyBonusPoint ? View.VISIBLE : View.GONE);
            bonusPointIncomeConverted.setVisibility(isAllowLoyaltyPolicy && isAllowLoyaltyPolicyBonusPoint ? View.VISIBLE : View.GONE);
            bonusPointOutcomeConvertedView.setEnabled(false);
            bonusPointOutcomeConvertedView.setVisibility(isAllowLoyaltyPolicy && isAllowLoyaltyPolicyBonusPoint ? View.VISIBLE : View.GONE);
            bonusPointOutcomeConverted.setVisibility(isAllowLoyaltyPolicy && isAllowLoyaltyPolicyBonusPoint ? View.VISIBLE : View.GONE);
            //discount
            discount.setEnabled(false);
            //vat rate
            vatRateView.setEnabled(false);
            // The VAT rate field is always disabled. Its label and field are shown whenever the
            // check's organization uses VAT, even if the line's rate is NoVat.
            vatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
            vatRateView.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
            //vat amount
            vatAmount.setEnabled(false);
            vatAmountText.setVisibility(isUseVatRate ? View.VISIBLE : View.GONE);
            vatAmount.setVisibility(isUseVatRate ? View.VISIBLE : View.GONE);
            //amount with vat
            amountWithVatView.setEnabled(false);
            amountWithVat.setVisibility(isUseVatRate ? View.VISIBLE : View.GONE);
            amountWithVatView.setVisibility(isUseVatRate ? View.VISIBLE : View.GONE);
            //amount
            amount.setEnabled(false);

            //first start confirm quantity
            if (OrmDecimal.ZERO.compareTo(productItem.getQuantity()) == 0) {
                // A line still at zero quantity, such as a weight product just added, gets focus
                // on the quantity field with the keyboard shown. The explicit showSoftInput
                // overrides the hidden keyboard mode set at the start, and the post makes it run
                // after the current setup pass.
                quantityView.post(() -> {
                    quantityView.requestFocus();
                    ((InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(quantityView, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                // For any nonzero quantity the root view takes focus, so no input field opens with
                // the keyboard.
                view.requestFocus();
            }

        } catch (SQLException e) {
            // A SQLException from any DAO call stops binding at that point. Views not yet set up
            // keep their layout defaults, and the dialog stays open.
            e.printStackTrace();
        }
    }
}
