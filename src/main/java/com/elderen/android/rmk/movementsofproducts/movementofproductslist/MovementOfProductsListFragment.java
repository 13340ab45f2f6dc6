/*
 * Shows movement-of-products documents as a list, newest first, filtered by period, sync state and
 * a search on sequence number. From the list the user can create, open, copy, delete, post and
 * unpost documents. Filter values live in four static preferences shared by the fragment and its
 * nested FilterDialog. The dialog writes them as the user edits, and the observers registered in
 * onResume reload the adapter, which re-runs the select statement built in onCreate. Opening or
 * creating a document starts the detail activity with one request code, and its return triggers
 * another reload; the options menu opens the filter dialog or starts a sync of queued jobs.
 */
package com.elderen.android.rmk.movementsofproducts.movementofproductslist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.movementsofproducts.movementofproducts.MovementOfProductsActivity;
import com.elderen.android.rmk.movementsofproducts.shared.MovementOfProductsViewFactory;
import com.elderen.android.rmk.shared.adapters.DocumentActionAdapter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * List screen for OrmMovementOfProducts documents built on OrmGridFragment. The static preferences
 * below hold the filter state under keys prefixed with the class name. Their defaults are the
 * Today period, no custom bounds and an empty sync-state set, which the select statement reads as
 * no sync-state filter.
 */
public class MovementOfProductsListFragment extends OrmGridFragment<OrmMovementOfProducts>
{
    /**
     * Used both for opening an existing document and for creating a new one, so onFragmentResult
     * reloads the list after either screen returns.
     */
    private static final int ACTIVITY_REQUEST_OPEN_DETAIL = 1;

// Period
    static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod =
        new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class,
            "MovementOfProductsListFragment:filter:period", OrmPeriod.Today);

// Period from
    static final OrmPreference.OrmDateTimePreference FilterPeriodFrom =
        new OrmPreference.OrmDateTimePreference(
            "MovementOfProductsListFragment:filter:periodFrom", null);

// Period to
    static final OrmPreference.OrmDateTimePreference FilterPeriodTo =
        new OrmPreference.OrmDateTimePreference(
            "MovementOfProductsListFragment:filter:periodTo", null);

// Sync state
    static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState =
        new OrmPreference.OrmEnumSetPreference<>(OrmModel.SyncState.class,
            "MovementOfProductsListFragment:filter:syncState", new HashSet<>());

