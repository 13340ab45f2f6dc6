/*
 * Lets the user build a list of product items by tapping entries in a product catalog grid or by
 * scanning barcodes, with an optional filter that keeps only products in stock. The outer fragment
 * hosts a retained ProductListFragment in its list container and handles the options menu, back
 * navigation and scanned barcodes. Both fragments read the item collection and settings with
 * getParentValue under the same string keys, so an item added by a tap or by a scan lands in one
 * shared list. The nested list fragment watches that collection, re-renders or flips the affected
 * grid cell and, when enabled, updates a customer display. FilterDialog writes the
 * FilterShowOnlyInStock preference, and the list fragment reloads its query whenever that
 * preference changes.
 */
package com.elderen.android.rmk.productitems;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.animations.FlipAnimation;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Selection screen whose state (chosen items, organization, price type, warehouse, currency and
 * feature flags) is read by key rather than held in fields. The nested fragments read the same
 * keys, which is what makes them share one item collection.
 */
@SuppressWarnings("unused")
public class ProductItemSelectionFragment extends OrmFragment {

    //region Fragments

    private BarcodeScannerFragment getBarcodeScannerFragment() {
        // The scanner dialog is kept in the fragment's value store so the same instance is reused
        // on every scan tap and can be checked by onBackPressed.
        return (BarcodeScannerFragment) getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment fragment) {
        setValue("barcodeScannerFragment", fragment);
    }

    private ProductListFragment getProductListFragment() {
        // The child grid fragment; onCreate builds and adds it only when this lookup returns null,
        // so it is never added to the container twice.
        return (ProductListFragment) getValue("productListFragment");
    }

    private void setProductListFragment(ProductListFragment fragment) {
        setValue("productListFragment", fragment);
    }

    //endregion

    //region Variables

    private OrmCollection<ProductItem> getProductItemList() {
        // The collection of chosen items. ProductListFragment reads and writes it under the same
        // key, and both the tap path and the scan path add to it.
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

    private String getToolbarTitle() {
        return getParentValue("toolbarTitle");
    }

    private boolean isProductPriceEnabled() {
        // This flag defaults to true when the key is absent; every other flag read here defaults
        // to false.
        return getParentValue("isProductPriceEnabled", true);
    }

    private boolean isProductInStockEnabled() {
        // When true, the grid query joins stock totals and the filter dialog shows its in-stock
        // checkbox.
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

    private boolean isUseCustomerDisplay() {
        return getParentValue("isUseCustomerDisplay", false);
    }

    private boolean isValidateTaxationType() {
        return getParentValue("isValidateTaxationType", false);
    }

    //endregion

    //region Preferences

    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference("ProductItemSelectionFragment:filter:show_only_in_stock", false);

    //endregion

    //region Options Menu

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the filter, scan and clear actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.product_item_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The scan action is hidden on devices without camera hardware, so the camera scanner
        // dialog can only be opened where a camera exists.
        menu.findItem(R.id.menu_action_scan).setVisible(ElderenPlatform.instance().isHasCameraHardware());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_action_filter) {
            // A fresh filter dialog is created on each tap; its state comes from the stored
            // preference, not from a previous instance.
            showDialog(FilterDialog.newInstance());
        } else if (itemId == R.id.menu_action_scan) {
            // The scanner fragment is created lazily on the first tap and stored, so later taps
            // show the same instance.
            if (getBarcodeScannerFragment() == null)
                setBarcodeScannerFragment(new BarcodeScannerFragment());

            showDialog(getBarcodeScannerFragment());
        } else if (itemId == R.id.menu_action_clear) {
            // Removes every chosen item at once, with no confirmation step.
            getProductItemList().clear();
        }
        // Super is called for every item, including the three handled above, so the returned value
        // is always the base class's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are offered in order to the base class, then to a visible scanner dialog,
        // then to the child list fragment; each later step runs only when nothing earlier consumed
        // the press.
        boolean result = super.onBackPressed();

        // The isVisible check stops a scanner that was created earlier but is now dismissed from
        // swallowing the back press.
        if (!result && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible()) {
            getBarcodeScannerFragment().onBackPressed();
            result = true;
        }

        if (!result && getProductListFragment() != null)
            result = getProductListFragment().onBackPressed();

        return result;
    }

