/*
 * Shows a paged, searchable list of customer orders for creating receipts, and opens the chosen
 * order in CreateReceiptCustomerOrderActivity when a row is tapped or its barcode is scanned. Each
 * list load passes a payload through the adapter's select, search and pagination statements, which
 * fill in the period window, the "only without receipt" flag, newest-first ordering, related
 * records to include, the search text and skip/limit. The filter values live in static preferences
 * that the nested FilterDialog writes and that observers registered in onResume watch, so any
 * change reloads the list. Scanner events arrive on the platform event bus only between onResume
 * and onPause; a scanned code is turned into an order id, fetched off the main thread, narrowed to
 * one order and opened. The opened activity's result triggers a redraw of the matching row.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.customerorderlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderController;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.network.commands.FetchCustomerOrderListCommand;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters.CreateReceiptCustomerOrderRecyclerAdapter;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.viewfactories.CreateReceiptCustomerOrderViewFactory;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class CreateReceiptCustomerOrderListFragment extends OrmGridFragment<CustomerOrderRepository.ResultPayloadOutput> {

    /**
     * Request code for opening an order; the tap handler and the barcode path both use it, and
     * onFragmentResult checks it before reading the returned order.
     */
    private static final int ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER = 1;

    /**
     * Selected period for the list, stored under a string key and defaulting to Today; static, so
     * every instance of the list and the FilterDialog share the same value.
     */
    private static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "CreateReceiptCustomerOrderListFragment:filter:period", OrmPeriod.Today);
    /**
     * Custom start of the window; the select statement reads it only when the period is Period,
     * and it may stay null.
     */
    private static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("CreateReceiptCustomerOrderListFragment:filter:periodFrom", null);
    /**
     * Custom end of the window; used the same way as FilterPeriodFrom and also null until the user
     * picks a date.
     */
    private static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("CreateReceiptCustomerOrderListFragment:filter:periodTo", null);
    /**
     * When true, the payload asks for orders without a receipt; defaults to true.
     */
    private static final OrmPreference.OrmBooleanPreference FilterShowOnlyWithoutReceipt = new OrmPreference.OrmBooleanPreference("CreateReceiptCustomerOrderListFragment:filter:showOnlyWithoutReceipt", true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_create_receipt_customer_order_list));
        super.onCreate(savedInstanceState);

        // The adapter gets its view factory and all four statements here; the select, search and
        // pagination statements each edit the same payload in turn before a load.
        CreateReceiptCustomerOrderRecyclerAdapter adapter = new CreateReceiptCustomerOrderRecyclerAdapter(getActivity());
        adapter.setViewFactory(new CreateReceiptCustomerOrderViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<CustomerOrderRepository.ResultPayloadOutput>() {

            @Override
            public void onClick(CustomerOrderRepository.ResultPayloadOutput item, View view, int position) {
                Bundle bundle = new Bundle();
                // The whole row output goes into the bundle under "object", the same key the
                // barcode path uses, so the activity receives one shape either way.
                BundleHelper.put(null, bundle, "object", item);
                Intent intent = new Intent(getContext(), CreateReceiptCustomerOrderActivity.class);
                intent.putExtras(bundle);
                // The result comes back through onFragmentResult, which redraws the row for the
                // returned order.
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER);
            }
        });
        // Runs on each load and turns the stored period into concrete bounds. For Today at 14:30
        // the window is 00:00:00.000 to 23:59:59.999 of the current day; Yesterday shifts both by
        // one day. When the stored period is null the payload's bounds are left untouched, and a
        // period value not matched below sets both bounds to null.
        adapter.setSelectStatement(new OrmSelectStatement<CreateReceiptCustomerOrderRecyclerAdapter.Payload>() {
            @Override
            public CreateReceiptCustomerOrderRecyclerAdapter.Payload select(CreateReceiptCustomerOrderRecyclerAdapter.Payload payload) throws Exception {
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    DateTime fromPeriodAt = null;
                    DateTime toPeriodAt = null;
                    if (period.equals(OrmPeriod.Today)) {
                        fromPeriodAt = DateTime.now().withTimeAtStartOfDay();
                        toPeriodAt = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        fromPeriodAt = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        toPeriodAt = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda's dayOfWeek minimum is Monday, so the window starts at the
                        // beginning of Monday of the current week.
                        fromPeriodAt = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        toPeriodAt = DateTime.now().dayOfWeek().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Month)) {
                        // The window starts at 00:00 on day 1 of the current month.
                        fromPeriodAt = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        toPeriodAt = DateTime.now().dayOfMonth().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Period)) {
                        // Either custom bound can be null and is passed to the payload as is.
                        fromPeriodAt = FilterPeriodFrom.get();
                        toPeriodAt = FilterPeriodTo.get();
                    }

                    payload.setFromPeriodAt(fromPeriodAt);
                    payload.setToPeriodAt(toPeriodAt);
                }

                payload.setShowOnlyWithoutReceipt(FilterShowOnlyWithoutReceipt.get());

                // The filter is taken from the payload and changed in place, so ordering and
                // includes are added to whatever the payload already carries.
                LBFilter filter = payload.getFilter();

                List<LBFilterOrder> lbFilterOrders = new ArrayList<>();
                // Newest orders first, by creation time.
                lbFilterOrders.add(new LBFilterOrder("createdAt", LBFilterOrder.Order.DESC));
                filter.setOrder(lbFilterOrders);

                // Related records to load with each order. productItems and prepayItems get nested
                // filters with their own includes. fetchCustomerOrderListByIdList builds the same
                // list, so an order opened from a scan carries the same related data as one opened
                // from the list.
                List<LBFilterInclude> lbFilterIncludes = new ArrayList<>();
                lbFilterIncludes.add(new LBFilterInclude("organization"));
                lbFilterIncludes.add(new LBFilterInclude("partner"));
                lbFilterIncludes.add(new LBFilterInclude("contract"));
                lbFilterIncludes.add(new LBFilterInclude("currency"));
                lbFilterIncludes.add(new LBFilterInclude("priceType"));
                lbFilterIncludes.add(new LBFilterInclude("warehouse"));
                lbFilterIncludes.add(new LBFilterInclude("paymentOption"));
                lbFilterIncludes.add(new LBFilterInclude("loyaltyCard"));
                lbFilterIncludes.add(new LBFilterInclude("coupon"));

                LBFilter productItemsFilter = new LBFilter();
                List<LBFilterInclude> productItemsInclude = new ArrayList<>();
                productItemsInclude.add(new LBFilterInclude("product"));
                productItemsInclude.add(new LBFilterInclude("feature"));
                productItemsInclude.add(new LBFilterInclude("unit"));
                productItemsInclude.add(new LBFilterInclude("series"));
                productItemsInclude.add(new LBFilterInclude("serialNumber"));
                productItemsInclude.add(new LBFilterInclude("priceType"));
                productItemsInclude.add(new LBFilterInclude("warehouse"));
                productItemsFilter.setInclude(productItemsInclude);

                LBFilter prepayItemsFilter = new LBFilter();
                List<LBFilterInclude> prepayItemsInclude = new ArrayList<>();
                prepayItemsInclude.add(new LBFilterInclude("paymentObject"));
                prepayItemsInclude.add(new LBFilterInclude("serialNumber"));
                prepayItemsInclude.add(new LBFilterInclude("currency"));
                prepayItemsFilter.setInclude(prepayItemsInclude);

                lbFilterIncludes.add(new LBFilterInclude("productItems", productItemsFilter));
                lbFilterIncludes.add(new LBFilterInclude("prepayItems", prepayItemsFilter));

                filter.setInclude(lbFilterIncludes);

                return payload;
            }
        });
        adapter.setSearchingStatement(new OrmSearchStatement<CreateReceiptCustomerOrderRecyclerAdapter.Payload>() {
            @Override
            public CreateReceiptCustomerOrderRecyclerAdapter.Payload search(CreateReceiptCustomerOrderRecyclerAdapter.Payload payload) throws Exception {
                // conditions holds the current search input from the base grid; empty or missing
                // text sets the search to null so no text filter is sent.
                if (conditions != null && conditions.text() != null
                        && !conditions.text().isEmpty()) {
                    payload.setSearch(conditions.text());
                } else {
                    payload.setSearch(null);
                }

                return payload;
            }
        });
        adapter.setRefreshStatement(new OrmRefreshStatement());
        // Pages hold 16 orders; paginate copies the statement's current skip and limit into the
        // shared filter.
        adapter.setPaginationStatement(new OrmPaginationStatement<CreateReceiptCustomerOrderRecyclerAdapter.Payload>(16L) {
            @Override
            public CreateReceiptCustomerOrderRecyclerAdapter.Payload paginate(CreateReceiptCustomerOrderRecyclerAdapter.Payload payload) throws Exception {
                LBFilter filter = payload.getFilter();
                filter.setSkip(getSkip());
                filter.setLimit(getLimit());

                return payload;
            }
        });
        setAdapter(adapter);
        // Shown when a load returns no orders: a 100 dp cart icon, a title formatted with this
        // fragment's title, and a fixed description.
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_cart)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return CreateReceiptCustomerOrderListFragment.this.getString(R.string.format_empty_title,
                        CreateReceiptCustomerOrderListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_customer_order_empty_description);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base grid view is placed inside the content_container of fragment_list rather than
        // returned directly.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(super.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the filter action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.create_receipt_customer_order_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.menu_action_filter) {
            // The dialog writes straight into the filter preferences, and the observers from
            // onResume reload the list, so nothing is read back here.
            showDialog(FilterDialog.newInstance());
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER) {
            // The activity hands the order back under "object"; a missing entry or a destroyed
            // adapter skips the update.
            OrmCustomerOrder customerOrder = (OrmCustomerOrder) data.unsafeGet("object");
            if (customerOrder != null && getAdapter() != null) {
                CreateReceiptCustomerOrderRecyclerAdapter adapter = (CreateReceiptCustomerOrderRecyclerAdapter) getAdapter();
                // The adapter finds the row for this order, and only that row is redrawn, cast to
                // int for notifyItemChanged.
                long position = adapter.getItemPosition(customerOrder);
                adapter.notifyItemChanged((int) position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanner events are handled only while the fragment is resumed; onPause unregisters so
        // scans made behind other screens don't open orders.
        ElderenPlatform.instance().getEventBus().register(this);

        // Each of the four filter preferences gets an observer; any change, from the dialog or
        // elsewhere, reloads the whole list with the new values.
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> getAdapter()
                .reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter()
                .reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter()
                .reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterShowOnlyWithoutReceipt, (OrmValueObserver<Boolean>) (oldValue, newValue) -> getAdapter()
                .reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestId, Intent originIntent, int resultCode, Bundle bundle) {
        // Only a result code of 0 is acted on; the list reloads when the finished sync command was
        // a GetCommand or a FetchCustomerOrderListCommand, so synced changes show up.
        if (resultCode == 0) {

            //  Синхронизация изменений
            if (SyncService.instance().check(originIntent, GetCommand.class)
                    || SyncService.instance().check(originIntent, FetchCustomerOrderListCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    /**
     * Looks up orders by id for the barcode path. A null or empty id list returns an empty list at
     * once without a request. Otherwise the lookup runs on the io scheduler and delivers on the
     * main thread. Orders come back with their dirty flags cleared, and any exception, including
     * one from reflection, reaches the subscriber as an error.
     */
    public Single<List<CustomerOrderRepository.ResultPayloadOutput>> fetchCustomerOrderListByIdList(List<UUID> ids) {
        if (ids != null && !ids.isEmpty()) {
            return Single.<List<CustomerOrderRepository.ResultPayloadOutput>>create(emitter -> {
                try {
                    OrmDialogFragment dialogFragment = getDialogFragment();
                    // When the progress dialog shown by the scan handler is up, its message
                    // changes to "searching"; post moves that change off the io thread onto the
                    // main one.
                    if (dialogFragment instanceof ProgressDialogFragment) {
                        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) dialogFragment;

                        post(() -> progressDialogFragment.setDialogMessage(getString(R.string.msg_search_for_a_customer_order)));
                    }

                    LBFilter filter = new LBFilter();

                    LBFilterWhere where = new LBFilterWhere();

                    // The inq operator holds all requested ids and is placed under "id", so the
                    // where clause matches any order whose id is in the list.
                    LBOperatorInq operator = new LBOperatorInq();
                    operator.addAll(ids);

                    LBFilterWhere andOnly = new LBFilterWhere();
                    andOnly.put(operator);

                    where.put("id", andOnly);

                    filter.setWhere(where);

                    List<LBFilterOrder> lbFilterOrders = new ArrayList<>();
                    lbFilterOrders.add(new LBFilterOrder("createdAt", LBFilterOrder.Order.DESC));
                    filter.setOrder(lbFilterOrders);

                    List<LBFilterInclude> lbFilterIncludes = new ArrayList<>();
                    lbFilterIncludes.add(new LBFilterInclude("organization"));
                    lbFilterIncludes.add(new LBFilterInclude("partner"));
                    lbFilterIncludes.add(new LBFilterInclude("contract"));
                    lbFilterIncludes.add(new LBFilterInclude("currency"));
                    lbFilterIncludes.add(new LBFilterInclude("priceType"));
                    lbFilterIncludes.add(new LBFilterInclude("warehouse"));
                    lbFilterIncludes.add(new LBFilterInclude("paymentOption"));
                    lbFilterIncludes.add(new LBFilterInclude("loyaltyCard"));
                    lbFilterIncludes.add(new LBFilterInclude("coupon"));

                    LBFilter productItemsFilter = new LBFilter();
                    List<LBFilterInclude> productItemsInclude = new ArrayList<>();
                    productItemsInclude.add(new LBFilterInclude("product"));
                    productItemsInclude.add(new LBFilterInclude("feature"));
                    productItemsInclude.add(new LBFilterInclude("unit"));
                    productItemsInclude.add(new LBFilterInclude("series"));
                    productItemsInclude.add(new LBFilterInclude("serialNumber"));
                    productItemsInclude.add(new LBFilterInclude("priceType"));
                    productItemsInclude.add(new LBFilterInclude("warehouse"));
                    productItemsFilter.setInclude(productItemsInclude);

                    LBFilter prepayItemsFilter = new LBFilter();
                    List<LBFilterInclude> prepayItemsInclude = new ArrayList<>();
                    prepayItemsInclude.add(new LBFilterInclude("paymentObject"));
                    prepayItemsInclude.add(new LBFilterInclude("serialNumber"));
                    prepayItemsInclude.add(new LBFilterInclude("currency"));
                    prepayItemsFilter.setInclude(prepayItemsInclude);

                    lbFilterIncludes.add(new LBFilterInclude("productItems", productItemsFilter));
                    lbFilterIncludes.add(new LBFilterInclude("prepayItems", prepayItemsFilter));

                    filter.setInclude(lbFilterIncludes);

                    // The controller is cast to CustomerOrderController to reach
                    // fetchReceiptCustomerOrderList; a null payload or null output yields an empty
                    // list, which the scan handler reports as not found.
                    CustomerOrderRepository.ResultPayload payload = ((CustomerOrderController)getClientHelper().getController(OrmCustomerOrder.class)).fetchReceiptCustomerOrderList(filter, null, null, false, null);
                    if (payload != null && payload.getOutput() != null) {
                        for (CustomerOrderRepository.ResultPayloadOutput output : payload.getOutput()) {
                            OrmCustomerOrder customerOrder = output.getCustomerOrder();
                            // Clears the order's change tracking so the freshly fetched order
                            // starts with no pending edits.
                            customerOrder.resetDirty();
                            Class<?> customerOrderClass = customerOrder.getClass();
                            // Walks only the fields declared on the concrete order class; each one
                            // marked DatabaseRelation and typed OrmCollection is read through its
                            // getter, found by ORMLite, and every item in it has its change
                            // tracking cleared too.
                            for (Field field : customerOrderClass.getDeclaredFields()) {
                                if (field.isAnnotationPresent(DatabaseRelation.class)) {
                                    if (field.getType().equals(OrmCollection.class)) {
                                        Method method = DatabaseFieldConfig.findGetMethod(field, OrmLiteConfigUtil.getDatabaseType(), true);
                                        if (method != null) {
                                            OrmCollection<OrmModel> itemCollection = (OrmCollection<OrmModel>) method.invoke(customerOrder);
                                            if (itemCollection != null && !itemCollection.isEmpty()) {
                                                for (OrmModel item : itemCollection) {
                                                    item.resetDirty();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        emitter.onSuccess(payload.getOutput());
                    } else {
                        emitter.onSuccess(new ArrayList<>());
                    }
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            return Single.just(new ArrayList<>());
        }
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is rewrapped as a camera scan event, so both sources share one
        // handling path.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialogFragment = getDialogFragment();
            // Scans are ignored while a dialog shown by this fragment is visible, such as the
            // progress dialog of an earlier scan or the filter dialog, so lookups don't overlap.
            if (dialogFragment == null || !dialogFragment.isVisible()) {
                String barcode = event.getBarcode();
                if (barcode != null && !barcode.isEmpty()) {
                    // The barcode is converted to an order id; a null id means the code isn't an
                    // order code and a snackbar reports it as not found.
                    UUID id = BarcodeHelper.objectIdFromNumeralCode(barcode);
                    if (id != null) {
                        List<UUID> ids = new ArrayList<>(1);
                        ids.add(id);

                        // doOnSubscribe shows a progress dialog, which
                        // fetchCustomerOrderListByIdList then finds and relabels; doFinally
                        // dismisses it on success or error. The flatMap narrows the result to one
                        // order: none is an error, one is used directly, and several are offered
                        // in a selection dialog.
                        fetchCustomerOrderListByIdList(ids)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_please_wait_a_bit, R.string.msg_please_wait_a_bit)))
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .doFinally(this::dismissDialog)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(list -> Single.<CustomerOrderRepository.ResultPayloadOutput>create(emitter -> {
                                    if (list.isEmpty()) {
                                        emitter.onError(new Exception(getString(R.string.format_msg_customer_order_barcode_not_found, barcode)));
                                    } else if (list.size() == 1) {
                                        emitter.onSuccess(list.get(0));
                                    } else {
                                        // With more than one match the user picks one;
                                        // setCancelable(false) means the dialog can only close
                                        // through an item or the cancel button, and both finish
                                        // the emitter, so the Single never stays pending.
                                        OrmActivity activity = getOrmActivity();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                        builder.setTitle(R.string.msg_select_document);
                                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
                                        for (CustomerOrderRepository.ResultPayloadOutput item : list) {
                                            arrayAdapter.add(StringHelper.toString(item.getCustomerOrder()));
                                        }
                                        // Cancelling the choice ends the chain with an error,
                                        // shown like any other error in the alert below.
                                        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> emitter.onError(new Exception("Заказ покупателя не выбран")));
                                        builder.setAdapter(arrayAdapter, (dialog, which) -> {
                                            CustomerOrderRepository.ResultPayloadOutput item = list.get(which);
                                            if (item != null) {
                                                emitter.onSuccess(item);
                                            } else {
                                                emitter.onError(new Exception(getString(R.string.msg_customer_order_cant_be_printed)));
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();
                                    }
                                }))
                                .subscribe(new DisposableSingleObserver<CustomerOrderRepository.ResultPayloadOutput>() {
                                    @Override
                                    public void onError(Throwable ex) {
                                        // Errors are shown in an alert only while the fragment is
                                        // attached; with no activity the error is dropped.
                                        OrmActivity activity = (OrmActivity) getActivity();
                                        if (activity != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                            builder.setTitle(R.string.error);
                                            builder.setMessage(StaticHelper.localizeThrowable(ex));
                                            builder.setNeutralButton(R.string.action_ok, null);
                                            builder.show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(CustomerOrderRepository.ResultPayloadOutput output) {
                                        Bundle bundle = new Bundle();
                                        // Opens the found order exactly as a row tap does, with
                                        // the same key and request code.
                                        BundleHelper.put(null, bundle, "object", output);
                                        Intent intent = new Intent(getContext(), CreateReceiptCustomerOrderActivity.class);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER);
                                    }
                                });
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_customer_order_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception ex) {
            // Catches failures thrown while handling the scan itself, for example while decoding
            // the barcode, and shows a generic can't-read message; errors from the lookup go
            // through onError above instead.
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Edits the four static filter preferences. It keeps working copies in its own data holder
     * under string keys; the controls are bound to those keys, and each control callback writes
     * the new value into the matching preference, whose observer in the list fragment reloads the
     * list.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog dialog = new FilterDialog();

            return dialog;
        }

        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
            setValue("datePickerDialog", datePickerDialog);
        }

        private OrmPeriod getPeriod() {
            return (OrmPeriod) getValue("period");
        }

        private void setPeriod(OrmPeriod period) {
            setValue("period", period);
        }

        private DateTime getPeriodFrom() {
            return (DateTime) getValue("periodFrom");
        }

        private void setPeriodFrom(DateTime periodFrom) {
            setValue("periodFrom", periodFrom);
        }

        private DateTime getPeriodTo() {
            return (DateTime) getValue("periodTo");
        }

        private void setPeriodTo(DateTime period) {
            setValue("periodTo", period);
        }

        private boolean isShowOnlyWithoutReceipt() {
            // Unboxes the stored value, so it needs the value seeded in onViewCreated; a missing
            // entry would throw.
            return (Boolean) getValue("showOnlyWithoutReceipt");
        }

        private void setShowOnlyWithoutReceipt(boolean showOnlyWithoutReceipt) {
            setValue("showOnlyWithoutReceipt", showOnlyWithoutReceipt);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_create_receipt_customer_order_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Copies the current preferences into the data holder before any control is bound, so
            // each control opens showing the stored value.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setShowOnlyWithoutReceipt(FilterShowOnlyWithoutReceipt.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(view1 -> getDialog().dismiss());

            OrmSpinnerView<OrmPeriod> spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView<DateTime> etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView<DateTime> etPeriodTo = view.findViewById(R.id.et_period_to);
            OrmCheckBoxView checkBoxView = view.findViewById(R.id.cb_show_only_without_receipt);

            // The spinner always lists every OrmPeriod value; the select statement ignores the
            // list passed in and loads the enumeration itself.
            OrmListSpinnerAdapter<OrmPeriod> listSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            listSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    list = OrmEnumeration.enumListByType(OrmPeriod.class);

                    return list;
                }
            });
            listSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner is bound only after the adapter finishes loading; until then the date
            // fields' visibility comes from the checks below.
            listSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(listSpinnerAdapter);
                    spPeriod.register(new OrmMapObservable<OrmPeriod>(FilterDialog.this.getDataHolder(), "period")
                            , (oldValue, newValue) -> {
                                // Writing the preference reloads the list right away; the date
                                // fields are shown only for Period.
                                FilterPeriod.set(newValue);

                                if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                                    tilPeriodFrom.setVisibility(View.VISIBLE);
                                    tilPeriodTo.setVisibility(View.VISIBLE);
                                } else {
                                    tilPeriodFrom.setVisibility(View.GONE);
                                    tilPeriodTo.setVisibility(View.GONE);
                                }
                            }, null);
                }

                @Override
                public void onError(Throwable ex) {

                }
            });

            // Sets the start field's initial visibility from the stored period, since the spinner
            // callback runs only after the asynchronous reload.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // Displays periodFrom through OrmDateFormatter; a change in the bound value is written
            // back to the preference.
            etPeriodFrom.register(new OrmMapObservable<DateTime>(getDataHolder(), "periodFrom"),
                    (oldValue, newValue) -> {
                        FilterPeriodFrom.set(newValue);
                    }, new OrmDateFormatter());
            etPeriodFrom.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                datePickerDialog.startAtCalendarView();

                // The picker opens on the stored start date, or on now when none is stored.
                DateTime defaultDateTime = FilterPeriodFrom.get();
                if (defaultDateTime == null) {
                    defaultDateTime = DateTime.now();
                }

                // A stored date outside the picker's minimum and maximum is replaced by now, and
                // the stored start is cleared so the filter no longer uses it.
                if (defaultDateTime.isBefore(new DateTime(datePickerDialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(datePickerDialog.getMaximumDateTime()))) {
                    defaultDateTime = DateTime.now();
                    FilterPeriodFrom.set(null);
                }

                datePickerDialog.setDefaultDateTime(defaultDateTime.toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The start is normalized to the beginning of the chosen day: picking
                        // 15:20 gives 00:00:00.000, so the whole day is inside the window.
                        DateTime newDate = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(newDate);
                        // Also updates the data holder bound to the text field, so the field shows
                        // the new date.
                        setPeriodFrom(newDate);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The clear button removes the start bound from both the preference and
                        // the field.
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }
                });

                // The picker is kept in the data holder under "datePickerDialog" and shown as a
                // child fragment.
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            // Same initial visibility rule for the end field as for the start field.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            // Displays periodTo through OrmDateFormatter and writes changes back to the
            // preference.
            etPeriodTo.register(new OrmMapObservable<DateTime>(getDataHolder(), "periodTo"),
                    (oldValue, newValue) -> {
                        FilterPeriodTo.set(newValue);
                    }, new OrmDateFormatter());
            etPeriodTo.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                datePickerDialog.startAtCalendarView();
                // Unlike the start picker, the end picker is switched out of 24-hour mode.
                datePickerDialog.set24HoursMode(false);

                // Same defaulting and range check as the start picker, here for the end date.
                DateTime defaultDateTime = FilterPeriodTo.get();
                if (defaultDateTime == null) {
                    defaultDateTime = DateTime.now();
                }

                if (defaultDateTime.isBefore(new DateTime(datePickerDialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(datePickerDialog.getMaximumDateTime()))) {
                    defaultDateTime = DateTime.now();
                    FilterPeriodTo.set(null);
                }

                datePickerDialog.setDefaultDateTime(defaultDateTime.toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The end is moved to the last millisecond of the chosen day,
                        // 23:59:59.999, so orders created late that day are still included.
                        DateTime newDate = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterPeriodTo.set(newDate);
                        setPeriodTo(newDate);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The clear button removes the end bound from both the preference and the
                        // field.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                });

                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // The checkbox is bound to showOnlyWithoutReceipt, and each toggle writes the
            // preference, which reloads the list.
            checkBoxView.register(new OrmMapObservable(getDataHolder(), "showOnlyWithoutReceipt"), (oldValue, newValue) -> {
                FilterShowOnlyWithoutReceipt.set(newValue);
            });
        }
    }
}