/**
 * ------------------  [ F r a g m e n t ] --------------------------------------------------------
 */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // ------------------------------------------------------------------------------------------
        setHasOptionsMenu(true);
        // ------------------------------------------------------------------------------------------
        setToolbarTitle(getString(R.string.menu_item_movement_of_products_list));
        // ------------------------------------------------------------------------------------------
        super.onCreate(savedInstanceState);
        // ------------------------------------------------------------------------------------------
        OrmQueryRecyclerAdapter<OrmMovementOfProducts> adapter =
            new OrmQueryRecyclerAdapter<>(getActivity(), OrmMovementOfProducts.class);
        // onCreate wires everything the list needs: the row view factory with a click observer,
        // the select and search statements, the action-mode handlers, the empty state and the add
        // action.
        adapter.setViewFactory(new MovementOfProductsViewFactory());
        adapter.getViewFactory().registerObserver(
            new RecyclerViewFactory.ViewFactoryObserver<OrmMovementOfProducts>()
            {
                @Override
                public void onClick(OrmMovementOfProducts item, View view, int position)
                {
// Open detail activity
                    Bundle bundle = new Bundle();
                    // The tapped document is packed under the key "object", the same key used when
                    // the add action hands a new document to the detail activity.
                    BundleHelper.put(null, bundle, "object", item);

                    Intent intent = new Intent(getContext(), MovementOfProductsActivity.class);
                    intent.putExtras(bundle);
                    // Started for a result so that edits made in the detail screen appear once it
                    // returns, through the reload in onFragmentResult.
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                }
            }
        );
        // Builds the base query on every adapter reload: newest created_at first, then an optional
        // date range, an optional sync-state set and always deleted = false, joined with AND.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmMovementOfProducts, UUID>>()
        {
            @Override
            public QueryBuilder<OrmMovementOfProducts, UUID> select(QueryBuilder<OrmMovementOfProducts, UUID> qb)
                throws Exception
            {
                // false makes the order descending, so the most recently created document is at
                // the top.
                qb.orderBy("created_at", false);

                Where<OrmMovementOfProducts, UUID> clause = qb.where();
                // Period
                DateTime dtpPeriodFrom = null;
                DateTime dtpPeriodTo = null;

                // A null period skips all date conditions. Each preset is computed from the clock
                // at reload time; for example, Today reloaded at 10:15 gives that day from
                // 00:00:00.000 through 23:59:59.999.
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    if (period.equals(OrmPeriod.Today)) {
                        dtpPeriodFrom = DateTime.now().withTimeAtStartOfDay();
                        dtpPeriodTo = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        dtpPeriodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        dtpPeriodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda weeks follow ISO, so the minimum day of week is Monday; the range
                        // starts Monday at midnight and ends on the last day of the current week.
                        dtpPeriodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        dtpPeriodTo = DateTime.now().dayOfWeek().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Month)) {
                        // Runs from the first of the current month at midnight to the month's last
                        // day, so in a 30-day month this covers day 1 to day 30.
                        dtpPeriodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        dtpPeriodTo = DateTime.now().dayOfMonth().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Period)) {
                        // The custom range comes from the bounds picked in FilterDialog, and
                        // either bound may be null.
                        dtpPeriodFrom = FilterPeriodFrom.get();
                        dtpPeriodTo = FilterPeriodTo.get();
                    }

                    // With both bounds a between condition is used. With one bound the range is
                    // open, so a lone from-date of the 5th gives created_at >= the 5th at
                    // midnight. With neither bound, no date condition is added.
                    if (dtpPeriodFrom != null && dtpPeriodTo != null) {
                        clause.between("created_at", dtpPeriodFrom, dtpPeriodTo);
                    } else {
                        if (dtpPeriodFrom != null)
                            clause.ge("created_at", dtpPeriodFrom);

                        if (dtpPeriodTo != null)
                            clause.le("created_at", dtpPeriodTo);
                    }
                }

                // Sync state
                Set<OrmModel.SyncState> syncStates = FilterSyncState.get();
                if (syncStates != null && !syncStates.isEmpty()) {
                    // and() is pushed only when a condition is already on the ORMLite clause
                    // stack, so it always joins a previous condition to the next one.
                    if (clause.getClauseStackLevel() > 0) clause.and();
                    // Only the chosen states pass; for example, the set {LOCAL} keeps only
                    // documents whose sync_state is LOCAL.
                    clause.in("sync_state", syncStates);
                }

                if (clause.getClauseStackLevel() > 0) clause.and();
                // Rows flagged as deleted are excluded on every reload, whatever the other filters
                // are.
                clause.eq("deleted", false);

                if (clause.getClauseStackLevel() == 0) qb.setWhere(null);

                return qb; // End of query builder
            }
        });
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmMovementOfProducts>()
        {
            @Override
            public QueryBuilder<OrmMovementOfProducts, UUID> search(QueryBuilder<OrmMovementOfProducts, UUID> qb)
                throws Exception
            {
                // The search applies only to non-empty text. Spaces become wildcards, so "12 7"
                // turns into "%12%7%" and matches sequence numbers containing 12 followed later by
                // 7. SelectArg binds the pattern as a query parameter rather than placing it in
                // the SQL text.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    qb.where().like(
                        "sequence_number",
                        new SelectArg(
                            '%' +conditions.text().replace(" ", "%")+ '%'
                        )
                    );
                }
                return qb;
            }
        });
        // Action-mode handlers for the selected rows; each one reads getSelectedItems() at the
        // moment its action is chosen.
        setActionModeAdapter(new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener()
        {
            @Override
            public void delete()
            {
                try {
                    // Only documents still in LOCAL sync state are collected for deletion; other
                    // selected items are left as they are without any message.
                    List<OrmMovementOfProducts> local = new ArrayList<>();
                    List<OrmMovementOfProducts> items = getSelectedItems();
                    for (OrmMovementOfProducts item : items)
                        if (item.getSyncState().equals(OrmModel.SyncState.LOCAL))
                            local.add(item);

                    MovementOfProductsDao dao = (MovementOfProductsDao) getDao();
                    dao.delete(local);

                    // The reload makes deleted rows disappear. A SQLException is only logged, and
                    // the list keeps its previous content.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void copy()
            {
                try {
                    MovementOfProductsDao dao = (MovementOfProductsDao) getDao();

                    OrmMovementOfProducts newItem;
                    List<OrmMovementOfProducts> items = getSelectedItems();
                    for (OrmMovementOfProducts item : items) {
                        // Each selected document is duplicated by the DAO, and the copy is written
                        // in WRITE post mode. A failure stops the loop, keeps the copies already
                        // made and shows the error text in a snackbar.
                        newItem = (OrmMovementOfProducts) dao.copy(item);
                        dao.makePosted(newItem, DocumentDao.PostMode.WRITE);
                    }

                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), BaseTransientBottomBar.LENGTH_LONG).show();
                }
            }

            @Override
            public void makePosted()
            {
                try {
                    MovementOfProductsDao dao =
                        (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);

                    // Every item is checked with canEdit before it is posted. The first item that
                    // fails throws, so earlier items stay posted and scheduled while later ones
                    // are not touched.
                    List<OrmMovementOfProducts> items = getSelectedItems();
                    if (items != null && !items.isEmpty()) {
                        for (OrmMovementOfProducts item : items) {
                            if (!dao.canEdit(item))
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));

                            dao.makePosted(item, DocumentDao.PostMode.POST);

                            // Each posted document gets its own sync job right away, rather than
                            // one job for the whole selection.
                            SyncJob.schedule(new OrmMovementOfProducts[] { item });
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including the edit check above, is shown in an error dialog
                    // when the fragment still has an OrmActivity; otherwise it is only logged.
                    e.printStackTrace();
                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(
                            R.string.format_error_while_posting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }

            @Override
            public void makeUnposted()
            {
                try {
                    MovementOfProductsDao dao =
                        (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);

                    // Same flow as makePosted but in UNPOST mode: items are checked with canEdit,
                    // unposted and scheduled one by one, and failures reuse the posting error
                    // text.
                    List<OrmMovementOfProducts> items = getSelectedItems();
                    if (items != null && !items.isEmpty()) {
                        for (OrmMovementOfProducts item : items) {
                            if (!dao.canEdit(item))
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));

                            dao.makePosted(item, DocumentDao.PostMode.UNPOST);

                            SyncJob.schedule(new OrmMovementOfProducts[] { item });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(
                            R.string.format_error_while_posting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
        }));

        setAdapter(adapter);
        // Supplies the empty-state content: an icon drawn at 100 dp in the color from getColor(),
        // a title that wraps the fragment title in format_empty_title, and a fixed description.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                    .icon(FontAwesome.Icon.faw_people_carry)
                    .color(getColor())
                    .sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                return MovementOfProductsListFragment.this.getString(R.string.format_empty_title,
                    MovementOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle()
            {
                return MovementOfProductsListFragment.this.getString(R.string.msg_movement_of_products_empty_description);
            }
        });

        // Creates a new document through the DAO, preselects the employee returned by
        // fetchEmployee as responsible, and opens it in the detail activity the same way a row tap
        // does. A SQLException from either DAO call is only logged, and nothing opens.
        addAction(new OrmAction() {
            @Override
            public void onActionClicked()
            {
                try {
                    EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
                    OrmEmployee responsible = employeeDao.fetchEmployee();

                    MovementOfProductsDao dao = (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
                    OrmMovementOfProducts newItem = dao.newElement();
                    // as default select employee
                    newItem.setResponsible(responsible);

                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", newItem);

                    Intent intent = new Intent(getContext(), MovementOfProductsActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_DETAIL);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The content built by OrmGridFragment is placed inside content_container of
        // fragment_list, so this layout supplies the outer frame around the list.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Add content to list fragment
        ViewGroup content = view.findViewById(R.id.content_container);
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        content.addView(contentView);

        return view;
    }

/**
 * ------------------  [ M e n u ] ----------------------------------------------------------------
 */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The parent's menu items come first, then this screen's filter and sync items are
        // inflated into the same menu.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.movement_of_products_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
         // Action filter
            case R.id.menu_action_filter:
                // The dialog writes the filter preferences directly, so there is no dialog result
                // to handle here.
                showDialog(FilterDialog.newInstance());
                return true;
            case R.id.menu_action_start_sync:
                try {
                    // Counts the queued OrmSyncJob rows. The sync job tag is scheduled to start
                    // now only when there is at least one, and the snackbar shows the count, so 3
                    // queued jobs give a message formatted with 3.
                    long count = ((SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class)).countOf();
                    if (count > 0) {
                        new JobRequest.Builder("sync_job_tag")
                            .startNow()
                            .build()
                            .schedule();

                        Utils.makeSnackBar(
                            getCoordinatorLayout(),
                            getString(R.string.format_msg_schedule_sync, count),
                            BaseTransientBottomBar.LENGTH_LONG)
                            .show();
                    } else {
                        Utils.makeSnackBar(
                            getCoordinatorLayout(),
                            R.string.msg_nothing_to_sync,
                            BaseTransientBottomBar.LENGTH_LONG)
                            .show();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Returns true after a scheduled sync, an empty queue or a failed count, since
                // this menu item is handled here in every case.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

/**
 * ------------------  [ L i f e c y c l e ] ------------------------------------------------------
 */

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultData)
    {
        // Any return from the detail activity triggers a reload whatever resultCode it carries, so
        // the list reflects whatever happened to the document there.
        switch (requestCode) {
            // Open detail activity
            case ACTIVITY_REQUEST_OPEN_DETAIL:
                getAdapter().reload().subscribe(new DisposableReloadObserver());
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each filter preference gets an observer that reloads the list, so a change made in
        // FilterDialog while this fragment is resumed re-runs the select statement at once.
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (mapValue, newValue)
            -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (mapValue, newValue)
            -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (mapValue, newValue)
            -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterSyncState, (OrmValueObserver<Set<OrmModel.SyncState>>)
            (mapValue, newSyncState) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData)
    {
        // Only a result code of 0 for a GetCommand service call reloads the list, so fetched data
        // shows up; other callbacks are ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

/**
 * ------------------  [ F i l t e r   D i a l o g ] ---------------------------------------------
 */

    public static class FilterDialog extends OrmDialogFragment
    {
        /**
         * The dialog keeps its edited values by key with getValue and setValue. Its views are
         * bound through getDataHolder() to the keys period, periodFrom and periodTo, and each view
         * observer writes the new value to the matching shared preference.
         */
        public static FilterDialog newInstance()
        {
            return new FilterDialog();
        }

        private SwitchDateTimeDialogFragment getDatePickerDialog()
        {
            // Returns the last date picker that was shown, so the to-date field can reuse it; this
            // is null until one of the pickers has been opened.
            return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog)
        {
            setValue("datePickerDialog", datePickerDialog);
        }

        public OrmPeriod getPeriod()
        {
            return (OrmPeriod) getValue("period");
        }

        public void setPeriod(OrmPeriod period)
        {
            setValue("period", period);
        }

        public DateTime getPeriodFrom()
        {
            return (DateTime) getValue("periodFrom");
        }

        public void setPeriodFrom(DateTime periodFrom)
        {
            setValue("periodFrom", periodFrom);
        }

        public DateTime getPeriodTo()
        {
            return (DateTime) getValue("periodTo");
        }

        public void setPeriodTo(DateTime periodTo)
        {
            setValue("periodTo", periodTo);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.dialog_movement_of_products_list_filter, container, false);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            // Get actual values
            setPeriod(FilterPeriod.get());
            // The held values are seeded from the preferences before any view is bound, so the
            // spinner and date fields open with the current filter.
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());

            // Dialog title
            Toolbar actionToolbar = view.findViewById(R.id.toolbar);
            actionToolbar.setTitle(R.string.msg_filter);
            actionToolbar.setNavigationIcon(R.drawable.ic_action_close);
            actionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Closing only dismisses the dialog; every change has already been written to
                    // the preferences, so nothing is applied or rolled back here.
                    getDialog().dismiss();
                }
            });

            // Period
            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

            // Period adapter
            final OrmListSpinnerAdapter<OrmPeriod> periodAdapter =
                new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>()
            {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list)
                {
                    // The spinner lists every OrmPeriod value from the enumeration; the list
                    // passed in is ignored.
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
            // The spinner is bound only after the asynchronous load completes, so the period
            // observer and its visibility toggle work from then on; until then, field visibility
            // comes from the checks below.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver()
            {
                @Override
                public void onComplete()
                {
                    spPeriod.setAdapter(periodAdapter);
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"),
                        (OrmValueObserver<OrmPeriod>) (mapValue, newValue) -> {
                            // Choosing a period writes the preference right away, which reloads
                            // the list. The date fields are shown only for the custom Period
                            // choice.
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
                public void onError(Throwable e)
                {

                }
            });
            // Date picker, time picker listener
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // The from field shows its held value through OrmDateFormatter, and any change to that
            // value is written back to FilterPeriodFrom.
            etPeriodFrom.register(
                new OrmMapObservable<>(getDataHolder(), "periodFrom"),
                (OrmValueObserver<DateTime>) (mapValue, newValue) -> FilterPeriodFrom.set(newValue),
                new OrmDateFormatter());
            etPeriodFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // A fresh picker is created on every tap of the from field. It opens on the
                    // calendar view with the saved date, or now when none is saved, preselected.
                    final SwitchDateTimeDialogFragment datePickerDialog =
                        SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                    datePickerDialog.startAtCalendarView();

                    DateTime periodDate = FilterPeriodFrom.get();
                    datePickerDialog.setDefaultDateTime(
                        (periodDate == null ? DateTime.now() : periodDate).toDate());
                    datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
                    {
                        @Override
                        public void onNeutralButtonClick(Date date)
                        {
                            // The neutral button carries the Clear label. It removes the lower
                            // bound from both the preference and the held value, so the field
                            // empties and the range becomes open at the start.
                            FilterPeriodFrom.set(null);
                            setPeriodFrom(null);
                        }

                        @Override
                        public void onPositiveButtonClick(Date date)
                        {
                            // The picked date is moved to midnight so the range starts at the
                            // beginning of that day; for example, 14:30 on the 5th becomes 00:00
                            // on the 5th.
                            final DateTime periodDate = new DateTime(date).withTimeAtStartOfDay();
                            FilterPeriodFrom.set(periodDate);
                            setPeriodFrom(periodDate);
                        }

                        @Override
                        public void onNegativeButtonClick(Date date) { }
                    });

                    // Storing the picker lets a later tap on the to field reuse this same
                    // instance.
                    setDatePickerDialog(datePickerDialog);
                    datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
                }
            });

            // Date picker, time picker listener
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            etPeriodTo.register(
                new OrmMapObservable<>(getDataHolder(), "periodTo"),
                (OrmValueObserver<DateTime>) (mapValue, newValue) -> FilterPeriodTo.set(newValue),
                new OrmDateFormatter());
            etPeriodTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The picker may be the one made for the from field, so its start view,
                    // 12-hour mode, default date and listener are all set again here before it is
                    // shown.
                    SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
                    if (datePickerDialog == null) {
                        datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                    }

                    datePickerDialog.startAtCalendarView();
                    datePickerDialog.set24HoursMode(false);

                    DateTime periodDate = FilterPeriodTo.get();
                    datePickerDialog.setDefaultDateTime(
                        (periodDate == null ? DateTime.now() : periodDate).toDate());
                    // The listener is replaced on each open, so a reused picker reports to the
                    // to-date handlers and not the from-date ones.
                    datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
                    {
                        @Override
                        public void onNeutralButtonClick(Date date)
                        {
                            FilterPeriodTo.set(null);
                            setPeriodTo(null);
                        }

                        @Override
                        public void onPositiveButtonClick(Date date)
                        {
                            // The picked date is moved to the last millisecond of that day so
                            // documents created at any time on it are included; for example, the
                            // 9th becomes 23:59:59.999 on the 9th.
                            final DateTime periodDate = new DateTime(date).withTime(23, 59, 59, 999);
                            FilterPeriodTo.set(periodDate);
                            setPeriodTo(periodDate);
                        }

                        @Override
                        public void onNegativeButtonClick(Date date) { }
                    });

                    setDatePickerDialog(datePickerDialog);
                    datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
                }
            });

            // Sync states (multiple choice)
            final ListView lvSyncStates = view.findViewById(R.id.lv_sync_states);
            // Only LOCAL and VERIFIED are offered, so the filter set can hold at most these two
            // states.
            List<OrmModel.SyncState> states = new ArrayList<>();
            states.add(OrmModel.SyncState.LOCAL);
            states.add(OrmModel.SyncState.VERIFIED);
            final ArrayAdapter<OrmModel.SyncState> syncStateAdapter =
                    new ArrayAdapter<>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, states);
            lvSyncStates.setAdapter(syncStateAdapter);
            lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Restores the saved choices by finding each state's row position in the adapter and
            // checking it.
            Set<OrmModel.SyncState> checkedStates = FilterSyncState.get();
            if (checkedStates != null) {
                for (OrmModel.SyncState checked : checkedStates)
                    lvSyncStates.setItemChecked(syncStateAdapter.getPosition(checked), true);
            }
            lvSyncStates.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Rebuilds the whole set from the checked rows on every click rather than
                    // toggling one value. Unchecking everything stores an empty set, which the
                    // select statement treats as no sync-state filter.
                    Set<OrmModel.SyncState> stateList = new HashSet<>();
                    SparseBooleanArray checked = lvSyncStates.getCheckedItemPositions();
                    for (int i = 0; i < syncStateAdapter.getCount(); i++)
                        if (checked.get(i, false))
                            stateList.add(syncStateAdapter.getItem(i));

                    MovementOfProductsListFragment.FilterSyncState.set(stateList);
                }
            });
        }
    }
}