    //endregion

    //region Lifecycle Listeners

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the menu callbacks above are not invoked for this fragment.
        setHasOptionsMenu(true);

        // A collection is created only when none is stored, so a list already placed under that
        // key is kept and reused.
        if (getProductItemList() == null)
            setProductItemList(new OrmCollection<>());

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        if (getProductListFragment() == null) {
            ProductListFragment productListFragment = new ProductListFragment();
            // setRetainInstance keeps the same list fragment object across configuration changes,
            // together with its adapter and observers.
            productListFragment.setRetainInstance(true);
            setProductListFragment(productListFragment);

            // The child is registered with the tag "productListFragment" inside
            // R.id.list_container, which lies in the layout inflated by onCreateView.
            fragmentTransaction.replace(R.id.list_container, getProductListFragment(), "productListFragment");
        }

        // The transaction is committed only when something was queued. executePendingTransactions
        // attaches the child at once instead of on a later loop pass, and commitAllowingStateLoss
        // lets the commit go through even if state has already been saved.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commitAllowingStateLoss();
            childFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // The generic list layout is the root; the selection layout is inflated separately and
        // inserted into its content_container.
        View contentView = inflater.inflate(R.layout.fragment_product_item_selection, container, false);

        if (contentView != null) {
            ViewGroup content_container = rootView.findViewById(R.id.content_container);
            content_container.addView(contentView);
        }

