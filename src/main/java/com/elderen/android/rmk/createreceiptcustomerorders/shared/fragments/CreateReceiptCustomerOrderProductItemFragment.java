/*
 * Edits one product line of a customer order inside a dialog. The line is found by the "position"
 * argument in the order that the parent holds under "object", and each view is bound to one
 * property of that line. The feature, unit, serial number, price type and warehouse spinners are
 * filled by DAO queries that depend on the line's product, and for features also on its warehouse;
 * each spinner is bound to the model only after its adapter's first reload completes. A product
 * change refreshes the dependent lists, while feature, unit or price type changes refetch the
 * price and numeric edits recompute the amounts. Which fields are enabled depends on whether the
 * order can be edited, and the VAT and serial number fields are shown only when the organisation,
 * a constant and the product allow them.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.android.rmk.shared.viewfactories.WarehouseWithInStockSpinnerViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CreateReceiptCustomerOrderProductItemFragment extends OrmDialogFragment {
    /**
     * Request code checked in onFragmentResult; a result with this code and RESULT_OK replaces the
     * line's product.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The order line being edited, picked from the order's product item list in onViewCreated.
     * Every binding, query and callback below reads or writes this object, so it must be set
     * before any of them is created.
     */
    private OrmCustomerOrder.OrmProductItem productItem;

    /**
     * Stores the line's index in the order's product item list under "position". The index is
     * checked against the list only in onViewCreated, where an out-of-range value closes the
     * dialog.
     */
    public static CreateReceiptCustomerOrderProductItemFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "position", position);
        CreateReceiptCustomerOrderProductItemFragment fragment = new CreateReceiptCustomerOrderProductItemFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The order payload comes from the parent under "object", not from this fragment's arguments,
     * so the dialog depends on being shown by a parent that holds that value. A value of another
     * type fails the cast with ClassCastException.
     */
    private CustomerOrderRepository.ResultPayloadOutput getOutput() {
        return (CustomerOrderRepository.ResultPayloadOutput) getParentValue("object");
    }

    /**
     * Returns null when the parent holds no payload. onViewCreated tests this once before binding,
     * and the later callbacks call this method again each time they run, so they see the payload
     * that is current at that moment.
     */
    private OrmCustomerOrder getCustomerOrder() {
        CustomerOrderRepository.ResultPayloadOutput output = getOutput();
        if (output != null) {
            return output.getCustomerOrder();
        }

        return null;
    }

    /**
     * Falls back to -1 when "position" is absent, so a fragment built without newInstance fails
     * the range check in onViewCreated and is dismissed.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_order_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        TextView tvFeature = view.findViewById(R.id.tv_feature);
        OrmSpinnerView<OrmProductFeature> spFeature = view.findViewById(R.id.sp_feature);
        OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);
        TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        OrmSpinnerView spSerialNumber = view.findViewById(R.id.sp_serial_number);

        OrmSpinnerView spPriceType = view.findViewById(R.id.sp_price_type);
        OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
        OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);
        OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        OrmEditTextView etAutoDiscountPercent = view.findViewById(R.id.et_auto_discount_percent);
        OrmEditTextView etManualDiscountPercent = view.findViewById(R.id.et_manual_discount_percent);
        OrmEditTextView etDiscount = view.findViewById(R.id.et_discount);
        TextView tvVatRate = view.findViewById(R.id.tv_vat_rate);
        OrmEditTextView etVatRate = view.findViewById(R.id.et_vat_rate);
        OrmEditTextView etVatAmount = view.findViewById(R.id.et_vat_amount);
        TextView tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        OrmEditTextView etAmount = view.findViewById(R.id.et_amount);
        TextView tvAmountWithVat = view.findViewById(R.id.tv_amount_with_vat);
        OrmEditTextView etAmountWithVat = view.findViewById(R.id.et_amount_with_vat);

        // Keeps the keyboard closed when the dialog opens; the end of onViewCreated opens it
        // explicitly, and only when the quantity is zero.
        OrmActivity activity = getOrmActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The position must be non-negative and below the list size. For example, position 2 with
        // a three-item list picks the third item, while position 3 dismisses the dialog and
        // returns before any binding, which leaves productItem null.
        if (getPosition() >= 0 && getCustomerOrder() != null &&
                getCustomerOrder().getProductItemList() != null && getCustomerOrder().getProductItemList().size() > getPosition()) {
            this.productItem = getCustomerOrder().getProductItemList().get(getPosition());
        } else {
            getDialog().dismiss();
            return;
        }

        // An SQLException from a DAO lookup or from canEdit stops the remaining setup at that
        // point and is only printed, so later views stay unbound.
        try {
            // These DAOs are fetched once and captured by the spinner queries and change callbacks
            // below, which run later during reloads and edits.
            ProjectHelper helper = ProjectHelper.instance();
            CustomerOrderDao customerOrderDao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
            ProductPriceDao priceDao = helper.getDao(OrmProductPrice.class);
            ProductFeatureDao featureDao = helper.getDao(OrmProductFeature.class);
            ProductUnitDao unitDao = helper.getDao(OrmProductUnit.class);
            SerialNumberDao catalogSerialNumberDao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
            PriceTypeDao priceTypeDao = helper.getDao(OrmPriceType.class);
            WarehouseDao catalogWarehouseDao = helper.getDao(OrmWarehouse.class);

            {
                // The title follows the product. Both the navigation icon and a tap anywhere on
                // the toolbar dismiss the dialog.
                Toolbar toolbar = view.findViewById(R.id.toolbar);
                toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
                toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
                toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
                toolbar.setOnClickListener(v -> getDialog().dismiss());

                // Product binding. When _to is non-null and differs from _from, any selected
                // feature is cleared first, because features are queried per product. The feature
                // and warehouse view factories are then rebuilt for the new product, and the
                // feature, warehouse and unit spinners are refreshed. The title and the feature
                // visibility are updated on every change, including a change to null.
                etProduct.register(new OrmModelObservable<>(productItem, "product"), (_from, _to) -> {
                    if (_to != null) {
                        if (!_to.equals(_from) && productItem.getFeature() != null) {
                            productItem.setFeature(null);
                        }

                        ((OrmSpinnerAdapter<OrmProductFeature>) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())));
                        ((OrmSpinnerAdapter<OrmWarehouse>) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));

                        // concatArray subscribes to the three refreshes one after another:
                        // features first, then warehouses, then units.
                        Completable.concatArray(spFeature.refresh(), spWarehouse.refresh(), spUnit.refresh())
                                .subscribe(new DisposableReloadObserver());
                    }

                    toolbar.setTitle(StringHelper.toString(_to, R.string.unavailable));
                    // Feature controls are shown only when the product's feature option is
                    // anything other than NotUsed. The same test is repeated in the feature query
                    // and once more near the end of setup.
                    if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                        tvFeature.setVisibility(View.VISIBLE);
                        spFeature.setVisibility(View.VISIBLE);
                    } else {
                        tvFeature.setVisibility(View.GONE);
                        spFeature.setVisibility(View.GONE);
                    }
                }, null);
            }

            // Declared outside its block because the warehouse callback further down also rebuilds
            // this adapter's view factory and refreshes spFeature.
            OrmListSpinnerAdapter<OrmProductFeature> spFeatureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            {

                // Feature query. For a product that uses features, it returns the features in
                // stock at the line's warehouse, or at the order's warehouse when the line has
                // none. If nothing is in stock, the line's current feature is still listed so the
                // spinner can show it. With no product, or with features set to NotUsed, the list
                // is empty. The entityList parameter is ignored.
                spFeatureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                    @Override
                    public List<OrmProductFeature> select(List<OrmProductFeature> entityList) throws Exception {
                        if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            List<OrmProductFeature> filterList = featureDao.builderByProductWithInStock(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse()))
                                    .query();

                            if (filterList.isEmpty()) {
                                OrmProductFeature feature = productItem.getFeature();
                                if (feature != null) {
                                    filterList.add(feature);
                                }
                            }

                            return filterList;
                        }

                        return new ArrayList<>();
                    }
                });

                // The view factory receives the same product and fallback warehouse as the query;
                // the product and warehouse callbacks replace it when either of them changes.
                spFeatureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(),
                        Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())));

                // The "nothing selected" wrapper and the model binding are attached only after the
                // first reload completes. The existing item listener is cleared before the adapter
                // is replaced. Reload errors are swallowed, and in that case the spinner gets
                // neither the wrapper nor the binding.
                spFeatureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spFeature.setOnItemSelectedListener(null);
                        spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(spFeatureAdapter, getActivity(), OrmProductFeature.class));
                        // When the feature changes, the warehouse view factory is rebuilt with the
                        // new feature, and the price is refetched if a product is set; fetchPrice
                        // receives the order and the whole line. The check uses reference
                        // inequality, so an equal but distinct object still counts as a change. A
                        // failed lookup is only printed, and the old price stays.
                        spFeature.register(new OrmModelObservable<>(productItem, "feature"), (_from, _to) -> {
                            if (_from != _to) {
                                ((OrmSpinnerAdapter<OrmWarehouse>) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), _to));
                                if (productItem.getProduct() != null) {
                                    try {
                                        productItem.setPrice(priceDao.fetchPrice(getCustomerOrder(), productItem));
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            }

            {
                // Unit query: returns the units found for the product, or only the line's current
                // unit when none are found. The list is empty when no product is set.
                OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);

                unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                    @Override
                    public List<OrmProductUnit> select(List<OrmProductUnit> entityList) throws Exception {
                        if (productItem.getProduct() == null) {
                            return new ArrayList<>();
                        }

                        List<OrmProductUnit> filterList = unitDao.builderForProduct(productItem.getProduct()).query();

                        if (filterList.isEmpty()) {
                            OrmProductUnit unit = productItem.getUnit();
                            if (unit != null) {
                                filterList.add(unit);
                            }
                        }

                        return filterList;
                    }
                });

                unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spUnit.setOnItemSelectedListener(null);
                        spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(unitAdapter, getActivity(), OrmProductUnit.class));
                        // Any unit change refetches the line's price. There is no check that the
                        // value actually differs or that a product is set, unlike the feature
                        // callback.
                        spUnit.register(new OrmModelObservable<>(productItem, "unit"), (_from, _to) -> {
                            try {
                                productItem.setPrice(priceDao.fetchPrice(getCustomerOrder(), productItem));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }

            {
                // Serial number query, built the same way as the unit query: the product's serial
                // numbers, falling back to the line's current one, and an empty list when there is
                // no product.
                OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);

                serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                    @Override
                    public List<OrmSerialNumber> select(List<OrmSerialNumber> entityList) throws Exception {
                        if (productItem.getProduct() == null) {
                            return new ArrayList<>();
                        }

                        List<OrmSerialNumber> filterList = catalogSerialNumberDao.builderForProduct(productItem.getProduct()).query();

                        if (filterList.isEmpty()) {
                            OrmSerialNumber serialNumber = productItem.getSerialNumber();
                            if (serialNumber != null) {
                                filterList.add(serialNumber);
                            }
                        }

                        return filterList;
                    }
                });

                serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spSerialNumber.setOnItemSelectedListener(null);
                        spSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(serialNumberAdapter, getActivity(), OrmSerialNumber.class));
                        // Bound with no change callback and no formatter, so choosing a serial
                        // number only writes it to the line.
                        spSerialNumber.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }

            {
                // Price type query: returns everything the DAO's default query gives, unfiltered
                // by product, and keeps the line's current price type when that query is empty.
                OrmListSpinnerAdapter<OrmPriceType> priceTypeListSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);

                priceTypeListSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                    @Override
                    public List<OrmPriceType> select(List<OrmPriceType> entityList) throws Exception {
                        List<OrmPriceType> filterList = priceTypeDao.defaultBuilder().query();

                        if (filterList.isEmpty()) {
                            OrmPriceType priceType = productItem.getPriceType();
                            if (priceType != null) {
                                filterList.add(priceType);
                            }
                        }

                        return filterList;
                    }
                });
                priceTypeListSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                priceTypeListSpinnerAdapter.reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spPriceType.setOnItemSelectedListener(null);
                                // Unlike the other spinners, this wrapper is given an explicit
                                // "not selected" text and a true flag.
                                spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(
                                        priceTypeListSpinnerAdapter,
                                        getActivity(),
                                        OrmPriceType.class,
                                        getString(R.string.msg_not_selected),
                                        true
                                ));
                                // A change to a non-null price type asks for confirmation before
                                // repricing. Yes refetches the price and refreshes the computed
                                // discount; No leaves the price as it was. Clearing the price type
                                // asks nothing, and no dialog is shown when the fragment has no
                                // activity.
                                spPriceType.register(new OrmModelObservable<>(productItem, "price_type"), (_from, _to) -> {
                                    if (_to != null && _from != _to) {
                                        if (getActivity() != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                            builder.setCancelable(true);
                                            builder.setTitle(R.string.msg_attention);
                                            builder.setMessage(R.string.msg_question_recalculate_prices);
                                            builder.setPositiveButton(R.string.action_yes, (dialog, button) -> {
                                                try {
                                                    productItem.setPrice(priceDao.fetchPrice(getCustomerOrder(), productItem));
                                                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                            builder.setNegativeButton(R.string.action_no, null);
                                            builder.show();
                                        }
                                    }
                                }, null);
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
            }

            {
                // Warehouse query: returns the warehouses holding stock of the product, or only
                // the line's current warehouse when there are none. Unlike the unit and serial
                // number queries, a null product is passed straight to the DAO.
                OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);

                warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                    @Override
                    public List<OrmWarehouse> select(List<OrmWarehouse> entityList) throws Exception {
                        List<OrmWarehouse> filterList = catalogWarehouseDao.builderForProductInStock(productItem.getProduct()).query();

                        if (filterList.isEmpty()) {
                            OrmWarehouse warehouse = productItem.getWarehouse();
                            if (warehouse != null) {
                                filterList.add(warehouse);
                            }
                        }

                        return filterList;
                    }
                });

                // The view factory captures the feature as it is now; the product and feature
                // callbacks replace the factory when either value changes.
                warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));
                warehouseAdapter.reload()
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                spWarehouse.setOnItemSelectedListener(null);
                                spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(warehouseAdapter, getActivity(), OrmWarehouse.class));
                                // A warehouse change rebuilds the feature view factory for the new
                                // effective warehouse (the line's, falling back to the order's)
                                // and refreshes the feature spinner, whose query also depends on
                                // that warehouse.
                                spWarehouse.register(new OrmModelObservable<>(productItem, "warehouse"), (_from, _to) ->
                                {
                                    spFeatureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())));
                                    spFeature.refresh().subscribe(new DisposableReloadObserver());
                                }, null);
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
            }

            // Quantity, price and both discount percents share one reaction. Each recomputes the
            // line amounts using the order's amount-includes-VAT flag, then refreshes the discount
            // field, which is computed rather than bound to a stored property and would otherwise
            // keep its old value.
            etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), (_from, _to) -> {
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmDecimalFormatter());

            // The currency formatter asks the order for its currency each time it formats, so the
            // display follows the order's current currency. The other currency formatters below
            // work the same way.
            etPrice.register(new OrmModelObservable<>(productItem, "price"), (_from, _to) -> {
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // The auto discount percent is bound so that changes to it recalculate amounts,
            // although the field itself is disabled for input below.
            etAutoDiscountPercent.register(new OrmModelObservable<>(productItem, "auto_discount_percent"), (_from, _to) -> {
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            // Same recalculation as quantity. This field is also disabled and made unfocusable
            // below.
            etManualDiscountPercent.register(new OrmModelObservable<>(productItem, "manual_discount_percent"), (_from, _to) -> {
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            // The manual discount is a fraction in the range [0, 1)
            etManualDiscountPercent.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                @Override
                public ValidationResult validate(OrmDecimal value) {
                    // For example, 0.15 passes, while 1 and -0.05 fail; zero is allowed and the
                    // upper bound is exclusive.
                    return ValidationResult.newInstance(value.compareTo(OrmDecimal.ZERO) >= 0 && value.compareTo(OrmDecimal.ONE) < 0, null);
                }
            });

            // The discount has no stored property: get() recomputes it from the line and the
            // order's VAT flag on each refresh, which is why every amount-changing callback
            // refreshes etDiscount.
            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchDiscount(productItem, getCustomerOrder().isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // The VAT rate and the amount fields are bound with no change callback and are
            // disabled below, so they only display values set on the line elsewhere, for example
            // by updateProductItemAmount.
            etVatRate.register(new OrmModelObservable<>(productItem, "vat_rate"), null, new OrmEnumerationFormatter<>());

            etVatAmount.register(new OrmModelObservable<>(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });
            // The label tells whether VAT is included in the amount, using the same order flag
            // that is passed to updateProductItemAmount.
            if (getCustomerOrder().isAmountIncludeVat()) {
                tvVatAmount.setText(R.string.field_vat_include);
            } else {
                tvVatAmount.setText(R.string.field_vat_not_include);
            }

            etAmount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            etAmountWithVat.register(new OrmModelObservable<>(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // A null order counts as editable; otherwise customerOrderDao.canEdit decides. The
            // result enables or disables every user input below.
            boolean isEditable = getCustomerOrder() == null || customerOrderDao.canEdit(getCustomerOrder());

            // Sets the initial feature visibility with the same rule the product callback applies
            // on each change.
            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);
            } else {
                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }

            // Serial numbers are shown only when the AllowProductSerialNumber constant is on
            // (false by default) and the product uses serial numbers. For example, with the
            // constant on but a product without serial numbers, both views are hidden.
            boolean allowSerialNumber = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false);
            allowSerialNumber = allowSerialNumber && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();

            // A visible serial number spinner is still disabled for GiftCard products or a
            // read-only order. getProduct() is non-null here whenever allowSerialNumber is true,
            // because the && short-circuits before the type check.
            boolean isEnableSerialNumberControl = isEditable && allowSerialNumber && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));

            // The VAT rate is shown whenever the organisation uses VAT. The VAT amount and
            // amount-with-VAT rows also need a rate other than null or NoVat. For example, with
            // rate NoVat the rate is shown and both amount rows are hidden.
            boolean useVat = VatRateHelper.isUseVat(getCustomerOrder().getOrganization());
            boolean isShowVat = useVat && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);

            etProduct.setEnabled(isEditable);
            spFeature.setEnabled(isEditable);
            spUnit.setEnabled(isEditable);

            tvSerialNumber.setVisibility(allowSerialNumber ? View.VISIBLE : View.GONE);
            spSerialNumber.setVisibility(allowSerialNumber ? View.VISIBLE : View.GONE);
            spSerialNumber.setEnabled(isEnableSerialNumberControl);

            spPriceType.setEnabled(isEditable);
            spWarehouse.setEnabled(isEditable);
            etQuantity.setEnabled(isEditable);
            etPrice.setEnabled(isEditable);
            // Neither discount percent is ever user-editable here; the manual one is also made
            // unfocusable so it cannot take focus or the keyboard.
            etAutoDiscountPercent.setEnabled(false);
            etManualDiscountPercent.setFocusable(false);
            etManualDiscountPercent.setFocusableInTouchMode(false);
            etManualDiscountPercent.setEnabled(false);

            etVatRate.setEnabled(false);
            tvVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
            etVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);

            etVatAmount.setEnabled(false);
            tvVatAmount.setVisibility(isShowVat ? View.VISIBLE : View.GONE);
            etVatAmount.setVisibility(isShowVat ? View.VISIBLE : View.GONE);

            etAmountWithVat.setEnabled(false);
            tvAmountWithVat.setVisibility(isShowVat ? View.VISIBLE : View.GONE);
            etAmountWithVat.setVisibility(isShowVat ? View.VISIBLE : View.GONE);

            etDiscount.setEnabled(false);
            etAmount.setEnabled(false);

            // A zero quantity means the line still needs one. Focus moves to quantity, and the
            // keyboard is requested inside post so it runs after the view is laid out, overriding
            // the hidden state set at the start. Otherwise the root view takes focus so no input
            // grabs it. getQuantity() must be non-null here.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                etQuantity.post(() -> {
                    etQuantity.requestFocus();
                    // The input method service is obtained through the platform's context rather
                    // than the fragment's activity.
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                view.requestFocus();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a RESULT_OK answer to the product pick request changes the line. The picked product is
     * read from "object" and cast to OrmProduct.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
            productItem.setProduct((OrmProduct) data.unsafeGet("object"));
        }
    }
}
