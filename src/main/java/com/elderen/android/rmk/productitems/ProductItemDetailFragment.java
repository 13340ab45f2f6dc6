/*
 * Edits one product line of a document inside a dialog. It takes the entry at the position given
 * in its arguments from a list shared by the parent, binds each form field to a property of that
 * entry, and the bindings write changes straight back to it. Observers keep price, discount, VAT
 * and amounts in step: they refetch the price or recompute the amount whenever the product,
 * feature, unit, price type, quantity, price or discount changes. Spinner lists for features,
 * units, serial numbers, price types and warehouses load asynchronously, and each spinner is bound
 * only after its load completes. Parent values such as organization, price type, warehouse,
 * currency and permission flags decide which fields are shown or editable, and a product picked on
 * a separate screen comes back through onFragmentResult.
 */
package com.elderen.android.rmk.productitems;

import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.productlist.ProductListFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.android.rmk.shared.viewfactories.WarehouseWithInStockSpinnerViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCollection;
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
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment whose only own state is the edited entry; everything else is read from the
 * parent by key through getParentValue. Without a "productItemList" from the parent, the dialog
 * dismisses itself in onViewCreated.
 */
public class ProductItemDetailFragment extends OrmDialogFragment {
    /**
     * Request code for the product picker started from the product field; onFragmentResult applies
     * a result only when it carries this code together with RESULT_OK.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The list entry being edited, assigned in onViewCreated from getProductItemList() at
     * getPosition(). Every binding, observer and validator below reads and writes this object, and
     * onFragmentResult stores the picked product on it.
     */
    private ProductItem productItem;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductItemDetailFragment.
     */
    public static ProductItemDetailFragment newInstance(int position) {
        // Only the position goes into the arguments; the list itself and all settings are looked
        // up from the parent at run time through getParentValue.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "position", position);

        ProductItemDetailFragment fragment = new ProductItemDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    // parent values
    private OrmCollection<ProductItem> getProductItemList() {
        // Shared list of entries held by the parent. It supplies the edited entry, and the feature
        // validator scans it for another entry with the same product and feature.
        return getParentValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> productItemList) {
        setParentValue("productItemList", productItemList);
    }

    private OrmOrganization getOrganization() {
        return getParentValue("organization");
    }

    private OrmPriceType getPriceType() {
        return getParentValue("priceType");
    }

    private OrmWarehouse getWarehouse() {
        return getParentValue("warehouse");
    }

    private OrmCurrency getCurrency() {
        return getParentValue("currency");
    }

    private boolean isProductInStockEnabled() {
        // The boolean flags below pass false as their fallback, so when the parent gives no value
        // for a key the related option stays hidden or locked.
        return getParentValue("isProductInStockEnabled", false);
    }

    private boolean isAllowEditProductItemPrice() {
        return getParentValue("isAllowEditProductItemPrice", false);
    }

    private boolean isAllowEditProductItemManualDiscount() {
        return getParentValue("isAllowEditProductItemManualDiscount", false);
    }

    private boolean isAllowEditWarehouse() {
        return getParentValue("isAllowEditWarehouse", false);
    }

    private boolean isAmountIncludeVat() {
        return getParentValue("isAmountIncludeVat", false);
    }

    private int getPosition() {
        // Read from this fragment's own values, which hold the arguments set in newInstance, not
        // from the parent; -1 is the fallback and is rejected in onViewCreated.
        return getValue("position", -1);
    }

    // Fragment

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view that onViewCreated looks up by id must exist in this layout.
        return inflater.inflate(R.layout.fragment_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looks up all form views, checks the position, then binds. Each spinner becomes live only
        // when its asynchronous list load completes, so spinners can be bound in a different order
        // from the order they are set up here.
        super.onViewCreated(view, savedInstanceState);

        // The activity can be null, for example when the fragment is detached, so every use of it
        // below is guarded.
        final OrmActivity activity = getOrmActivity();

        // toolbar fields
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // content fields
        OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        TextView tvFeature = view.findViewById(R.id.tv_feature);
        OrmSpinnerView<OrmProductFeature> spFeatureView = view.findViewById(R.id.sp_feature);

        OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);

        TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        OrmSpinnerView spSerialNumberView = view.findViewById(R.id.sp_serial_number);

        OrmSpinnerView spPrice = view.findViewById(R.id.sp_price_type);

        TextView tvWarehouse = view.findViewById(R.id.tv_warehouse);
        OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
        OrmEditTextView etQuantityView = view.findViewById(R.id.et_quantity);

        OrmEditTextView etPriceView = view.findViewById(R.id.et_price);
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

        // keep the soft keyboard hidden
        if (activity != null) {
            // Keeps the keyboard hidden while the dialog opens; the zero-quantity branch at the
            // end of setup explicitly shows it again for the quantity field.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Guards the list lookup below. A missing position (-1), a missing list, or a position
        // past the end dismisses the dialog. For example, with three entries positions 0 to 2 are
        // accepted and position 3 dismisses.
        if (getPosition() < 0 || getProductItemList() == null || getProductItemList().size() <= getPosition()) {
            getDialog().dismiss();
            return;
        }

        // assign product item
        productItem = getProductItemList().get(getPosition());

        // Any SQLException thrown in this block skips all remaining setup, including the
        // visibility and enabled states further down, and is only printed by the catch at the end.
        try {
            // obtain DAOs
            ProjectHelper projectHelper = ProjectHelper.instance();

            // The DAOs are final so that the lambdas and anonymous select statements below can
            // capture them.
            final ProductDao productDao = projectHelper.getDao(OrmProduct.class);
            final ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);
            final ProductFeatureDao productFeatureDao = projectHelper.getDao(OrmProductFeature.class);
            final ProductUnitDao productUnitDao = projectHelper.getDao(OrmProductUnit.class);
            final SerialNumberDao serialNumberDao = projectHelper.getDao(OrmSerialNumber.class);
            final PriceTypeDao priceTypeDao = projectHelper.getDao(OrmPriceType.class);
            final WarehouseDao warehouseDao = projectHelper.getDao(OrmWarehouse.class);

            // assign form fields
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Both the back icon and a tap anywhere on the toolbar close the dialog.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
            toolbar.setOnClickListener(v -> getDialog().dismiss());

            // Binds the product field to the entry's "product" property. For a non-null new
            // product, the observer resets the VAT rate, feature and taxation type and rebuilds
            // the in-stock view factories. It then reloads the dependent fields. The title and
            // feature visibility are updated for a null product as well.
            etProduct.register(new OrmModelObservable<>(productItem, "product"),
                    (OrmValueObserver<OrmProduct>) (oldProduct, newProduct) -> {
                        // A null product skips all recalculation and falls through to the title
                        // and visibility updates only.
                        if (newProduct != null) {
                            // set vat rate for product
                            productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), newProduct));

                            // if product changed and features loaded then clear feature reference
                            if (!newProduct.equals(oldProduct) && productItem.getFeature() != null) {
                                // A feature chosen for the old product is dropped only when the
                                // new product differs by equals, so setting the same product again
                                // keeps the feature.
                                productItem.setFeature(null);
                            }

                            // update link to taxation type
                            productItem.setTaxationType(
                                    productDao.getProductTaxationType(
                                            newProduct,
                                            OrmPreferences.DefaultTaxationType.get(),
                                            OrmPreferences.AvailableTaxationTypeList.get()
                                    )
                            );

                            // With in-stock display on, both view factories are rebuilt for the
                            // new product, and the warehouse falls back to the parent's default
                            // when the entry has none. After that, concatArray refreshes quantity,
                            // feature list and unit list one after another rather than at the same
                            // time.
                            if (isProductInStockEnabled()) {
                                ((OrmSpinnerAdapter<OrmProductFeature>) spFeatureView.getAdapter()).setViewFactory(
                                        new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(),
                                                Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())));

                                ((OrmSpinnerAdapter<OrmWarehouse>) spWarehouse.getAdapter()).setViewFactory(
                                        new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(),
                                                productItem.getFeature()));
                            }

                            // reload related lists
                            Completable.concatArray(
                                    etQuantityView.refresh(),
                                    spFeatureView.refresh(),
                                    spUnit.refresh())
                                    .subscribe(new DisposableReloadObserver());
                        }

                        // Runs on every product change, including a cleared product, for which the
                        // title shows the unavailable text. Feature controls are shown only when
                        // the product's feature option is anything other than NotUsed.
                        toolbar.setTitle(StringHelper.toString(newProduct, R.string.unavailable));
                        // Same rule as the initial feature visibility set near the end of setup.
                        if (productItem.getProduct() != null &&
                                !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            tvFeature.setVisibility(View.VISIBLE);
                            spFeatureView.setVisibility(View.VISIBLE);
                        } else {
                            tvFeature.setVisibility(View.GONE);
                            spFeatureView.setVisibility(View.GONE);
                        }
                    }, null);
            // Opens the product list in ContainerActivity in selection mode without pagination.
            // The choice returns under FRAGMENT_REQUEST_PICK_PRODUCT and is applied in
            // onFragmentResult.
            etProduct.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "selection", true);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // A long press opens the chosen product's own screen instead of the picker. The
            // keyboard mode is first reset to hidden, and nothing opens when the entry has no
            // product. Returning true consumes the event, so the normal click does not also fire.
            etProduct.setOnLongClickListener(v -> {
                if (activity != null) {
                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if (productItem.getProduct() != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "object", productItem.getProduct());

                    Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                return true;
            });

            // The feature list is queried with the entry's product at reload time. It is empty
            // when there is no product or the product's option is NotUsed. Otherwise it comes from
            // the product's features, through the with-in-stock builder for the entry's or the
            // parent's warehouse when in-stock display is on.
            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmProductFeature>>() {
                        @Override
                        public List<OrmProductFeature> select(List<OrmProductFeature> list) throws Exception {
                            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                                if (isProductInStockEnabled()) {
                                    return productFeatureDao.builderByProductWithInStock(productItem.getProduct(),
                                            Utils.firstNonNull(productItem.getWarehouse(), getWarehouse()))
                                            .query();
                                }

                                return productFeatureDao.builderByProduct(productItem.getProduct())
                                        .query();
                            }

                            return new ArrayList<>();
                        }
                    });
            // The view factory chosen here is only the initial one; the product observer and the
            // warehouse observer replace it later.
            if (isProductInStockEnabled()) {
                featureAdapter.setViewFactory(
                        new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(),
                                Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())));
            } else {
                featureAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductFeature>());
            }
            // The spinner is wired only after the first load completes. The old selection listener
            // is cleared before the adapter swap so that the swap does not reach it. The list is
            // wrapped in a nothing-selected adapter, and then bound to "feature".
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spFeatureView.setOnItemSelectedListener(null);
                    spFeatureView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(
                            featureAdapter, getActivity(),
                            OrmProductFeature.class));
                    // Compares by reference: only a different feature object rebuilds the
                    // warehouse view factory and refetches the price. The refetch uses the entry's
                    // price type, or the parent's when the entry has none, plus the parent's
                    // include-VAT flag. A failed fetch is printed and leaves the old price in
                    // place.
                    spFeatureView.register(new OrmModelObservable<>(productItem, "feature"),
                            (oldFeature, newFeature) -> {
                                // if feature was changed then change related warehouse list
                                if (oldFeature != newFeature) {
                                    if (isProductInStockEnabled()) {
                                        ((OrmSpinnerAdapter<OrmWarehouse>) spWarehouse.getAdapter()).setViewFactory(
                                                new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), newFeature));
                                    }

                                    if (productItem.getProduct() != null) {
                                        try {
                                            productItem.setPrice(productPriceDao.fetchPrice(productItem,
                                                    Utils.firstNonNull(productItem.getPriceType(), getPriceType()),
                                                    isAmountIncludeVat()));
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, null);

                    // validate for existing product and feature in list
                    spFeatureView.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Nullable
                        @Override
                        public ValidationResult validate(OrmProductFeature feature) {
                            // Rejects a candidate feature when another entry object in the shared
                            // list, one with a non-null feature, has the same combined hash of
                            // product and feature as this entry's product paired with the
                            // candidate. The first match shows a toast naming the feature and ends
                            // the loop.
                            for (ProductItem productItemFromList : getProductItemList()) {
                                if (Objects.hashCode(productItemFromList.getProduct(), productItemFromList.getFeature())
                                        == Objects.hashCode(productItem.getProduct(), feature)
                                        && productItemFromList != productItem
                                        && productItemFromList.getFeature() != null) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.format_msg_product_with_feature_exist,
                                                    StringHelper.toString(feature)),
                                            Toast.LENGTH_LONG).show();
                                    // No message resource is passed because the toast above
                                    // already tells the user why the choice was refused.
                                    return ValidationResult.newInstance(false, null);
                                }
                            }

                            // Entries without a feature never match, so a feature is refused only
                            // against entries that already carry one.
                            return ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Units are queried for the entry's current product at each reload; without a product
            // the list is empty, and the product observer triggers the reload.
            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            unitAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmProductUnit>>() {
                        @Override
                        public List<OrmProductUnit> select(List<OrmProductUnit> ts) throws Exception {
                            return productItem.getProduct() == null ? new ArrayList<OrmProductUnit>() :
                                    productUnitDao.builderForProduct(productItem.getProduct()).query();
                        }
                    });

            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(unitAdapter, getActivity(),
                            OrmProductUnit.class));
                    // Any reported unit change refetches the price with the entry's or the
                    // parent's price type. Unlike the feature observer, there is no comparison of
                    // old and new values first.
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"),
                            (oldUnit, newUnit) -> {
                                try {
                                    productItem.setPrice(productPriceDao.fetchPrice(productItem,
                                            Utils.firstNonNull(productItem.getPriceType(), getPriceType()),
                                            isAmountIncludeVat()));
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Serial numbers are queried for the entry's current product, and the list is empty
            // when there is none.
            final OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter =
                    new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
            serialNumberAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmSerialNumber>>() {
                        @Override
                        public List<OrmSerialNumber> select(List<OrmSerialNumber> list) throws Exception {
                            return productItem.getProduct() == null ? new ArrayList<OrmSerialNumber>() :
                                    serialNumberDao.builderForProduct(productItem.getProduct()).query();
                        }
                    });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmSerialNumber>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spSerialNumberView.setOnItemSelectedListener(null);
                    spSerialNumberView.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(serialNumberAdapter, getActivity(), OrmSerialNumber.class));
                    // Bound with no observer and no formatter, so choosing a serial number only
                    // sets "serial_number" and triggers no recalculation.
                    spSerialNumberView.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            final OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
            priceTypeAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmPriceType>>() {
                        @Override
                        public List<OrmPriceType> select(List<OrmPriceType> ts) throws Exception {
                            // Lists every price type from the default builder, independent of the
                            // product, so this list is not among those the product observer
                            // refreshes.
                            return priceTypeDao.defaultBuilder().query();
                        }
                    });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPriceType>());
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPrice.setOnItemSelectedListener(null);
                    // The AllowProductItemChangePrice preference picks the wrapper variant with an
                    // explicit "not selected" label. Whether the spinner is editable is decided
                    // separately near the end of setup, by AllowProductItemChangePriceType.
                    if (OrmPreferences.AllowProductItemChangePrice.get()) {
                        spPrice.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(priceTypeAdapter,
                                getActivity(), OrmPriceType.class, getString(R.string.msg_not_selected), true));
                    } else {
                        spPrice.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(priceTypeAdapter,
                                getActivity(), OrmPriceType.class));
                    }
                    // For a non-null price type that is a different object, the user is asked
                    // whether to recalculate. The question is skipped when the fragment has no
                    // activity.
                    spPrice.register(new OrmModelObservable<>(productItem, "price_type"),
                            (oldPriceType, newPriceType) -> {
                                if (newPriceType != null)
                                    if (oldPriceType != newPriceType) {
                                        if (getActivity() != null) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                                    R.style.DialogStyle);
                                            builder.setCancelable(true);
                                            builder.setTitle(R.string.msg_attention);
                                            builder.setMessage(R.string.msg_question_recalculate_prices);


                                            // Yes refetches the price with the entry's price type,
                                            // falling back to the parent's, and then refreshes the
                                            // computed discount field. A failed fetch is printed
                                            // and leaves the price unchanged.
                                            builder.setPositiveButton(R.string.action_yes, (dialog, item) -> {
                                                try {
                                                    productItem.setPrice(productPriceDao.fetchPrice(productItem,
                                                            Utils.firstNonNull(productItem.getPriceType(), getPriceType()),
                                                            isAmountIncludeVat()));
                                                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            });

                                            // A null listener makes No just close the question, so
                                            // the entry keeps its current price while the new
                                            // price type stays selected.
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

            // With in-stock display on, warehouses come from the in-stock builder for the entry's
            // product at reload time; otherwise all warehouses come from the default builder.
            final OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmWarehouse>>() {
                        @Override
                        public List<OrmWarehouse> select(List<OrmWarehouse> list) throws Exception {
                            return isProductInStockEnabled() ? warehouseDao.builderForProductInStock(productItem.getProduct())
                                    .query() : warehouseDao.defaultBuilder().query();
                        }
                    });

            if (isProductInStockEnabled()) {
                // Built from the product and feature the entry has now; later product or feature
                // changes replace this factory through their observers.
                warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));
            } else {
                warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmWarehouse>());
            }

            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouse.setOnItemSelectedListener(null);
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(warehouseAdapter,
                            getActivity(), OrmWarehouse.class));
                    // Any warehouse change rebuilds the feature list's view factory for the new
                    // warehouse, or the parent's when the entry has none. This happens whatever
                    // the in-stock flag is, and the feature list itself is not reloaded here.
                    spWarehouse.register(new OrmModelObservable<>(productItem, "warehouse"),
                            (oldWarehouse, newWarehouse) -> featureAdapter.setViewFactory(
                                    new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(),
                                            Utils.firstNonNull(productItem.getWarehouse(), getWarehouse()))), null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // on new item bind preset quantity
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                // A zero quantity marks a new entry. Products with serial numbers start at 1,
                // products whose weight can be set by hand stay at 0, and all others take the
                // DefaultProductItemQuantity preference. A product with both properties gets 1,
                // because the serial check comes first.
                productItem.setQuantity(
                        OrmDecimal.valueOf(productItem.getProduct() != null &&
                                productItem.getProduct().isUseSerialNumbers() ?
                                1 : (
                                productItem.getProduct() != null &&
                                        productItem.getProduct().isWeightCanManuallySet() ? 0 :
                                        OrmPreferences.DefaultProductItemQuantity.get()
                        )));
            }

            // Each quantity change recomputes the entry's amounts first and refreshes the discount
            // field afterwards, so the displayed discount is read from the recomputed entry.
            etQuantityView.register(new OrmModelObservable<>(productItem, "quantity"),
                    (OrmValueObserver<OrmDecimal>) (oldDecimal, newDecimal) -> {
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                        etDiscount.refresh().subscribe(new DisposableReloadObserver());
                    }, new OrmDecimalFormatter());
            // For a product with serial numbers, any quantity above 1 is rejected: 2 fails, while
            // 1, 0.5 or null pass. Products without serial numbers accept any quantity here.
            etQuantityView.getController().addValueValidator(
                    new OrmValueValidator<OrmDecimal>() {
                        @Nullable
                        @Override
                        public ValidationResult validate(OrmDecimal quantity) throws Exception {
                            OrmProduct product = productItem.getProduct();
                            if (product != null && product.isUseSerialNumbers() &&
                                    quantity != null && quantity.compareTo(OrmDecimal.ONE) > 0) {
                                return ValidationResult.newInstance(false,
                                        R.string.msg_product_serial_number_quantity_limit);
                            }

                            return ValidationResult.newInstance(true, null);
                        }
                    });

            // Same pattern as quantity. The formatter asks the parent for the currency each time
            // it formats, so a currency change in the parent shows on the next redraw.
            etPriceView.register(new OrmModelObservable<>(productItem, "price"),
                    (OrmValueObserver<OrmCurrencyNumber>) (oldNumber, newNumber) -> {
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                        etDiscount.refresh().subscribe(new DisposableReloadObserver());
                    }, new OrmCurrencyFormatter() {
                        @Override
                        public OrmCurrency getCurrency() {
                            return ProductItemDetailFragment.this.getCurrency();
                        }
                    });

            // The field is disabled further down, but the binding still recalculates the amounts
            // and discount whenever the bound value reports a change.
            etAutoDiscountPercent.register(new OrmModelObservable<>(productItem, "auto_discount_percent"),
                    (OrmValueObserver<OrmDecimal>) (oldDecimal, newDecimal) -> {
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                        etDiscount.refresh().subscribe(new DisposableReloadObserver());
                    }, new OrmPercentFormatter());

            etManualDiscountPercent.register(new OrmModelObservable<>(productItem, "manual_discount_percent"),
                    (OrmValueObserver<OrmDecimal>) (oldDecimal, newDecimal) -> {
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                        etDiscount.refresh().subscribe(new DisposableReloadObserver());
                    }, new OrmPercentFormatter());
            // The manual discount is a fraction: values from 0 up to but not including 1 pass. For
            // example, 0.25 passes while 1 and -0.1 fail; the percent formatter handles the
            // display.
            etManualDiscountPercent.getController().addValueValidator(
                    new OrmValueValidator<OrmDecimal>() {
                        @Nullable
                        @Override
                        public ValidationResult validate(OrmDecimal discount) {
                            return ValidationResult.newInstance(discount.compareTo(OrmDecimal.ZERO) >= 0 && discount.compareTo(OrmDecimal.ONE) < 0, null);
                        }
                    });

            // Has no setter; the value is computed from the entry through fetchDiscount whenever
            // refresh is called, as the quantity, price, discount and price-type handlers do.
            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return ProductItem.fetchDiscount(productItem);
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return ProductItemDetailFragment.this.getCurrency();
                }
            });

            // Display only: the VAT rate is written by the product observer from the organization
            // and the product.
            etVatRate.register(new OrmModelObservable(productItem, "vat_rate"), null, new OrmEnumerationFormatter<OrmVatRate>());
            etVatAmount.register(new OrmModelObservable<>(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return ProductItemDetailFragment.this.getCurrency();
                }
            });
            // The label wording depends on whether the parent treats amounts as including VAT.
            if (isAmountIncludeVat()) {
                tvVatAmount.setText(R.string.field_vat_include);
            } else {
                tvVatAmount.setText(R.string.field_vat_not_include);
            }

            etAmount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return ProductItemDetailFragment.this.getCurrency();
                }
            });

            etAmountWithVat.register(new OrmModelObservable<>(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return ProductItemDetailFragment.this.getCurrency();
                }
            });

            // Initial feature visibility, using the same NotUsed rule the product observer applies
            // on later changes.
            if (productItem.getProduct() != null &&
                    !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeatureView.setVisibility(View.VISIBLE);
            } else {
                tvFeature.setVisibility(View.GONE);
                spFeatureView.setVisibility(View.GONE);
            }

            // serial number available
            boolean isSerialNumberAvailable = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false)
                    && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();
            // Serial numbers are shown only when the predefined constant allows them and the
            // product uses them. A gift card keeps the field visible but disabled, and a product
            // with a null type is treated as not a gift card.
            boolean isSerialNumberEnabled = isSerialNumberAvailable && (
                    productItem.getProduct().getType() == null ||
                            !productItem.getProduct().getType().equals(OrmProductType.GiftCard));

            // vat available
            boolean isUseVat = VatRateHelper.isUseVat(getOrganization());
            // The VAT amount and amount-with-VAT fields need an organization that uses VAT and a
            // real rate. A missing or NoVat rate hides them, while the rate field follows only the
            // organization setting.
            boolean isUseVatEnabled = isUseVat && productItem.getVatRate() != null &&
                    !productItem.getVatRate().equals(OrmVatRate.NoVat);

            // activate depended fields
            etProduct.setEnabled(true);
            // Product, feature and unit are always editable; the product and feature stay locked
            // to the rules enforced by their validators and observers.
            spFeatureView.setEnabled(true);

            spUnit.setEnabled(true);

            tvSerialNumber.setVisibility(isSerialNumberAvailable ? View.VISIBLE : View.GONE);
            spSerialNumberView.setVisibility(isSerialNumberAvailable ? View.VISIBLE : View.GONE);
            spSerialNumberView.setEnabled(isSerialNumberEnabled);

            // Editability of the price type follows AllowProductItemChangePriceType, independently
            // of the adapter variant chosen earlier.
            spPrice.setEnabled(OrmPreferences.AllowProductItemChangePriceType.get());

            // The warehouse label and spinner are hidden and locked together when the parent does
            // not allow changing the warehouse.
            tvWarehouse.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
            spWarehouse.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
            spWarehouse.setEnabled(isAllowEditWarehouse());
            etQuantityView.setEnabled(true);

            // Price editing follows the parent's isAllowEditProductItemPrice flag; the price is
            // still refetched automatically on feature, unit or price type changes.
            etPriceView.setEnabled(isAllowEditProductItemPrice());

            // The automatic discount is shown but never edited here.
            etAutoDiscountPercent.setEnabled(false);

            // Focusability is set together with enabled, so a locked manual-discount field also
            // cannot take focus by touch or keyboard navigation.
            etManualDiscountPercent.setFocusable(isAllowEditProductItemManualDiscount());
            etManualDiscountPercent.setFocusableInTouchMode(isAllowEditProductItemManualDiscount());
            etManualDiscountPercent.setEnabled(isAllowEditProductItemManualDiscount());

            // The VAT rate, VAT amount and amount with VAT are outputs only, computed on the entry
            // by the handlers above.
            etVatRate.setEnabled(false);
            tvVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
            etVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);

            etVatAmount.setEnabled(false);
            tvVatAmount.setVisibility(isUseVatEnabled ? View.VISIBLE : View.GONE);
            etVatAmount.setVisibility(isUseVatEnabled ? View.VISIBLE : View.GONE);

            etAmountWithVat.setEnabled(false);
            tvAmountWithVat.setVisibility(isUseVatEnabled ? View.VISIBLE : View.GONE);
            etAmountWithVat.setVisibility(isUseVatEnabled ? View.VISIBLE : View.GONE);

            // The discount and amount are always read-only results of the recalculations above.
            etDiscount.setEnabled(false);
            etAmount.setEnabled(false);

            // if quantity not defined then give focus to the quantity view and show keyboard
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                // The quantity field is still zero, for a new weighed product or a zero
                // preference, so it gets focus and the keyboard. post defers this until the view
                // is attached, and the explicit showSoftInput overrides the hidden mode set at the
                // start.
                etQuantityView.post(() -> {
                    etQuantityView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etQuantityView, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                // Otherwise the root view takes focus, so no input field starts focused and the
                // keyboard stays hidden.
                view.requestFocus();
            }
        } catch (SQLException e) {
            // Only printed; any binding not yet reached stays unset for this dialog.
            e.printStackTrace();
        }

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // select product dialog
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
            // Stores the picked product on the entry, which the product field is bound to. The
            // cast assumes the picker returns an OrmProduct under "object". Other request codes
            // and cancelled picks change nothing.
            productItem.setProduct((OrmProduct) data.unsafeGet("object"));
        }
    }
}