        return rootView;
    }

    //endregion

    //region Event Listeners

    @Override
    public void onResume() {
        super.onResume();

        // Event bus delivery is active only between onResume and onPause, so scans that arrive
        // while the screen is paused are not handled. The unregister in onPause must stay paired
        // with this call.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Data from a hardware scanner is wrapped in the camera event type, so both barcode
        // sources share the single handler below.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans are ignored while any dialog from this fragment is visible, for example an
            // item detail or the filter, so the list is not changed behind it.
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog == null || !dialog.isVisible()) {
                ProjectHelper projectHelper = ProjectHelper.instance();
                ProductDao productDao = projectHelper.getDao(OrmProduct.class);
                ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);

                String data = event.getBarcode();

                // Null or empty scanned text is dropped silently, without a snackbar.
                if (data == null || data.isEmpty())
                    return;

                // A null parse result means the text matched no known barcode, and the raw text is
                // echoed in the message.
                BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(data);

                if (barcodeParseResult == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, data), Snackbar.LENGTH_LONG).show();
                    return;
                }

                BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();

                // A barcode that parsed but resolved to no product is reported the same way as an
                // unknown barcode.
                if (productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, data), Snackbar.LENGTH_LONG).show();
                    return;
                }

                OrmProduct product = productBarcodeParseResult.getProduct();
                OrmProductFeature productFeature = productBarcodeParseResult.getFeature();
                OrmProductUnit productUnit = productBarcodeParseResult.getUnit();

                // When the barcode carries no unit, the product's base unit is used so the line
                // still has one.
                if (product != null && productUnit == null)
                    productUnit = product.getUnit();

                OrmProductSeries productSeries = productBarcodeParseResult.getSeries();
                OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();

                // An existing line matching product, feature, unit and serial number is reused, so
                // a repeat scan raises its quantity instead of adding a duplicate line.
                ProductItem productItem = ProductItem.findProductItem(getProductItemList(), product, productFeature, productUnit, serialNumber);

                if (productItem == null) {
                    productItem = new ProductItem();
                    // Each new line gets a random UUID as its own identity, separate from the
                    // product's.
                    productItem.setId(UUID.randomUUID());
                    productItem.setProduct(product);
                    productItem.setFeature(productFeature);
                    productItem.setUnit(productUnit);
                    productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), product));
                    productItem.setSeries(productSeries);
                    productItem.setSerialNumber(serialNumber);
                    productItem.setWarehouse(getWarehouse());
                    productItem.setPriceType(getPriceType());
                    // The price lookup receives the item itself, so product, feature, unit and
                    // price type are set before this call.
                    productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                    // The starting quantity comes from a nested choice. A serial-numbered product
                    // starts at 1; otherwise a product whose weight is entered by hand starts at
                    // 0; otherwise the stored default applies. For example, with a default of 1, a
                    // plain product starts at 1 and a manually weighed one at 0.
                    productItem.setQuantity(OrmDecimal.valueOf(product.isUseSerialNumbers() ? 1 : productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get()));
                    // The taxation type is derived from the product together with the default type
                    // and the set of available types from preferences.
                    productItem.setTaxationType(productDao.getProductTaxationType(product, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));

                    if (isValidateTaxationType()) {
                        Set<OrmTaxationType> availableTaxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();

                        // The check applies only when the available set is non-empty and the line
                        // has a type outside it; an empty set turns validation off. On failure an
                        // alert with a fixed title names the type and product, and the line is not
                        // added.
                        if (!availableTaxationTypeList.isEmpty() && productItem.getTaxationType() != null && !availableTaxationTypeList.contains(productItem.getTaxationType())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                            builder.setTitle("\u041e\u0448\u0438\u0431\u043a\u0430 \u0421\u041d\u041e");
                            builder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(productItem.getProduct())));
                            builder.setPositiveButton(R.string.action_ok, null);
                            builder.show();

                            return;
                        }
                    }

                    // Amounts are computed before the price check and before the add, so observers
                    // of the list see final amounts on insert.
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                    // A line whose price is zero or negative is refused when prices are enabled
                    // and manual price change is not allowed. For example, price 0 with
                    // AllowProductItemChangePrice false gives the price-type message and nothing
                    // is added; with prices disabled, a zero price is accepted.
                    if (isProductPriceEnabled() && productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Adding to the shared collection triggers the grid's onInsert observer, which
                    // flips the product's cell and updates the customer display.
                    getProductItemList().add(productItem);

                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
                } else {
                    // A repeat scan of a serial-numbered line sets its quantity back to 1; any
                    // other line grows by one, for example from 2 to 3.
                    if (product.isUseSerialNumbers()) {
                        productItem.setQuantity(OrmDecimal.ONE);
                    } else {
                        productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                    }

                    // Amounts must be recomputed after every quantity change so totals and the
                    // amount observer stay in step.
                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup or setup is logged and reported with one generic
            // cannot-read message.
            e.printStackTrace();

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    //endregion

    //region Product List Fragment

    public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {

        //region Variables

        private OrmCollection<ProductItem> getProductItemList() {
            // Same key as in the outer fragment, so this grid reads and changes the same item
            // collection.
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

        private void setPriceType(OrmPriceType priceType) {
            setParentValue("priceType", priceType);
        }

        private OrmWarehouse getWarehouse() {
            return getParentValue("warehouse");
        }

        private void setWarehouse(OrmWarehouse warehouse) {
            setParentValue("warehouse", warehouse);
        }

        private boolean isAmountIncludeVat() {
            return getParentValue("isAmountIncludeVat", false);
        }

        private boolean isProductPriceEnabled() {
            return getParentValue("isProductPriceEnabled", true);
        }

        private boolean isProductInStockEnabled() {
            return getParentValue("isProductInStockEnabled", false);
        }

        private boolean isUseCustomerDisplay() {
            return getParentValue("isUseCustomerDisplay", false);
        }

        private boolean isValidateTaxationType() {
            return getParentValue("isValidateTaxationType", false);
        }

        //endregion

        // region Model Observers

        private OrmKeyValueObserver<ProductItem, Object> productItemAmountWithVatFieldObserver = new OrmKeyValueObserver<ProductItem, Object>() {

            @Override
            public String getKey() {
                // Only changes to the "amount_with_vat" field of a registered item reach this
                // observer.
                return "amount_with_vat";
            }

            @Override
            public void onChange(ProductItem model, String key, Object oldValue, Object newValue) {
                // The customer display shows the changed item together with the total amount of
                // the whole list.
                if (isUseCustomerDisplay())
                    CustomerDisplayHelper.instance().displayProductItem(model, ProductItem.fetchAmountWithVat(getProductItemList(), isAmountIncludeVat()));
            }

        };

        @SuppressWarnings("ConstantConditions")
        private ObservableList.ListObserver<ProductItem> productItemListObserver = new ObservableList.ListObserver<ProductItem>() {

            @Override
            public void onInsert(Collection<ObservableList.Change<ProductItem>> elements) {
                // The cast assumes the adapter was given a ProductItemSelectionViewFactory, as
                // onCreate does.
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> item : elements) {
                    // Each inserted item gets the amount observer so its later amount changes
                    // reach the customer display; onRemove unregisters it.
                    registerObserver(item.value, productItemAmountWithVatFieldObserver);

                    OrmProduct product = item.value.getProduct();

                    if (product != null) {
                        // Grid cells are looked up by item id equal to the product's hashCode, so
                        // only a cell the RecyclerView currently holds is found.
                        ProductItemSelectionViewFactory.ViewHolder viewHolder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(product.hashCode());

                        if (viewHolder != null) {
                            // The rebind runs between the factory's disable and enable calls for
                            // visibility management; the face/back switch is then left to the flip
                            // animation below.
                            viewFactory.disableVisibleManagment();
                            viewFactory.bindViewHolder(getActivity(), getAdapter(), getAdapter().getItem(viewHolder.getBindingAdapterPosition()), viewHolder, viewHolder.getBindingAdapterPosition());
                            viewFactory.enableVisibleManagment();

                            // Any running animation is cleared first so the new flip starts from a
                            // settled state.
                            if (viewHolder.itemView.getAnimation() != null)
                                viewHolder.itemView.clearAnimation();

                            // The flip runs only while the back view is hidden, so a cell that
                            // already shows the back for an earlier line of the same product is
                            // not flipped again.
                            if (viewHolder.vwBack.getVisibility() == View.GONE) {
                                FlipAnimation flipAnimation = new FlipAnimation(viewHolder.vwFace, viewHolder.vwBack);
                                viewHolder.itemView.startAnimation(flipAnimation);
                            }
                        }
                    }
                }

                // When several items arrive in one batch, only the last one is shown, together
                // with the new total.
                if (isUseCustomerDisplay() && !elements.isEmpty()) {
                    ObservableList.Change<ProductItem> changedItem = Iterables.getLast(elements);
                    CustomerDisplayHelper.instance().displayProductItem(changedItem.value, ProductItem.fetchAmountWithVat(getProductItemList(), isAmountIncludeVat()));
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<ProductItem>> elements) {
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> item : elements) {
                    // Pairs with the registration in onInsert, so removed items stop reporting
                    // amount changes.
                    unregisterObserver(item.value, productItemAmountWithVatFieldObserver);

                    if (item.value.getProduct() != null) {
                        // The int hashCode is widened to long to match the RecyclerView's item id
                        // lookup.
                        long hashCode = item.value.getProduct().hashCode();

                        ProductItemSelectionViewFactory.ViewHolder viewHolder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(hashCode);

                        if (viewHolder != null) {
                            // When another line with the same product, feature and unit is still
                            // in the list, the cell is only rebound and keeps its back face.
                            // Otherwise it is rebound and flipped back to the face with a reversed
                            // animation.
                            if (ProductItem.findProductItem(getProductItemList(), item.value.getProduct(), item.value.getFeature(), item.value.getUnit()) != null) {
                                getAdapter().bindViewHolder(viewHolder, viewHolder.getBindingAdapterPosition());
                            } else {
                                viewFactory.disableVisibleManagment();
                                getAdapter().bindViewHolder(viewHolder, viewHolder.getBindingAdapterPosition());
                                viewFactory.enableVisibleManagment();

                                FlipAnimation flipAnimation = new FlipAnimation(viewHolder.vwFace, viewHolder.vwBack);
                                flipAnimation.reverse();

                                if (viewHolder.itemView.getAnimation() != null)
                                    viewHolder.itemView.clearAnimation();

                                viewHolder.itemView.startAnimation(flipAnimation);
                            }
                        }
                    }
                }

                // The display shows a plural count of removed lines with the new total, for
                // example the quantity string for 3 when three lines were removed at once.
                if (isUseCustomerDisplay() && !elements.isEmpty())
                    CustomerDisplayHelper.instance().displayProductItem(getResources().getQuantityString(R.plurals.deleted_items, elements.size(), elements.size()), ProductItem.fetchAmountWithVat(getProductItemList(), isAmountIncludeVat()));
            }

            @Override
            public void onChange(Collection<ObservableList.Change<ProductItem>> elements) {
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> item : elements) {
                    // Changed items only rebind their visible cell; no flip is started.
                    if (item.value.getProduct() != null) {
                        ProductItemSelectionViewFactory.ViewHolder viewHolder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(item.value.getProduct().hashCode());
                        if (viewHolder != null)
                            viewFactory.bindViewHolder(getActivity(), getAdapter(), getAdapter().getItem(viewHolder.getBindingAdapterPosition()), viewHolder, viewHolder.getBindingAdapterPosition());
                    }
                }

                if (isUseCustomerDisplay() && !elements.isEmpty()) {
                    ObservableList.Change<ProductItem> changedItem = Iterables.getLast(elements);
                    CustomerDisplayHelper.instance().displayProductItem(changedItem.value, ProductItem.fetchAmountWithVat(getProductItemList(), isAmountIncludeVat()));
                }
            }

        };

        //endregion

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The title read by key is used when present; otherwise a default selection title is
            // set.
            String title = getToolbarTitle();

            setToolbarTitle(title != null ? title : getString(R.string.msg_product_item_selection));
            // Title and groups are configured before super.onCreate runs.
            setShowGroups(true);

            super.onCreate(savedInstanceState);

            OrmQueryRecyclerAdapter<ProductSelectionItem> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), ProductSelectionItem.class);

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<ProductSelectionItem, UUID>>() {

                @Override
                public QueryBuilder<ProductSelectionItem, UUID> select(QueryBuilder<ProductSelectionItem, UUID> queryBuilder) throws Exception {
                    Where<ProductSelectionItem, UUID> queryWhere = queryBuilder.where();
                    // Every query, in either branch, excludes deleted and unknown products.
                    queryWhere.eq("deleted", false).and().eq("unknown", false);

                    if (isProductInStockEnabled()) {
                        ProductSelectionItemDao productSelectionItemDao = ProjectHelper.instance().getDao(ProductSelectionItem.class);
                        ProductInStockDao productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
                        QueryBuilder<OrmProductInStock, UUID> productInStockQueryBuilder = productInStockDao.queryBuilder();
                        // Builds a subquery that totals in_stock and in_reserve per product.
                        // SQLite's total() yields 0.0 instead of null when no values are summed.
                        productInStockQueryBuilder.subquery();
                        productInStockQueryBuilder.selectRaw("product");
                        productInStockQueryBuilder.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_stock", "in_stock"));
                        productInStockQueryBuilder.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_reserve", "in_reserve"));

                        Where<OrmProductInStock, UUID> productInStockWhere = productInStockQueryBuilder.where();

                        // The warehouse filter applies only when overall stock is turned off. A
                        // null warehouse matches only stock rows whose warehouse is null, not
                        // every row.
                        if (!OrmPreferences.ShowOverallProductInStock.get()) {
                            if (getWarehouse() != null)
                                productInStockWhere.eq("warehouse", getWarehouse());
                            else
                                productInStockWhere.isNull("warehouse");
                        }

                        // Selects the ids of products that pass the outer filter, so the stock
                        // subquery only totals products the grid can show.
                        QueryBuilder<ProductSelectionItem, UUID> selectItemQueryBuilder = productSelectionItemDao.queryBuilder();
                        selectItemQueryBuilder.selectColumns("id");
                        selectItemQueryBuilder.setWhere(queryWhere);

                        // The clause stack is non-empty only when a warehouse condition was added
                        // above; only then is and() needed to join it to the IN clause.
                        if (productInStockWhere.getClauseStackLevel() > 0)
                            productInStockWhere.and();

                        productInStockWhere.in("product", selectItemQueryBuilder);

                        // Grouping by product yields one stock row per product for the join.
                        productInStockQueryBuilder.groupBy("product");

                        // When the in-stock filter is on, products whose total stock is 0 or less
                        // are dropped inside the subquery.
                        if (FilterShowOnlyInStock.get())
                            productInStockQueryBuilder.having(String.format(Locale.getDefault(), "total(%s) > 0", "in_stock"));

                        // The product columns are returned with stock values; ifnull turns a
                        // missing stock row into 0, and price is a constant 0 in the result.
                        queryBuilder.selectRaw("`product`.*",
                                "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
                                "ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve",
                                "0 as price");
                        // A LEFT join keeps products that have no stock row. The join condition
                        // requires element_type ELEMENT, so group rows never match and get 0
                        // stock.
                        queryBuilder.join("`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`", productInStockQueryBuilder, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

                        // The outer HAVING keeps every group row and keeps elements only with
                        // positive stock. For example, an element with stock 0 is hidden while its
                        // group stays visible.
                        queryBuilder.groupBy("id");
                        if (FilterShowOnlyInStock.get())
                            queryBuilder.having("`product`.`element_type` = 'GROUP' OR total(`product_in_stock`.`in_stock`) > 0");
                    } else {
                        // Without stock, the zero in_stock and in_reserve columns keep the row
                        // shape the same as in the stock branch.
                        queryBuilder.selectRaw("*");
                        queryBuilder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_stock"));
                        queryBuilder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_reserve"));
                    }

                    return queryBuilder;
                }

            });

            adapter.setSearchingStatement(new ProductQuerySearchStatement<>());

            // The view factory receives this fragment, and the list observer above casts it back
            // to ProductItemSelectionViewFactory.
            adapter.setViewFactory(new ProductItemSelectionViewFactory(this));
            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductSelectionItem>() {

                @Override
                public void onClick(ProductSelectionItem model, View view, int position) {
                    // Only ELEMENT rows are handled here; taps on group rows do nothing in this
                    // observer.
                    if (model.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                        try {
                            ProjectHelper projectHelper = ProjectHelper.instance();
                            ProductDao productDao = projectHelper.getDao(OrmProduct.class);
                            ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);

                            // The tap path matches an existing line by product alone, passing null
                            // for feature and unit.
                            ProductItem productItem = ProductItem.findProductItem(getProductItemList(), model, null, null);

                            if (productItem == null) {
                                productItem = new ProductItem();
                                productItem.setId(UUID.randomUUID());
                                productItem.setProduct(model);
                                productItem.setFeature(null);
                                productItem.setUnit(model.getUnit());
                                productItem.setWarehouse(getWarehouse());
                                productItem.setPriceType(getPriceType());
                                productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), model));
                                // Same starting quantity rule as the scan path: 1 for
                                // serial-numbered products, 0 for manually weighed ones, otherwise
                                // the stored default.
                                productItem.setQuantity(OrmDecimal.valueOf(model.isUseSerialNumbers() ? 1 : productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get()));
                                productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                                productItem.setTaxationType(productDao.getProductTaxationType(model, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));

                                if (isValidateTaxationType()) {
                                    Set<OrmTaxationType> availableTaxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();

                                    // Same taxation check as the scan path; a type outside a
                                    // non-empty available set blocks the add and shows an alert.
                                    if (!availableTaxationTypeList.isEmpty() && productItem.getTaxationType() != null && !availableTaxationTypeList.contains(productItem.getTaxationType())) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                        builder.setTitle("\u041e\u0448\u0438\u0431\u043a\u0430 \u0421\u041d\u041e");
                                        builder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(productItem.getProduct())));
                                        builder.setPositiveButton(R.string.action_ok, null);
                                        builder.show();

                                        return;
                                    }
                                }

                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                                // Same price rule as the scan path, but shown with a short
                                // snackbar.
                                if (isProductPriceEnabled() && productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
                                    return;
                                }

                                // The add fires onInsert, which flips this product's cell to its
                                // back face.
                                getProductItemList().add(productItem);
                            } else {
                                // A second tap on a product already chosen opens the detail dialog
                                // for that line, addressed by its index in the shared list.
                                ProductItemDetailFragment fragment = ProductItemDetailFragment.newInstance(getProductItemList().indexOf(productItem));

                                showDialog(fragment);
                            }
                        } catch (SQLException e) {
                            // A database error is only logged; the user sees no message and no
                            // line is added.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLongClick(ProductSelectionItem item, View view, int position) {
                    // A long press on an element opens the product screen, which receives the row
                    // in the bundle under the key "object".
                    if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", item);

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }

            });

            setAdapter(adapter);
            setEmptyAdapter(new DefaultEmptyAdapter() {

                @Nullable
                @Override
                public Drawable getIcon() {
                    // The empty-state icon is a cube glyph, 100dp in size, tinted with the
                    // adapter's colour.
                    return new IconicsDrawable(ElderenPlatform.instance().getContext())
                            .icon(FontAwesome.Icon.faw_cube)
                            .color(getColor())
                            .sizeDp(100);
                }

                @Nullable
                @Override
                public String getTitle() {
                    return ProductListFragment.this.getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
                }

                @Nullable
                @Override
                public String getSubtitle() {
                    // The subtitle embeds the fragment title in lower case.
                    return ProductListFragment.this.getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
                }

            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // On each resume the amount observer and the insert/remove/change observer are
            // registered on the shared collection. A change to FilterShowOnlyInStock triggers a
            // full adapter reload, which picks up the new HAVING clauses.
            registerObserver((List) getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
            registerObserver((Observable) getProductItemList(), (Object) productItemListObserver);
            registerObserver(FilterShowOnlyInStock, (OrmValueObserver<Boolean>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        }

    }

    //endregion

    //region Filter Dialog

    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog fragment = new FilterDialog();

            return fragment;
        }

        /**
         * Read under the same key as the other fragments, so the checkbox shows only when the grid
         * query includes stock.
         */
        private boolean isProductInStockEnabled() {
            return getParentValue("isProductInStockEnabled", false);
        }

        //region Variables

        public boolean isShowOnlyInStock() {
            // The value comes from the dialog's data holder, where onViewCreated copies it from
            // the preference before the checkbox is bound.
            return getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean showOnlyInStock) {
            setValue("showOnlyInStock", showOnlyInStock);
        }

        //endregion

        //region Lifecycle Listeners

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_item_selection_filter, container, false);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The stored preference is copied into the data holder before binding, so the checkbox
            // opens with the saved setting.
            setShowOnlyInStock(FilterShowOnlyInStock.get());

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // The close icon dismisses the dialog; the setting is already saved on each checkbox
            // change.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);
            // The checkbox is bound to the "showOnlyInStock" entry of the data holder. Each change
            // is written to the preference, which ProductListFragment observes and answers with a
            // reload.
            cbShowOnlyInStock.register(new OrmMapObservable(getDataHolder(), "showOnlyInStock"), (oldValue, newValue) -> FilterShowOnlyInStock.set(newValue), null);
            // The filter is used only by the stock branch of the query, so the checkbox is hidden
            // when stock is disabled.
            cbShowOnlyInStock.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
        }

        //endregion

    }

    //endregion

}
