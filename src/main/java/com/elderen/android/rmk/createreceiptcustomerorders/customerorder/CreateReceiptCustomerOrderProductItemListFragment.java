/*
 * Shows the product items of a customer order as a card grid and lets the user add, delete and
 * open items, or find one by scanning a barcode. The order and a collection of package barcode
 * records are read from parent values under the keys "object" and "packageBarcodeItemList", so
 * edits made here change state the parent shares with other screens. onCreate builds an adapter
 * whose select statement reads the order's live item list. onResume subscribes to the event bus
 * and to list and field changes, so the grid redraws as the list is edited. Scans of marked
 * products are tracked by marking code so that the same code cannot be accepted twice.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.customerorder;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters.CreateReceiptCustomerOrderProductItemListResultStatement;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters.CreateReceiptCustomerOrderProductItemListSortStatement;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.fragments.CreateReceiptCustomerOrderProductItemFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.viewfactories.CreateReceiptCustomerOrderProductItemViewFactory;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class CreateReceiptCustomerOrderProductItemListFragment extends OrmGridFragment<OrmCustomerOrder.OrmProductItem> {

    /**
     * Unchecked cast of the parent's "object" value; a parent storing another type there makes
     * this throw ClassCastException.
     */
    private CustomerOrderRepository.ResultPayloadOutput getOutput() {
        return (CustomerOrderRepository.ResultPayloadOutput) getParentValue("object");
    }

    /**
     * Returns null when the parent holds no output, but the adapter, actions, observers and scan
     * handler below call methods on the order directly, so they require it to be present.
     */
    private OrmCustomerOrder getCustomerOrder() {
        CustomerOrderRepository.ResultPayloadOutput output = getOutput();
        return output != null ? output.getCustomerOrder() : null;
    }

    /**
     * The scan handler both searches and appends to this shared collection, so scanned codes stay
     * recorded for as long as the parent keeps the collection.
     */
    private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList() {
        return (OrmCollection<PackageBarcodeItem>) getParentValue("packageBarcodeItemList");
    }

    /**
     * Writes under the same parent key that getPackageBarcodeItemList reads, so later reads here
     * and in other views sharing the parent see the replacement.
     */
    private void setPackageBarcodeItemList(OrmCollection<PackageBarcodeItem> value) {
        setParentValue("packageBarcodeItemList", value);
    }

    /**
     * Request code checked in onFragmentResult; an OK result carrying it replaces the order's
     * whole item list.
     */
    private final static int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    public CreateReceiptCustomerOrderProductItemListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Editing defaults to off, so if the DAO throws SQLException the delete and add actions
        // further down are never installed.
        boolean isCanEdit = false;
        try {
            CustomerOrderDao customerOrderStorage = (CustomerOrderDao) ProjectHelper.instance().getDao(OrmCustomerOrder.class);
            isCanEdit = customerOrderStorage.canEdit(getCustomerOrder());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        final boolean isEnabled = isCanEdit;

        final OrmCustomerOrder customerOrder = getCustomerOrder();
        OrmListRecyclerAdapter<OrmCustomerOrder.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmCustomerOrder.OrmProductItem.class);
        // The argument is ignored and the order's current list is returned, so each reload shows
        // the list as it is now rather than a snapshot.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCustomerOrder.OrmProductItem>>() {
            @Override
            public List<OrmCustomerOrder.OrmProductItem> select(List<OrmCustomerOrder.OrmProductItem> value) throws Exception {
                return getCustomerOrder().getProductItemList();
            }
        });
        adapter.setViewFactory(new CreateReceiptCustomerOrderProductItemViewFactory(this));
        adapter.setSortingStatement(new CreateReceiptCustomerOrderProductItemListSortStatement());
        // The sorting statement is installed but disabled, so cards keep the list order; positions
        // passed to the item dialog and to notifyItemChanged are therefore read as list indices.
        adapter.getSortingStatement().setEnabled(false);
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCustomerOrder.OrmProductItem>() {
            @Override
            public void onClick(OrmCustomerOrder.OrmProductItem ormObject, View view, int position) {
                // The dialog is given the adapter position, not the item, and uses it as an index
                // into the order's product item list.
                CreateReceiptCustomerOrderProductItemFragment fragment = CreateReceiptCustomerOrderProductItemFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        adapter.setResultStatement(new CreateReceiptCustomerOrderProductItemListResultStatement(this));
        setAdapter(adapter);
        // Empty-state content, shown in place of the grid when the order has no product items.
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return CreateReceiptCustomerOrderProductItemListFragment.this.getString(R.string.format_empty_title, CreateReceiptCustomerOrderProductItemListFragment.this.getString(R.string.document_customer_order_product_item_plural));
            }

            @Override
            public String getSubtitle() {
                return CreateReceiptCustomerOrderProductItemListFragment.this.getString(R.string.msg_customer_order_product_items_empty_description);
            }
        });

        // Delete and add exist only when the DAO reported that the order can be edited.
        if (isEnabled) {
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmCustomerOrder.OrmProductItem> selectedItemList = getSelectedItems();
                // Removing from the observable list fires productItemListObserver.onRemove once
                // onResume has registered it; that unregisters the field observers and reloads the
                // grid.
                getCustomerOrder().getProductItemList().removeAll(selectedItemList);
            }));
            addAction(new OrmAction() {

                @Override
                public String getTitle() {
                    return CreateReceiptCustomerOrderProductItemListFragment.this.getString(R.string.action_add);
                }

                @Override
                public void onActionClicked() {
                    // A blank item with a fresh random id is appended before the dialog opens, so
                    // the dialog edits an item already in the list; indexOf recovers the index
                    // that newInstance needs.
                    OrmCustomerOrder.OrmProductItem productItem = new OrmCustomerOrder.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    getCustomerOrder().getProductItemList().add(productItem);
                    int index = getCustomerOrder().getProductItemList().indexOf(productItem);
                    CreateReceiptCustomerOrderProductItemFragment fragment = CreateReceiptCustomerOrderProductItemFragment.newInstance(index);
                    showDialog(fragment);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        // The card grid is nested inside the content_container of the table layout, and the table
        // layout is returned as the root view.
        View fragmentView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        fragmentView.setEnabled(this.isEnabled());

        ViewGroup container1 = view.findViewById(R.id.content_container);
        container1.addView(fragmentView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so scans are handled only while the fragment is
        // resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // The casts choose between registerObserver overloads: one attaches the field observer
        // through the list of items, the other attaches the list observer to the list itself.
        registerObserver((List) getCustomerOrder().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getCustomerOrder().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived onDataReceived) {
        // Hardware scanner data is wrapped in the camera scan event, so both barcode sources go
        // through the same handler below.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(onDataReceived.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned message) {
        try {
            OrmDialogFragment dialogFragment = getDialogFragment();
            // Scans are dropped while an item dialog is visible.
            if (dialogFragment != null && dialogFragment.isVisible()) return;

            ProductBarcodeDao barcodeStorage = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);

            final String barcode = message.getBarcode();
            if (barcode == null || barcode.isEmpty()) return;

            // A null parse result and a parse without a product both end in the same not-found
            // snackbar.
            BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(barcode);
            if (result == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }

            BarcodeHelper.ProductParseResult productBarcodeParseResult = result.getProductBarcodeParseResult();
            if (productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }

            OrmProduct product = productBarcodeParseResult.getProduct();
            OrmProductFeature feature = productBarcodeParseResult.getFeature();
            OrmProductUnit unit = productBarcodeParseResult.getUnit();
            // When the barcode carries no unit, the product's own unit is used, so the lookup can
            // still match items stored with that unit.
            if (product != null && unit == null) {
                unit = product.getUnit();
            }
            OrmProductSeries series = productBarcodeParseResult.getSeries();
            OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();

            MarkingCode markingCode = productBarcodeParseResult.getMarkingCode();

            OrmCustomerOrder.OrmProductItem found = null;

            // Marked products must come with a marking code and are tracked per code; other
            // products are matched by their attributes alone.
            if (product.isMarking()) {
                if (markingCode == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_required, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // An existing record for this code that is already checked means a repeat scan,
                // which is rejected; an unchecked record points to its item and is checked now.
                PackageBarcodeItem packageBarcodeItem = PackageBarcodeItem.findPackageBarcodeItem(getPackageBarcodeItemList(), markingCode);
                if (packageBarcodeItem != null) {
                    if (packageBarcodeItem.isChecked()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    found = OrmCustomerOrder.OrmProductItem.findProductItem(getCustomerOrder().getProductItemList(), packageBarcodeItem);
                    packageBarcodeItem.setChecked(true);
                } else {
                    // An unknown marking code is matched against items by product, feature, unit,
                    // series and serial number; no match ends the scan with an error dialog.
                    OrmCollection<OrmCustomerOrder.OrmProductItem> productItemList = OrmCustomerOrder.OrmProductItem.findProductItemList(getCustomerOrder().getProductItemList(), product, feature, unit, series, serialNumber);
                    if (productItemList.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }

                    // Prefer an item whose marking codes are not all scanned yet
                    OrmCollection<OrmCustomerOrder.OrmProductItem> whereProductItemList = new OrmCollection<>(
                            Collections2.filter(productItemList, productItem -> !PackageBarcodeItem.isAllPackageBarcodeItemListed(getPackageBarcodeItemList(), productItem))
                    );
                    // Example: matches A and B, where A already has all its codes listed; the
                    // filter leaves only B, so B is chosen. If both are full, A, the first match,
                    // still receives the code.
                    if (!whereProductItemList.isEmpty()) {
                        found = whereProductItemList.get(0);
                    } else {
                        found = productItemList.get(0);
                    }

                    // The new record is bound to the chosen item through its id as binding key and
                    // copies the item's attributes plus the GTIN and serial from the marking code.
                    // It is checked at once, so scanning the same code again hits the repeat-scan
                    // branch above.
                    packageBarcodeItem = new PackageBarcodeItem();
                    packageBarcodeItem.setId(UUID.randomUUID());
                    packageBarcodeItem.setBindingKey(found.getId());
                    packageBarcodeItem.setProduct(found.getProduct());
                    packageBarcodeItem.setFeature(found.getFeature());
                    packageBarcodeItem.setUnit(found.getUnit());
                    packageBarcodeItem.setSeries(found.getSeries());
                    packageBarcodeItem.setBarcode(barcode);
                    packageBarcodeItem.setGtin(markingCode.getGtin());
                    packageBarcodeItem.setSerial(markingCode.getSerial());
                    packageBarcodeItem.setChecked(true);

                    getPackageBarcodeItemList().add(packageBarcodeItem);
                }
            } else {
                // Non-marked products take the first matching item and create no package record.
                OrmCollection<OrmCustomerOrder.OrmProductItem> lookup = OrmCustomerOrder.OrmProductItem.findProductItemList(getCustomerOrder().getProductItemList(), product, feature, unit, series, serialNumber);
                if (lookup.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    return;
                }

                found = lookup.get(0);
            }

            // Reached with null only on the existing-record path, when findProductItem finds no
            // item for that record; by then the record has already been marked checked.
            if (found == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_msg_product_not_found, StringHelper.toString(product)));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
                return;
            }

            this.scrollTo(found, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the changed item back to its list position with indexOf and refreshes only that card;
     * indexOf gives -1 for an item no longer in the list.
     */
    private OrmKeyValueObserver<OrmCustomerOrder.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCustomerOrder.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmCustomerOrder.OrmProductItem owner, String key, Object oldValue, Object newValue) {
            int index = getCustomerOrder().getProductItemList().indexOf(owner);
            getAdapter().notifyItemChanged(index);
        }
    };

    /**
     * Keeps the grid and the per-item field observers in step with inserts, removals and
     * replacements in the order's item list.
     */
    private ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem>() {

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                // New items get the field observer so that later edits to their fields redraw
                // their card; the whole grid then reloads.
                registerObserver(change.value, productItemFieldObserver);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                // Removed items stop being observed, each removal is announced at its former
                // index, and a full reload follows.
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                // Changes only redraw the affected positions; no reload is started.
                getAdapter().notifyItemChanged(change.index);
            }
        }

    };

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> args) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION:
                    //@formatter:off
                    List productItemList = (List) args.unsafeGet("object");
                    // The selection result replaces the list outright: clear and then addAll, with
                    // raw items converted by the DAO. With the list observer registered, this
                    // fires onRemove and then onInsert.
                    if (productItemList != null) {
                        getCustomerOrder().getProductItemList().clear();
                        getCustomerOrder().getProductItemList().addAll(ProductItemDao.toCustomerOrderProductItemList(productItemList));
                    }
                    break;
                    //@formatter:on
            }
        } else {
            // Any result that is not OK comes here, and an error dialog appears only when an
            // "exception" value was passed back.
            Throwable ex = (Throwable)args.unsafeGet("exception");
            if (ex != null) {
                OrmActivity ormActivity = getOrmActivity();
                // Without an attached activity no dialog can be built, so the error is only
                // logged.
                if (ormActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(ex));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }

}
