/*
 * Shows and edits the product rows of a movement-of-products document, which it reads from the
 * parent under "object", in a two-column grid with a quantity total underneath. onCreate sets up
 * the adapter and the empty state. Only when the DAO reports the document as editable does it also
 * add the delete, add and selection actions; these change the document's list directly. The list
 * and field observers registered in onResume turn those changes into adapter notifications.
 * Barcode events, received between onResume and onPause, either add a row or raise an existing
 * row's quantity, and a result from the selection activity replaces the whole list.
 */
package com.elderen.android.rmk.movementsofproducts.movementofproducts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.movementsofproducts.shared.MovementOfProductsProductItemFragment;
import com.elderen.android.rmk.productitems.ProductItemSelectionActivity;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MovementOfProductsProductItemListFragment extends OrmGridFragment<OrmProductItem> {

    /**
     * Request code passed to startActivityForResult by the selection action and matched again in
     * onFragmentResult.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Looks the document up in the parent's values on every call instead of caching it, so each
     * callback and action works on whatever object the parent currently holds under "object".
     */
    private OrmMovementOfProducts getMovementOfProducts() {
        return (OrmMovementOfProducts) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Stays false if the DAO lookup throws, so a database error hides every editing action
        // instead of aborting fragment creation.
        boolean canEdit = false;
        try {
            canEdit = ((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class))
                    .canEdit(getMovementOfProducts());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        OrmListRecyclerAdapter<OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmProductItem.class);
        // Ignores the list it is given and returns the document's own list, so grid positions are
        // the same as indexes in that list; the click handler and the observers below depend on
        // this.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmProductItem>>() {
            @Override
            public List<OrmProductItem> select(List<OrmProductItem> items) {
                return getMovementOfProducts().getProductItemList();
            }
        });
        adapter.setViewFactory(new TableViewFactory<OrmProductItem>() {

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmProductItem view, int column) {
                // Column 0 shows the product, followed by ", feature" only when a feature is set;
                // column 1 shows the rounded quantity, a space, then the unit. A missing product,
                // feature or unit is shown as the unavailable text.
                switch (column) {
                    case 0: {
                        if (view.getFeature() == null)
                            return StringHelper.toString(view.getProduct(), R.string.unavailable);
                        return String.format(Locale.getDefault(), "%s, %s", StringHelper.toString(view.getProduct(), R.string.unavailable), StringHelper.toString(view.getFeature(), R.string.unavailable));
                    }
                    case 1: {
                        return String.format(Locale.getDefault(), "%s %s",
                                NumberHelper.roundFormat(view.getQuantity()),
                                StringHelper.toString(view.getUnit(), R.string.unavailable));
                    }
                    default:
                        return getString(R.string.unavailable);
                }
            }
        });
        // Opens the row editor dialog with the clicked position, which it treats as an index into
        // the document's list; this holds only because select returns that list unsorted.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductItem>() {
            @Override
            public void onClick(OrmProductItem view, View item, int position) {
                MovementOfProductsProductItemFragment fragment = MovementOfProductsProductItemFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        // sort hands the items back unchanged and the statement is disabled straight after, so
        // here it only supplies the two column names.
        adapter.setSortingStatement(new OrmSortStatement<List<OrmProductItem>>() {

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return getString(R.string.field_product);
                    case 1:
                        return getString(R.string.field_quantity);
                    default:
                        return getString(R.string.unavailable);
                }
            }

            @Override
            public List<OrmProductItem> sort(List<OrmProductItem> items) throws Exception {
                return items;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        // Two result cells line up with the two columns; only index 1, under the quantity column,
        // gets a value, and index 0 stays an empty string.
        adapter.setResultStatement(new OrmListResultStatement<OrmProductItem>() {

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public String getResult(int index) throws Exception {
                if (index == 1) {
                    OrmDecimal result = OrmDecimal.ZERO;
                    // Adds raw quantities without converting units, so rows of 2, 1.5 and 3 give
                    // 6.5 even when their units differ.
                    for (OrmProductItem item : getMovementOfProducts().getProductItemList()) {
                        result = result.add(item.getQuantity());
                    }
                    return NumberHelper.standartFormat(result);
                }
                return "";
            }
        });
        setAdapter(adapter);
        // Shown while the list is empty: a 100dp package icon, a title built from the product
        // plural, and a description.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
            }

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_movement_of_products_product_item_empty_description);
            }
        });

        // Actions
        if (canEdit) {
            // Removes the selected rows from the document's list; the list observer's onRemove
            // then detaches their field observers and notifies the adapter.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmProductItem> targetList = getSelectedItems();
                getMovementOfProducts().getProductItemList().removeAll(targetList);
            }));
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // The row is added to the document with a fresh random id before the dialog
                    // opens, because the dialog is given the row's index as found by indexOf.
                    OrmProductItem newItem = new OrmProductItem();
                    newItem.setId(UUID.randomUUID());
                    getMovementOfProducts().getProductItemList().add(newItem);
                    MovementOfProductsProductItemFragment fragment = MovementOfProductsProductItemFragment.newInstance(getMovementOfProducts().getProductItemList().indexOf(newItem));
                    showDialog(fragment);
                }
            });
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_selection);
                }

                @Override
                public void onActionClicked() {
                    clearFocus();
                    Bundle bundle = new Bundle();
                    // Converts the current rows into the selection screen's item format, so
                    // selection starts from what the document already holds. The organization and
                    // sending warehouse set its scope, price and discount editing are turned off,
                    // and stock display and warehouse editing are turned on.
                    BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromMovementOfProductsProductItemList(getMovementOfProducts().getProductItemList()));
                    BundleHelper.put(getActivity(), bundle, "organization", getMovementOfProducts().getOrganization());
                    BundleHelper.put(getActivity(), bundle, "priceType", null);
                    BundleHelper.put(getActivity(), bundle, "warehouse", getMovementOfProducts().getWarehouseSender());
                    BundleHelper.put(getActivity(), bundle, "currency", null);
                    BundleHelper.put(getActivity(), bundle, "isProductPriceEnabled", false);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", false);
                    BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", true);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", false);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", false);
                    BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", false);

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(bundle);
                    // The chosen rows come back through onFragmentResult under
                    // FRAGMENT_REQUEST_PRODUCT_SELECTION.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately and placed inside the table layout's
        // content_container; its enabled state follows isEnabled() when the view is created.
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View fragment = inflater.inflate(R.layout.fragment_card_grid, container, false);
        fragment.setEnabled(isEnabled());
        ViewGroup contentContainer = view.findViewById(R.id.content_container);
        contentContainer.addView(fragment);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so barcode events reach this fragment only while
        // it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // Attaches the field observer to the items of the list and the list observer to the list
        // itself, so both item edits and list membership changes reach the adapter.
        registerObserver((List) getMovementOfProducts().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getMovementOfProducts().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Redraws the row of an item whose property changed, locating it by indexOf in the document's
     * list.
     */
    private OrmKeyValueObserver<OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmProductItem, Object>() {
        @Override
        public void onChange(OrmProductItem item, String property, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getMovementOfProducts().getProductItemList().indexOf(item));
        }
    };

    /**
     * Keeps field observers in step with list membership: each inserted item gets one, each
     * removed item loses it, and every change carries the index the adapter is notified with.
     */
    private ObservableList.ListObserver<OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmProductItem>() {
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmProductItem>> changes) {
            for (ObservableList.Change<OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemInserted(change.index);
            }
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmProductItem>> changes) {
            for (ObservableList.Change<OrmProductItem> change : changes) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmProductItem>> changes) {
            for (ObservableList.Change<OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
        }
    };

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Ignores scans while a dialog such as the row editor is visible, so a scan cannot
            // change rows underneath it.
            OrmDialogFragment dialogFragment = getDialogFragment();
            if (dialogFragment != null && dialogFragment.isVisible())
                return;
            // A posted document accepts scans only when the global setting allows changes to
            // verified objects; otherwise a snackbar says editing is prohibited.
            if (getMovementOfProducts().isPosted() && !StaticHelper.AllowChangeVerifiedObjects.get()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }
            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty())
                return;
            // A barcode that fails to parse and one that parses without a product both end in the
            // same not-found snackbar naming the barcode.
            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
            if (barcodeParseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }
            BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
            if (productParseResult == null || productParseResult.getProduct() == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }
            OrmProduct product = productParseResult.getProduct();
            OrmProductFeature feature = productParseResult.getFeature();
            OrmProductUnit unit = productParseResult.getUnit();
            // Falls back to the product's own unit, so the lookup and any new row have a unit even
            // when the barcode does not carry one.
            if (product != null && unit == null)
                unit = product.getUnit();
            OrmProductSeries series = productParseResult.getSeries();
            OrmSerialNumber serialNumber = productParseResult.getSerialNumber();
            // Matches on product, feature, unit and serial number only; series is not passed, so
            // two scans that differ only in series land on the same row.
            OrmProductItem productItem = OrmProductItem.findProductItem(getMovementOfProducts().getProductItemList(), product, feature, unit, serialNumber);
            if (productItem == null) {
                productItem = new OrmProductItem();
                productItem.setId(UUID.randomUUID());
                productItem.setOwner(getMovementOfProducts());
                productItem.setProduct(product);
                productItem.setFeature(feature);
                productItem.setUnit(unit);
                productItem.setSeries(series);
                productItem.setSerialNumber(serialNumber);
                // A new row starts at the default quantity from preferences, while a matching row
                // goes up by exactly one, so a row at 2 becomes 3 whatever that default is.
                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                getMovementOfProducts().getProductItemList().add(productItem);
            } else {
                productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
            }
            // Scrolls to the affected row in both cases, whether it was just added or only had its
            // quantity raised.
            scrollTo(productItem);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // On RESULT_OK from the selection activity, the returned list replaces every row. clear
        // and addAll fire remove and insert changes, which the list observer passes on to the
        // adapter. A null list leaves the rows as they were.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case FRAGMENT_REQUEST_PRODUCT_SELECTION: {
                        List productItemList = (List) data.unsafeGet("object");
                        if (productItemList != null) {
                            getMovementOfProducts().getProductItemList().clear();
                            getMovementOfProducts().getProductItemList().addAll(ProductItemDao.toMovementOfProductsProductItemList(productItemList));
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                // For any other result code, an exception under "exception" is shown in an error
                // dialog only while the activity exists and is neither paused nor finishing;
                // otherwise it is just printed. A result without an exception does nothing.
                Throwable throwable = (Throwable) data.unsafeGet("exception");
                if (throwable != null) {
                    if (getOrmActivity() == null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                        throwable.printStackTrace();
                        break;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
                break;
            }
        }
    }
}
