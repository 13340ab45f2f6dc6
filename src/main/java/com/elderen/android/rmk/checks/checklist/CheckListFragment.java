/*
 * Shows the local checks (OrmCheck rows) newest first in a grid and lets the user open, delete,
 * filter, search and manually sync them. Filter choices live in static persisted preferences; the
 * nested FilterDialog writes to them directly. The value observers that onResume registers then
 * reload the adapter, and each reload rebuilds the ORMLite WHERE clause from the current
 * preference values. The search statement matches checks by sequence number or through sub-queries
 * over loyalty cards, partners and partner contact information. Reloads are also triggered by
 * returning from CheckActivity, by a sync service callback for a GetCommand, and by a shift-closed
 * event on the platform event bus.
 */
package com.elderen.android.rmk.checks.checklist;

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

import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckViewFactory;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.StableArrayAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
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

public class CheckListFragment extends OrmGridFragment<OrmCheck> {
    /**
     * Request code for CheckActivity; onFragmentResult uses it to recognise that the check screen
     * has returned.
     */
    private static final int ACTIVITY_REQUEST_OPEN_CHECK = 1;

    /* Настройки фильтра */

    static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod =
            new OrmPreference.OrmEnumerationPreference<>(
                    OrmPeriod.class, "CheckListFragment:filter:period", OrmPeriod.Today);

    /**
     * Lower bound of the custom range, read only when FilterPeriod is Period; null leaves the
     * range open at the start.
     */
    static final OrmPreference.OrmDateTimePreference FilterPeriodFrom =
            new OrmPreference.OrmDateTimePreference("CheckListFragment:filter:periodFrom", null);

    /**
     * Upper bound of the custom range, read only when FilterPeriod is Period; null leaves the
     * range open at the end.
     */
    static final OrmPreference.OrmDateTimePreference FilterPeriodTo =
            new OrmPreference.OrmDateTimePreference("CheckListFragment:filter:periodTo", null);

    /**
     * Selected check types; an empty or null set adds no type condition, so every type is listed.
     */
    static final OrmPreference.OrmEnumerationSetPreference<OrmCheckType> FilterCheckType =
            new OrmPreference.OrmEnumerationSetPreference<>(
                    OrmCheckType.class, "CheckListFragment:filter:checkType", new HashSet<>());

