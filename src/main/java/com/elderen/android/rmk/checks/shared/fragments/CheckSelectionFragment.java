/*
 * Lists closed, posted, non-deleted checks of a single type, newest first, and returns the one the
 * user taps to the calling activity. The list query is rebuilt from three static preferences: a
 * period kind and optional custom from/to bounds. The nested FilterDialog writes those
 * preferences, and observers registered in onResume reload the adapter when any of them changes.
 * Search text matches a check's sequence number, or through nested subqueries its loyalty card
 * number, partner name or partner contact information. While resumed, the fragment also reloads
 * when a cash register shift-closed event arrives on the platform event bus.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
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
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CheckSelectionFragment extends OrmGridFragment<OrmCheck>
{
  /*
   * Preferences
   */
  final static OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "CheckSelectionFragment:filter:period", OrmPeriod.Today );
  // Both bounds default to null and are read only when the period kind is OrmPeriod.Period; a null
  // bound leaves that side of the date range open.
  final static OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("CheckSelectionFragment:filter:periodFrom", null);
  final static OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("CheckSelectionFragment:filter:periodTo", null);

  /*
   * Data Holder
   */
  private OrmCheckType getCheckType() { return (OrmCheckType)getValue("checkType"); }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);
    setToolbarTitle(StringHelper.toString(getCheckType()));
    super.onCreate(savedInstanceState);

    // The type filter in the select statement needs a check type. Without one, the hosting
    // activity ends with RESULT_CANCELED and an Exception under the "exception" key, and the early
    // return skips all adapter setup.
    if (getCheckType() == null)
    {
      final OrmActivity activity = getOrmActivity();
      if (activity != null)
      {
        final Bundle bundle = new Bundle();
        BundleHelper.put(getActivity(), bundle,"exception",new Exception(getString(R.string.msg_check_type_not_defined)));
        final Intent result = new Intent();
        result.putExtras(bundle);
        activity.setResult(Activity.RESULT_CANCELED, result);
        activity.finish();

        return;
      }
    }

    // The adapter gets its query from two parts: the select statement applies the date, type and
    // state filters, and the search statement adds text matching.
    final OrmQueryRecyclerAdapter<OrmCheck> mAdapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmCheck.class);
    mAdapter.setViewFactory(new CheckViewFactory());
    mAdapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck>()
    {
      // A tap returns the check to the caller under the "object" key with RESULT_OK and closes the
      // hosting activity, which ends the selection.
      @Override
      public void onClick(OrmCheck object,View view, int position)
      {
        final OrmActivity activity = getOrmActivity();
        if (activity != null)
        {
          final Bundle bundle = new Bundle();
          BundleHelper.put(getActivity(), bundle,"object",object);
          final Intent result = new Intent();
          result.putExtras(bundle);
          activity.setResult(Activity.RESULT_OK, result);
          activity.finish();
        }

      }

      // A long press opens the check in CheckActivity for viewing without closing the selection,
      // so the user can inspect a check before choosing it.
      @Override
      public void onLongClick(OrmCheck object, View view, int position)
      {
        final Bundle bundle = new Bundle();
        BundleHelper.put(getActivity(), bundle,"object",object);

        final Intent intent = new Intent(getContext(), CheckActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

      }
    });
    mAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmCheck, UUID>>()
    {
      @Override
      public QueryBuilder<OrmCheck, UUID> select(QueryBuilder<OrmCheck, UUID> builder) throws Exception
      {
        // Passing false sorts descending, so the newest checks come first.
        builder.orderBy("created_at",false);

        final Where<OrmCheck, UUID> where = builder.where();
        // When no period preference is set, no date clause is added and checks from every date are
        // listed.
        final OrmPeriod period = FilterPeriod.get();
        if (period != null)
        {
          DateTime from = null;
          DateTime to = null;

          if (period.equals(OrmPeriod.Today))
          {
            // Today runs from local midnight to 23:59:59.999 of the current day. For example, at
            // 15:20 on any day the range is that day 00:00:00.000 to 23:59:59.999.
            from = DateTime.now().withTimeAtStartOfDay();
            to = DateTime.now().withTime(23, 59, 59, 999);
          }
          else
          if (period.equals(OrmPeriod.Yesterday))
          {
            from = DateTime.now().minusDays(1).withTimeAtStartOfDay();
            to = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
          }
          else
          if (period.equals(OrmPeriod.Week))
          {
            // Joda weeks follow ISO, so the minimum day of week is Monday and the maximum is
            // Sunday. The start is Monday at midnight; the end is Sunday of the same week, reached
            // through the day-of-week property.
            from = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
            to = DateTime.now().dayOfWeek().withMaximumValue();
          }
          else
          if (period.equals(OrmPeriod.Month))
          {
            from = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
            to = DateTime.now().dayOfMonth().withMaximumValue();
          }
          else
          if (period.equals(OrmPeriod.Period))
          {
            // For a custom period, the bounds come straight from the values the filter dialog
            // stored, and either one may be null.
            from = FilterPeriodFrom.get();
            to = FilterPeriodTo.get();
          }

          // SQL BETWEEN includes both ends, so a check created exactly at either bound is listed.
          if (from != null && to != null)
            where.between("created_at",from,to);

          else
          {
            // With only one bound set, a one-sided comparison is used. With neither set, no date
            // clause is added even though a period kind is chosen.
            if (from != null)
              where.ge("created_at",from);
            if (to != null)
              where.le("created_at",to);
          }
        }

        // A clause stack level above zero means a date clause was pushed, so it must be joined
        // with AND. Otherwise the type clause becomes the first clause and a leading and() would
        // leave the where incomplete.
        if (where.getClauseStackLevel() > 0)
          where.and();
        where.in("type", getCheckType());

        where.and();
        where.eq("posted",true);

        where.and();
        where.eq("status",OrmCheckStatus.Closed);

        where.and();
        where.eq("deleted",false);

        return builder;
      }
    });
    mAdapter.setSearchingStatement(new OrmQuerySearchStatement<OrmCheck>()
    {
      @Override
      public QueryBuilder<OrmCheck, UUID> search(QueryBuilder<OrmCheck, UUID> builder) throws Exception
      {
        // A null or empty search text leaves the builder unchanged, so only the select statement's
        // filters apply.
        if (conditions != null)
          if (conditions.text() != null)
            if (!conditions.text().isEmpty())
            {
              final QueryBuilder contactInformations = ((ContactInformationDao)ProjectHelper.instance().getDao(OrmContactInformation.class)).queryBuilder();
              // Spaces become SQL wildcards, so "ann smith" becomes "%ann%smith%" and matches text
              // holding both words in that order with anything between them. SelectArg binds the
              // pattern as a parameter. This subquery yields the ids of partners whose contact
              // information matches.
              contactInformations.selectRaw("owner_id").where().eq("owner_type","OrmPartner").and().like("search_view", new SelectArg("%" + conditions.text().replace(" ","%") + "%"));
              final QueryBuilder partners = ((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
              partners.selectRaw("id").where().like("search_name", new SelectArg("%" + conditions.text().replace(" ","%") + "%"));
              final QueryBuilder loyaltyCards = ((LoyaltyCardDao)ProjectHelper.instance().getDao(OrmLoyaltyCard.class)).queryBuilder();
              loyaltyCards.selectColumns("id");

              // A loyalty card qualifies if its partner's name matches, its partner's contact
              // information matches, or its own card number matches.
              loyaltyCards.where().
                in("partner", partners).
                or().
                in("partner", contactInformations).
                or().
                like("card_number", new SelectArg("%" + conditions.text().replace(" ","%") + "%"));


              // A check matches if its loyalty card is among those cards or its sequence number
              // matches the same pattern.
              builder.where().
                in("loyalty_card", loyaltyCards).
                or().
                like("sequence_number", new SelectArg("%" + conditions.text().replace(" ","%") + "%"));
            }

        return builder;
      }
    });

    setAdapter(mAdapter);
    setEmptyAdapter(new DefaultEmptyAdapter()
    {
      @Override
      public Drawable getIcon()
      {
        // The empty-state icon is a 100 dp receipt glyph tinted with the fragment's color.
        return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(FontAwesome.Icon.faw_receipt).color(getColor()).sizeDp(100);
      }
      @Override
      public String getTitle()
      {
        return getString(R.string.format_empty_title , StringHelper.toString(getCheckType()));
      }
      @Override
      public String getSubtitle()
      {
        return getString(R.string.msg_check_empty_description);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The grid view built by the superclass is placed inside the content_container of the shared
    // list layout.
    final View root = inflater.inflate(R.layout.fragment_list, container, false);

    ((ViewGroup)root.findViewById(R.id.content_container)).addView(super.onCreateView(inflater,container,savedInstanceState));

    return root;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.check_list, menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The filter action opens FilterDialog. The dialog does not return a result: it writes the
    // filter preferences directly, and the observers registered in onResume then reload the list.
    if (item.getItemId() == R.id.menu_action_filter)
    {
      final FilterDialog dialog = FilterDialog.newInstance();
      showDialog(dialog);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onResume()
  {
    super.onResume();
    // The bus registration here is paired with unregister in onPause, so shift-closed events
    // reload the list only while the fragment is resumed.
    ElderenPlatform.instance().getEventBus().register(this);

    // Each of the three preferences gets its own observer, so changing the period kind or either
    // bound triggers a separate adapter reload.
    registerObserver(FilterPeriod,(OrmValueObserver<OrmPeriod>)(oldValue, newValue) ->
    {
      getAdapter().reload().subscribe(new DisposableReloadObserver());
    });
    registerObserver(FilterPeriodFrom,(OrmValueObserver<DateTime>)(oldValue, newValue) ->
    {
      getAdapter().reload().subscribe(new DisposableReloadObserver());
    });
    registerObserver(FilterPeriodTo,(OrmValueObserver<DateTime>)(oldValue, newValue) ->
    {
      getAdapter().reload().subscribe(new DisposableReloadObserver());
    });

  }

  @Override
  public void onPause()
  {
    super.onPause();
    ElderenPlatform.instance().getEventBus().unregister(this);
  }

  // Guava's EventBus delivers to this method because of @Subscribe and the
  // CashRegisterShiftClosedEvent parameter type.
  @Subscribe
  public void onShiftClosedEvent(CashRegisterHelper.CashRegisterShiftClosedEvent event)
  {
    getAdapter().reload().subscribe(new DisposableReloadObserver());
  }


  // FilterDialog edits the period kind and the custom bounds. It keeps copies in its data holder
  // under "period", "periodFrom" and "periodTo" to drive the bound views, and it writes every
  // change straight to the static preferences.
  public static class FilterDialog extends OrmDialogFragment
  {
    private SwitchDateTimeDialogFragment getDatePickerDialog() { return (SwitchDateTimeDialogFragment)getValue("datePickerDialog"); }
    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) { setValue("datePickerDialog",value); }

    /*
     * Data Holder
     */
    public OrmPeriod getPeriod() { return (OrmPeriod)getValue("period"); }
    public void setPeriod(OrmPeriod value) { setValue("period", value); }
    public DateTime getPeriodFrom() { return (DateTime)getValue("periodFrom"); }
    public void setPeriodFrom(DateTime value) { setValue("periodFrom", value); }
    public DateTime getPeriodTo() { return (DateTime)getValue("periodTo"); }
    public void setPeriodTo(DateTime value) { setValue("periodTo", value); }


    public static FilterDialog newInstance()
    {
      return new FilterDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      final View root = inflater.inflate(R.layout.dialog_check_refund_list_filter, container, false);

      return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);

      // The data holder is seeded from the preferences before the controls are bound, so the
      // dialog opens showing the current filter.
      setPeriod(FilterPeriod.get());
      setPeriodFrom(FilterPeriodFrom.get());
      setPeriodTo(FilterPeriodTo.get());

      final Toolbar toolbar = view.findViewById(R.id.toolbar);

      toolbar.setTitle(R.string.msg_filter);
      toolbar.setNavigationIcon(R.drawable.ic_action_close);
      // The navigation icon and a tap on the toolbar both close the dialog. There is no separate
      // apply step, because every edit is already stored.
      toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());
      toolbar.setOnClickListener(v ->
      {
        getDialog().dismiss();
      });

      final OrmSpinnerView<OrmPeriod> spPeriod = view.findViewById(R.id.sp_period);
      final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
      final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
      final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
      final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

      // The spinner lists every OrmPeriod value. It is bound to the data holder only after the
      // list loads, so the selection can be matched against loaded items.
      final OrmListSpinnerAdapter<OrmPeriod> mPeriodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
      mPeriodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>()
      {
        @Override
        public List<OrmPeriod> select(List<OrmPeriod> builder)
        {
          return OrmEnumeration.enumListByType(OrmPeriod.class);
        }
      });
      mPeriodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
      mPeriodAdapter.reload().subscribe(new DisposableCompletableObserver()
      {
        @Override
        public void onComplete()
        {
          spPeriod.setAdapter(mPeriodAdapter);
          // Choosing a period stores it in FilterPeriod and shows the two date fields only for
          // OrmPeriod.Period. Any other choice hides them, and the select statement then ignores
          // the stored bounds.
          spPeriod.register(new OrmMapObservable<>(getDataHolder(),"period"),(oldValue, newValue) ->
          {
            FilterPeriod.set(newValue);
            if (newValue != null && newValue.equals(OrmPeriod.Period))
            {
              tilPeriodFrom.setVisibility(View.VISIBLE);
              tilPeriodTo.setVisibility(View.VISIBLE);
            }
            else
            {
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


      // This sets the initial visibility before the spinner finishes loading, using the same rule
      // the spinner observer applies later.
      if (FilterPeriod.get() == null || !FilterPeriod.get().equals(OrmPeriod.Period))
        tilPeriodFrom.setVisibility(View.GONE);
      else
        tilPeriodFrom.setVisibility(View.VISIBLE);

      // Values entered in the from field are stored in FilterPeriodFrom and displayed with
      // OrmDateFormatter.
      etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(),"periodFrom"),(OrmValueObserver<DateTime>)(oldValue, newValue) -> FilterPeriodFrom.set(newValue),new OrmDateFormatter());
      etPeriodFrom.setOnClickListener((v) ->
      {
        final SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period),
          getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());
        dialog.startAtCalendarView();

        // The picker opens at the stored from date, or at now if none is stored. A stored date
        // outside the picker's allowed range is cleared, and the picker falls back to now.
        DateTime defaultDateTime = FilterPeriodFrom.get();
        if (defaultDateTime == null)
          defaultDateTime = DateTime.now();
        if (defaultDateTime.isBefore(new DateTime(dialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(dialog.getMaximumDateTime())))
        {
          defaultDateTime = DateTime.now();
          FilterPeriodFrom.set(null);
        }

        dialog.setDefaultDateTime(defaultDateTime.toDate());
        dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
        {
          @Override
          public void onNeutralButtonClick(Date date)
          {
            // The neutral (clear) button clears both the preference and the data holder value,
            // which leaves the lower side of the range open.
            FilterPeriodFrom.set(null);
            setPeriodFrom(null);
          }

          @Override
          public void onPositiveButtonClick(Date date)
          {
            // The chosen from date is truncated to midnight, so the whole first day is included in
            // the range.
            final DateTime value = new DateTime(date).withTimeAtStartOfDay();
            FilterPeriodFrom.set(value);
            setPeriodFrom(value);
          }

          @Override
          public void onNegativeButtonClick(Date date)
          {
          }
        });

        setDatePickerDialog(dialog);

        dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
      });

      // This applies the same visibility rule to the to field.
      if (FilterPeriod.get() == null || !FilterPeriod.get().equals(OrmPeriod.Period))
        tilPeriodTo.setVisibility(View.GONE);
      else
        tilPeriodTo.setVisibility(View.VISIBLE);

      // Values entered in the to field are stored in FilterPeriodTo.
      etPeriodTo.register(new OrmMapObservable<>(getDataHolder(),"periodTo"),(OrmValueObserver<DateTime>)(oldValue, newValue) -> FilterPeriodTo.set(newValue),new OrmDateFormatter());
      etPeriodTo.setOnClickListener((v) ->
      {
        final SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period),
          getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());
        dialog.startAtCalendarView();
        dialog.set24HoursMode(false);

        // The same fallback applies here: if the stored date is missing or outside the picker's
        // range, the picker starts at now and an out-of-range stored value is cleared.
        DateTime defaultDateTime = FilterPeriodTo.get();
        if (defaultDateTime == null)
          defaultDateTime = DateTime.now();
        if (defaultDateTime.isBefore(new DateTime(dialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(dialog.getMaximumDateTime())))
        {
          defaultDateTime = DateTime.now();
          FilterPeriodTo.set(null);
        }

        dialog.setDefaultDateTime(defaultDateTime.toDate());
        dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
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
            // The chosen day is stretched to 23:59:59.999 to match the from bound's midnight. For
            // example, picking the same day for both bounds gives 00:00:00.000 through
            // 23:59:59.999, so BETWEEN covers every check created that day.
            final DateTime value = new DateTime(date).withTime(23,59,59,999);
            FilterPeriodTo.set(value);
            setPeriodTo(value);
          }

          @Override
          public void onNegativeButtonClick(Date date)
          {
          }
        });
        
        // The picker is kept in the data holder under "datePickerDialog". Each tap creates a new
        // picker and replaces the previous one.
        setDatePickerDialog(dialog);

        dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
      });

    }
  }
}
