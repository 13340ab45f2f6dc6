/*
 * Edits one product row of a movement-of-products document in a dialog, with the document read
 * from the parent's values under "object" and the row index from the "position" argument.
 * onViewCreated checks that index, then binds the product, feature, unit, serial-number and
 * quantity controls to that row through OrmModelObservable and fills each spinner from a list
 * adapter. Each adapter's query reads the row's current product whenever it runs. Clicking the
 * product field opens a selectable product list, and onFragmentResult writes the chosen product
 * onto the row. The observer registered on etProduct then drops a stale feature and refreshes the
 * feature and unit spinners. onDestroyView releases the feature and unit adapters that
 * onViewCreated attached.
 */
package com.elderen.android.rmk.movementsofproducts.shared;

import android.annotation.SuppressLint;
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
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.productlist.ProductListFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmBaseAdapter;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MovementOfProductsProductItemFragment extends OrmDialogFragment {

    //Private constants

    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    //Public static methods

    public static MovementOfProductsProductItemFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        // The row index travels in the arguments, and getPosition reads it back with -1 as the
        // default when it is absent.
        BundleHelper.put(null, arguments, "position", position);

        MovementOfProductsProductItemFragment fragment = new MovementOfProductsProductItemFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    //Private properties

    private OrmMovementOfProducts getMovementOfProducts() {
        // The document is not copied into this fragment, so productItem, taken from its list, is
        // the document's own row, and edits made here land in that list.
        return (OrmMovementOfProducts) getParentValue("object");
    }

    private int getPosition() {
        // A value of -1 means no position was supplied, and the guard in onViewCreated rejects it.
        return getValue("position", -1);
    }

    /**
     * The row under edit, assigned in onViewCreated and then shared by every listener, select
     * statement, validator and onFragmentResult.
     */
    private OrmMovementOfProducts.OrmProductItem productItem;

    /**
     * Kept as fields because the product observer and onDestroyView reach these two spinners
     * outside onViewCreated.
     */
    private OrmSpinnerView<OrmProductFeature> spFeature;
    private OrmSpinnerView<OrmProductUnit> spUnit;

    //Public methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movement_of_products_product_item, container, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        final TextView tvFeature = view.findViewById(R.id.tv_feature);
        spFeature = view.findViewById(R.id.sp_feature);
        spUnit = view.findViewById(R.id.sp_unit);
        final TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        final OrmSpinnerView<OrmSerialNumber> spSerialNumber = view.findViewById(R.id.sp_serial_number);
        final OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);

        final OrmActivity ormActivity = getOrmActivity();
        if (ormActivity != null) {
            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Dismisses instead of binding when the index cannot address a row, e.g. a list of 3 rows
        // with position 3 fails on 3 <= 3, and position -1 fails the first test.
        if (getPosition() < 0
                || getMovementOfProducts() == null
                || getMovementOfProducts().getProductItemList() == null
                || getMovementOfProducts().getProductItemList().size() <= getPosition()) {

            getDialog().dismiss();
            return;
        }

        productItem = getMovementOfProducts().getProductItemList().get(getPosition());

        try {
            // Every DAO lookup and query sits in this try block, so an SQLException prints its
            // trace and leaves all controls after the failing step unbound.
            final MovementOfProductsDao movementOfProductsDao = ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
            final ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
            final SerialNumberDao serialNumberDao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
            final ProductFeatureDao productFeatureDao  = ProjectHelper.instance().getDao(OrmProductFeature.class);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The title falls back to R.string.unavailable while the row has no product.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // Runs whenever the bound product changes; a different product clears the old feature,
            // because a feature from another product would no longer match, and the feature view
            // factory is rebuilt for the new product and sender warehouse.
            etProduct.register(new OrmModelObservable<>(productItem, "product"), (oldProduct, product) -> {
                if (product != null) {
                    if (!product.equals(oldProduct)) {
                        if (productItem.getFeature() != null) {
                            productItem.setFeature(null);
                        }
                    }

                    ((OrmSpinnerAdapter) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getMovementOfProducts().getWarehouseSender()));

                    // concatArray starts the unit refresh only after the feature refresh
                    // completes, so the two reloads never overlap.
                    Completable.concatArray(
                            spFeature.refresh(),
                            spUnit.refresh()
                    ).subscribe(new DisposableReloadObserver());
                }

                toolbar.setTitle(StringHelper.toString(product, R.string.unavailable));

                // Same visibility rule as the initial setup below: the feature row shows only for
                // a product whose feature option is not NotUsed.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    tvFeature.setVisibility(View.VISIBLE);
                    spFeature.setVisibility(View.VISIBLE);

                } else {
                    tvFeature.setVisibility(View.GONE);
                    spFeature.setVisibility(View.GONE);
                }
            }, null);
            // Opens ProductListFragment inside ContainerActivity in selection mode without
            // pagination; the picked product comes back to onFragmentResult.
            etProduct.setOnClickListener(v -> {
                final Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "selection", true);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });
            // Long click opens the current product's card, and returning true consumes the event
            // so the plain click listener does not also launch the picker.
            etProduct.setOnLongClickListener(v -> {
                if (ormActivity != null) {
                    ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if (productItem.getProduct() != null) {
                    final Bundle arguments = new Bundle();
                    BundleHelper.put(getActivity(), arguments, "object", productItem.getProduct());

                    final Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(arguments);

                    startActivity(intent);
                }

                return true;
            });

            final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
            // The statement runs on every reload or refresh, so it always uses the row's current
            // product; it yields an empty list when there is no product or features are not used.
            featureAdapter.setSelectStatement((OrmSelectStatement<List<OrmProductFeature>>) list -> {
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    // Only features that have stock at the document's sender warehouse are
                    // offered.
                    return productFeatureDao.builderByProductWithInStock(productItem.getProduct(), getMovementOfProducts().getWarehouseSender()).query();
                } else {
                    return new ArrayList<>();
                }
            });
            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getMovementOfProducts().getWarehouseSender()));
            // The spinner gets its adapter only after the first load completes; the old selection
            // listener is detached first so it does not see the adapter swap.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spFeature.setOnItemSelectedListener(null);
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(featureAdapter, getActivity(), OrmProductFeature.class));
                    spFeature.register(new OrmModelObservable<>(productItem, "feature"), null, null);

                    // Rejects a feature when another row already has the same product and feature,
                    // comparing Objects.hashCode of each pair. For example, row A holds (P, F1)
                    // and this row, with product P, picks F1: both hashes match, A is not this row
                    // and A's feature is non-null, so a toast is shown and the value is invalid.
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(OrmProductFeature catalog) {
                            for (OrmMovementOfProducts.OrmProductItem item : getMovementOfProducts().getProductItemList()) {

                                long itemHash = Objects.hashCode(item.getProduct(), item.getFeature());
                                long itemHashNew = Objects.hashCode(productItem.getProduct(), catalog);

                                // The identity check skips this row itself, and rows without a
                                // feature never count as duplicates.
                                if ((item != productItem) && (itemHash == itemHashNew) && (item.getFeature() != null)) {

                                    Toast.makeText(getActivity(),
                                            getString(R.string.format_msg_product_with_feature_exist,
                                            StringHelper.toString(catalog)),
                                            Toast.LENGTH_LONG).show();

                                    return OrmValueValidator.ValidationResult.newInstance(false, null);
                                }
                            }

                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                // Load failures are dropped without any message.
                @Override
                public void onError(Throwable e) {
                }
            });

            final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
            // Units are queried for the current product; the list is empty while the row has no
            // product.
            unitAdapter.setSelectStatement((OrmSelectStatement<List<OrmProductUnit>>) list -> {
                if (productItem.getProduct() == null) {
                    return new ArrayList<>();
                }

                return productUnitDao.builderForProduct(productItem.getProduct()).query();
            });
            unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());
            unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(unitAdapter, getActivity(), OrmProductUnit.class));
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            final OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
            // Serial numbers are likewise limited to the current product and are empty without
            // one.
            serialNumberAdapter.setSelectStatement((OrmSelectStatement<List<OrmSerialNumber>>) list -> {
                if (productItem.getProduct() == null) {
                    return new ArrayList<>();
                }

                return serialNumberDao.builderForProduct(productItem.getProduct()).query();
            });
            serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmSerialNumber>());
            serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spSerialNumber.setOnItemSelectedListener(null);
                    spSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter<>(serialNumberAdapter, getActivity(), OrmSerialNumber.class));
                    spSerialNumber.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // A zero quantity is replaced by the configured default before binding, so the field
            // opens with that default.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
            }

            etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), null, new OrmDecimalFormatter());

            // Editing is allowed when the DAO says the document can still be edited; this flag
            // gates every input control below.
            final boolean editable = getMovementOfProducts() == null || movementOfProductsDao.canEdit(getMovementOfProducts());
            // Serial numbers are shown only with reservation allowed and a product that uses them
            final boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false)
                    && productItem.getProduct() != null && productItem.getProduct().isUseSerialNumbers();

            // Serial-number selection requires both an editable document and reservation being
            // allowed for a product that uses serial numbers.
            boolean serialNumber = editable && allowProductReservation;

            // Short-circuiting keeps getProduct() non-null here, since allowProductReservation is
            // already false without a product; a null type counts as not a gift card.
            serialNumber = serialNumber && (productItem.getProduct().getType() == null || !productItem.getProduct().getType().equals(OrmProductType.GiftCard));

            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);

            } else {
                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }

            etProduct.setEnabled(editable);
            spFeature.setEnabled(editable);
            spUnit.setEnabled(editable);
            // Serial-number controls stay visible on a read-only document but are enabled only
            // when serialNumber holds.
            tvSerialNumber.setVisibility(allowProductReservation ? View.VISIBLE : View.GONE);
            spSerialNumber.setVisibility(allowProductReservation ? View.VISIBLE : View.GONE);
            spSerialNumber.setEnabled(serialNumber);
            etQuantity.setEnabled(editable);

            // Checked after the default quantity was applied, so this is true only when that
            // default is itself zero.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                // Posted so that focus and the keyboard request run once the view is laid out.
                etQuantity.post(() -> {
                    etQuantity.requestFocus();

                    final InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                // Otherwise focus goes to the root view so no input field claims the keyboard.
                view.requestFocus();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the feature and unit adapters installed after their first load; the null checks
        // cover spinners that never received one.
        if (spFeature.getAdapter() != null) {
            ((OrmBaseAdapter) spFeature.getAdapter()).release();
        }

        if (spUnit.getAdapter() != null) {
            ((OrmBaseAdapter) spUnit.getAdapter()).release();
        }

        super.onDestroyView();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Only a successful product pick with a non-null product changes the row; the new product
        // is written to the row that etProduct is bound to.
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                final OrmProduct product = (OrmProduct) data.unsafeGet("object");

                if (product != null) {
                    productItem.setProduct(product);
                }
            }
        }
    }

}