    /**
     * Selected sync states; an empty or null set adds no sync-state condition.
     */
    static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState =
            new OrmPreference.OrmEnumSetPreference<>(
                    OrmModel.SyncState.class, "CheckListFragment:filter:syncState", new HashSet<>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_check_history_list));

        super.onCreate(savedInstanceState);

        // The adapter reads the OrmCheck table. Its view factory, select statement, search
        // statement and delete action are all configured before setAdapter hands it to the grid.
        final OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(
                getActivity(), OrmCheck.class);
        adapter.setViewFactory(new CheckViewFactory());
        // A tap puts the tapped check into the bundle under the key "object" and opens
        // CheckActivity for a result, so the list is reloaded when that screen returns.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck>() {
            @Override
            public void onClick(OrmCheck item, View view, int position) {
                final Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", item);

                Intent intent = new Intent(getContext(), CheckActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_CHECK);
            }
        });
        // Runs on every reload and reads the preferences afresh each time, so a filter change
        // takes effect on the next reload.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmCheck, UUID>>() {
            @Override
            public QueryBuilder<OrmCheck, UUID> select(QueryBuilder<OrmCheck, UUID> queryBuilder) throws Exception {
                // Descending creation time keeps the newest checks at the top.
                queryBuilder.orderBy("created_at", false);
                Where<OrmCheck, UUID> where = queryBuilder.where();

                // Применить фильтр по периоду
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    DateTime periodStart = null, periodEnd = null;

                    // Today covers midnight through 23:59:59.999 of the current day; Yesterday
                    // repeats this one day earlier.
                    if (period.equals(OrmPeriod.Today)) {
                        periodStart = DateTime.now().withTimeAtStartOfDay();
                        periodEnd = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        periodStart = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        periodEnd = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // The week starts at Monday 00:00, since Joda's minimum day-of-week is
                        // Monday in the ISO chronology.
                        periodStart = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        periodEnd = DateTime.now().dayOfWeek().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Month)) {
                        // The month starts at 00:00 on the first day of the current month.
                        periodStart = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        periodEnd = DateTime.now().dayOfMonth().withMaximumValue();
                    } else if (period.equals(OrmPeriod.Period)) {
                        // Custom range: either bound may be null, and the null case is handled
                        // below.
                        periodStart = FilterPeriodFrom.get();
                        periodEnd = FilterPeriodTo.get();
                    }

                    // With both bounds the condition is BETWEEN; with one, a single ge or le. For
                    // example, only From set to the 5th at 00:00 gives created_at >= that moment.
                    // With neither bound no date clause is added.
                    if (periodStart != null && periodEnd != null)
                        where.between("created_at", periodStart, periodEnd);
                    else {
                        if (periodStart != null)
                            where.ge("created_at", periodStart);
                        if (periodEnd != null)
                            where.le("created_at", periodEnd);
                    }
                }

                // Применить фильтр по виду чека
                Set<OrmCheckType> checkTypes = FilterCheckType.get();
                if (checkTypes != null && !checkTypes.isEmpty()) {
                    // A clause level above zero means an earlier condition is already on the
                    // stack, so this one is joined with AND instead of being left as a separate
                    // clause.
                    if (where.getClauseStackLevel() > 0)
                        where.and();

                    where.in("type", checkTypes);
                }

                // Применить фильтр по состоянию выполнения выгрузки на сервер
                Set<OrmModel.SyncState> syncStates = FilterSyncState.get();
                if (syncStates != null && !syncStates.isEmpty()) {
                    // Same AND-joining rule as for check types, so any combination of period, type
                    // and sync filters forms one conjunction.
                    if (where.getClauseStackLevel() > 0)
                        where.and();

                    where.in("sync_state", syncStates);
                }

                // The deleted = false condition is always appended, so checks flagged as deleted
                // never appear, whatever the filters.
                if (where.getClauseStackLevel() > 0)
                    where.and();
                where.eq("deleted", false);

                if (where.getClauseStackLevel() == 0)
                    queryBuilder.setWhere(null);

                return queryBuilder;
            }
        });
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmCheck>() {
            @Override
            public QueryBuilder<OrmCheck, UUID> search(QueryBuilder<OrmCheck, UUID> queryBuilder) throws Exception {
                // Search applies only to non-empty text. Spaces become % wildcards, so "ivan pet"
                // becomes the pattern "%ivan%pet%" and matches those words in that order with
                // anything between them.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // Sub-query: owner_id of contact-information rows owned by a partner
                    // (owner_type "OrmPartner") whose search_view matches the pattern.
                    QueryBuilder informationQueryBuilder =
                            ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class))
                                    .queryBuilder();
                    // SelectArg binds the pattern as a query argument rather than splicing the
                    // user's text into the SQL.
                    informationQueryBuilder.selectRaw("owner_id").where()
                            .eq("owner_type", "OrmPartner").and().like("search_view",
                            new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));


                    // Sub-query: ids of partners whose search_name matches the pattern.
                    QueryBuilder partnerQueryBuilder =
                            ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
                    partnerQueryBuilder.selectRaw("id").where()
                            .like("search_name",
                            new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));


                    // Loyalty cards qualify when their partner matches by name, when the partner's
                    // contact information matches, or when the card number itself matches.
                    QueryBuilder loyaltyCardQueryBuilder =
                            ((LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class)).queryBuilder();
                    loyaltyCardQueryBuilder.selectColumns("id");

                    Where loyaltyCardWhere = loyaltyCardQueryBuilder.where();
                    loyaltyCardWhere.in("partner", partnerQueryBuilder)
                            .or().in("partner", informationQueryBuilder)
                            .or().like("card_number",
                            new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));


                    // A check matches if its loyalty card is in the qualifying set or its own
                    // sequence_number matches the pattern.
                    Where<OrmCheck, UUID> where = queryBuilder.where();
                    where.in("loyalty_card", loyaltyCardQueryBuilder).or()
                            .like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }

                return queryBuilder;
            }
        });
        // Deletes the selected checks except those with status Closed, which stay in the list
        // without any notice. A check with a null status is not Closed and is deleted.
        setActionModeAdapter(new DeleteActionAdapter(() -> {
            try {
                CheckDao checkDao = (CheckDao) getDao();

                List<OrmCheck> checks = new ArrayList<>();
                for (OrmCheck check : getSelectedItems())
                    if (!Objects.equal(check.getStatus(), OrmCheckStatus.Closed))
                        checks.add(check);

                // The list is reloaded only after a successful delete; an SQLException is only
                // printed and skips the reload.
                checkDao.delete(checks);
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }));
        // Installed after every statement is set, so the first load already uses the filters and
        // the search.
        setAdapter(adapter);
        // Empty-state view: a 100 dp receipt icon, a title built from this fragment's title, and a
        // description line.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_receipt).color(getColor()).sizeDp(100);
            }
            @Override public String getTitle() {
                return getString(R.string.format_empty_title, CheckListFragment.this.getTitle());
            }
            @Override public String getSubtitle() {
                return getString(R.string.msg_check_empty_description);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper layout hosts the grid view that the superclass builds, placing it inside
        // content_container.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        ((ViewGroup)rootView.findViewById(R.id.content_container)).addView(
                super.onCreateView(inflater, container, savedInstanceState));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The check_list menu items (filter and manual sync) are added after whatever the
        // superclass inflates.
        inflater.inflate(R.menu.check_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_filter:
                // Показать окно Фильтра
                showDialog(FilterDialog.newInstance());

                return true;

            case R.id.menu_action_start_sync:
                // Запустить синхронизацию вручную
                // Количество документов для выгрузки
                try {
                    // The number of pending OrmSyncJob rows decides the outcome. A sync job is
                    // scheduled to start now only when the count is above zero, and the snackbar
                    // then reports that count. Otherwise the snackbar reports that there is
                    // nothing to sync.
                    SyncJobDao jobDao = (SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class);
                    long jobCount = jobDao.countOf();

                    if (jobCount > 0) {
                        new JobRequest.Builder("sync_job_tag")
                                .startNow()
                                .build()
                                .schedule();

                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_schedule_sync, jobCount), Snackbar.LENGTH_LONG).show();
                    } else
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_sync, Snackbar.LENGTH_LONG).show();
                } catch (SQLException e) {
                    // When counting fails the exception is printed, no snackbar appears, and the
                    // item still counts as handled.
                    e.printStackTrace();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // The list is reloaded whenever the check screen returns, whatever its resultCode, since
        // the check may have been changed or deleted there.
        switch (requestCode) {
            case ACTIVITY_REQUEST_OPEN_CHECK:
                // Перечитать данные
                getAdapter().reload().subscribe(new DisposableReloadObserver());

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause. Guava's EventBus rejects
        // unregistering an object that is not registered, so the two calls must stay balanced.
        ElderenPlatform.instance().getEventBus().register(this);

        // Each filter preference gets an observer that reloads the list, so edits made in
        // FilterDialog show up at once behind the dialog.
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterCheckType, (OrmValueObserver<Set<OrmCheckType>>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterSyncState, (OrmValueObserver<Set<OrmModel.SyncState>>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // After this call, shift-closed events no longer reach onShiftClosedEvent while the
        // fragment is paused.
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int state, Bundle data) {
        // Only a callback with state 0 whose intent carries a GetCommand triggers a reload; every
        // other callback is ignored.
        if (state == 0 && SyncService.instance().check(intent, GetCommand.class))
            // Принудительно перечитать данные
            getAdapter().reload().subscribe(new DisposableReloadObserver());
    }

    /**
     * Guava delivers this event only while the fragment is registered, between onResume and
     * onPause.
     */
    @Subscribe
    public void onShiftClosedEvent(CashRegisterHelper.CashRegisterShiftClosedEvent event) {
        // Принудительно перечитать данные
        getAdapter().reload().subscribe(new DisposableReloadObserver());
    }

    /**
     * The filter dialog has no apply step. Every control writes straight to the shared
     * preferences, and the fragment's observers react to each write. Its own values are kept in
     * the data holder under the keys "period", "periodFrom", "periodTo" and "datePickerDialog".
     */
    public static class FilterDialog extends OrmDialogFragment {
        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            // Holds the date picker that was opened most recently, whether for From or for To.
            return (SwitchDateTimeDialogFragment)getValue("datePickerDialog");
        }
        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        public OrmPeriod getPeriod() {
            return (OrmPeriod) getValue("period");
        }
        public void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }

        public DateTime getPeriodFrom() {
            return (DateTime) getValue("periodFrom");
        }
        public void setPeriodFrom(DateTime value) {
            setValue("periodFrom", value);
        }

        public DateTime getPeriodTo() {
            return (DateTime) getValue("periodTo");
        }
        public void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_check_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The data holder is seeded from the saved preferences before the controls are bound
            // to it, so each control opens showing the current filter.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Closing only dismisses the dialog; every change has already been saved.
            toolbar.setNavigationOnClickListener((View v) -> getDialog().dismiss());

            final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);

            final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);

            final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

            final ListView lvCheckType = view.findViewById(R.id.lv_check_types);
            final ListView lvSyncState = view.findViewById(R.id.lv_sync_states);

            // Период
            // Выпадающий список
            final OrmListSpinnerAdapter periodAdapter = new OrmListSpinnerAdapter<>(
                    getActivity(), OrmPeriod.class);
            // The incoming list is ignored; the spinner always offers every OrmPeriod enumeration
            // value.
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override public List<OrmPeriod> select(List<OrmPeriod> list) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
            // The spinner is bound only once the adapter has loaded. On error it stays without an
            // adapter or change handler.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override public void onComplete() {
                    // Подключить адаптер списка к контролу на форме
                    spPeriod.setAdapter(periodAdapter);
                    // Установить обработчики изменения данных формы
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"),
                            (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> {
                                // The chosen period is saved immediately, which reloads the list.
                                // The date fields are shown only for the custom Period choice.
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
                @Override public void onError(Throwable e) {}
            });

            // Дата С
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
                tilPeriodFrom.setVisibility(View.VISIBLE);
            else tilPeriodFrom.setVisibility(View.GONE);
            // Установить обработчики свойств формы
            etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"),
                    (OrmValueObserver<DateTime>) (oldValue, newValue) -> FilterPeriodFrom.set(newValue),
                    new OrmDateFormatter());
            // Each tap opens a new date picker for the lower bound.
            etPeriodFrom.setOnClickListener((View v) -> {
                // Показать диалог выбора даты
                final SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage());
                dialog.startAtCalendarView();

                // The picker starts at the saved From date, or at now when none is set.
                DateTime period = FilterPeriodFrom.get();
                if (period == null)
                    period = DateTime.now();

                // A saved date outside the picker's allowed range is replaced with now, and the
                // stored bound is cleared, which also reloads the list.
                if (period.isBefore(new DateTime(dialog.getMinimumDateTime()))
                        || period.isAfter(new DateTime(dialog.getMaximumDateTime()))) {
                    period = DateTime.now();
                    FilterPeriodFrom.set(null);
                }

                dialog.setDefaultDateTime(period.toDate());
                // Установить обработчики событий диалога
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The chosen moment is cut to the start of its day, so picking 14:30 on
                        // the 5th stores the 5th at 00:00 and the whole day is included.
                        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();

                        FilterPeriodFrom.set(dateTime);
                        // Updating the data holder refreshes the bound edit text, whose observer
                        // then writes the same value to the preference.
                        setPeriodFrom(dateTime);
                    }
                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Do nothing
                    }
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button removes the lower bound entirely.
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }
                });
                // Показать форму
                setDatePickerDialog(dialog);
                // The dialog is shown through the child fragment manager under a tag fixed for the
                // From picker.
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            // Дата По
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
                tilPeriodTo.setVisibility(View.VISIBLE);
            else tilPeriodTo.setVisibility(View.GONE);
            // Установить обработчики свойств формы
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"),
                    (OrmValueObserver<DateTime>) (oldValue, newValue) -> FilterPeriodTo.set(newValue),
                    new OrmDateFormatter());
            // Mirrors the From picker, but works on the upper bound.
            etPeriodTo.setOnClickListener((View v) -> {
                // Показать диалог выбора даты
                final SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage());
                dialog.startAtCalendarView();
                dialog.set24HoursMode(false);

                // The picker starts at the saved To date, or at now when none is set.
                DateTime period = FilterPeriodTo.get();
                if (period == null)
                    period = DateTime.now();

                // An out-of-range saved date is replaced with now, and the stored bound is
                // cleared.
                if (period.isBefore(new DateTime(dialog.getMinimumDateTime()))
                        || period.isAfter(new DateTime(dialog.getMaximumDateTime()))) {
                    period = DateTime.now();
                    FilterPeriodTo.set(null);
                }

                dialog.setDefaultDateTime(period.toDate());
                // Установить обработчики событий диалога
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The bound is set to 23:59:59.999 of the chosen day, so checks created
                        // late that day still fall inside BETWEEN.
                        DateTime dateTime = new DateTime(date).withTime(23, 59, 59, 999);

                        FilterPeriodTo.set(dateTime);
                        setPeriodTo(dateTime);
                    }
                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Do nothing
                    }
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button removes the upper bound.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                });
                // Показать форму
                setDatePickerDialog(dialog);
                // The dialog is shown under a tag fixed for the To picker, separate from the From
                // one.
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // Вид чека
            // Установить адаптер списка
            final StableArrayAdapter<OrmCheckType> checkTypeAdapter = new StableArrayAdapter<>(
                    getOrmActivity(), android.R.layout.simple_list_item_multiple_choice,
                    OrmEnumeration.enumListByType(OrmCheckType.class));
            // A multiple-choice list offers every check type; list positions follow the
            // enumeration order.
            lvCheckType.setAdapter(checkTypeAdapter);
            lvCheckType.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            Set<OrmCheckType> checkTypes = FilterCheckType.get();
            // Восстановить выбранные значения из настроек
            if (checkTypes != null) {
                for (OrmCheckType type : checkTypes) {
                    // Saved types are restored by looking up each value's position in the adapter.
                    lvCheckType.setItemChecked(checkTypeAdapter.getPosition(type), true);
                }
            }
            // Установить обработчики событий списка
            lvCheckType.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // Each click rebuilds the whole set from the checked positions and saves it;
                // unchecking every item stores an empty set, which turns the type filter off.
                Set<OrmCheckType> checkTypes1 = new HashSet<>();
                SparseBooleanArray statuses = lvCheckType.getCheckedItemPositions();
                for (int i = 0; i < checkTypeAdapter.getCount(); i++) {
                    if (statuses.get(i, false))
                        checkTypes1.add(checkTypeAdapter.getItem(i));
                }

                FilterCheckType.set(checkTypes1);
            });

            // Выгружено на сервер
            // Установить адаптер списка
            List<OrmModel.SyncState> syncStates = new ArrayList<>();
                // Only LOCAL and VERIFIED are offered as sync-state choices.
                syncStates.add(OrmModel.SyncState.LOCAL);
                syncStates.add(OrmModel.SyncState.VERIFIED);
            final ArrayAdapter<OrmModel.SyncState> syncStateAdapter = new ArrayAdapter<>(
                    getOrmActivity(), android.R.layout.simple_list_item_multiple_choice,
                    syncStates);
            lvSyncState.setAdapter(syncStateAdapter);
            lvSyncState.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            Set<OrmModel.SyncState> syncStateSet = FilterSyncState.get();
            // Восстановить выбранные значения из настроек
            if (syncStateSet != null) {
                // Saved sync states are restored by looking up each value's position in this
                // two-item list.
                for (OrmModel.SyncState syncState : syncStateSet)
                    lvSyncState.setItemChecked(syncStateAdapter.getPosition(syncState), true);
            }
            // Установить обработчики событий списка
            lvSyncState.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // Each click rebuilds the full set from the checked positions and saves it, the
                // same way the check-type list does.
                Set<OrmModel.SyncState> syncStates1 = new HashSet<>();
                SparseBooleanArray statuses = lvSyncState.getCheckedItemPositions();
                for (int i = 0; i < syncStateAdapter.getCount(); i++) {
                    if (statuses.get(i, false))
                        syncStates1.add(syncStateAdapter.getItem(i));
                }

                FilterSyncState.set(syncStates1);
            });
        }
    }
}
