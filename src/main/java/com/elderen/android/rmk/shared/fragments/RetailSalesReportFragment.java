/*
 * Shows a retail sales report as a three-column grid with one row per product, holding the summed
 * quantity and converted amount of its sales, plus a footer row with overall totals. Filter values
 * (period kind, custom range bounds, product kinds) live in static preference objects shared by
 * the grid's select statement and the nested filter dialog. The dialog writes each change straight
 * into those preferences, and observers registered in the fragment's onResume reload the adapter
 * when any of them changes. All adapter statements and the empty-state adapter are configured in
 * onCreate; a sync callback for a get command also triggers a reload.
 */
package com.elderen.android.rmk.shared.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productkinds.productkindlist.ProductKindListFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmQuerySelectStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmQuerySortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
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

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Report grid over OrmSale rows; the base grid fragment drives the adapter configured here.
 */
public class RetailSalesReportFragment extends OrmGridFragment<OrmSale>
{
	/**
	 * Selected period kind, keyed by a fragment-specific name with Today passed as its initial
	 * value; read afresh by the select statement on every query.
	 */
	static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, "RetailSalesReportFragment:filter:period", OrmPeriod.Today);
	/**
	 * Lower bound of the custom range; the select statement uses it only when the period kind is
	 * Period.
	 */
	static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference("RetailSalesReportFragment:filter:periodFrom", null);
	/**
	 * Upper bound of the custom range; the select statement uses it only when the period kind is
	 * Period.
	 */
	static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference("RetailSalesReportFragment:filter:periodTo", null);
	/**
	 * Product kinds to restrict the report to; null or an empty list adds no kind condition.
	 */
	private static final OrmPreference.OrmModelListPreference<OrmProductKind> FilterProductKindList = new OrmPreference.OrmModelListPreference<>("RetailSalesReportFragment:filter:productKindList", null);

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Needed so onCreateOptionsMenu runs and the filter action appears in the toolbar.
		setHasOptionsMenu(true);
		OrmQueryRecyclerAdapter<OrmSale> adapter = new OrmQueryRecyclerAdapter<>(this.getActivity(), OrmSale.class);
		// Renders each grouped row as product, quantity with unit, and amount, in that column
		// order; the sort and result statements use the same three indexes.
		adapter.setViewFactory(new TableViewFactory<OrmSale>()
		{
			@Override
			public int getColumnCount()
			{
				return 3;
			}

			@Override
			public String getColumnValue(Context context, OrmSale model, int position)
			{
				switch (position)
				{
					case 0:
					{
						// R.string.unavailable is passed for a sale whose product is missing.
						return StringHelper.toString(model.getProduct(), R.string.unavailable);
					}
					case 1:
					{
						OrmProduct product = model.getProduct();
						OrmProductUnit unit = null;

						// Without a product the unit stays null and falls back the same way as the
						// product name.
						if (product != null)
						{
							unit = product.getUnit();
						}

						// Joins the rounded quantity and the unit text with one space, e.g.
						// "<rounded quantity> <unit>".
						return String.format("%s %s", NumberHelper.roundFormat(model.getQuantity()), StringHelper.toString(unit, R.string.unavailable));
					}
					case 2:
					{
						// Looked up on every amount cell; the amount is the per-product total
						// produced by the select statement, not a single sale's value.
						OrmCurrency defaultCurrency = (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");
						OrmDecimal amount = model.getAmountConverted();

						return NumberHelper.currencyFormat(amount, defaultCurrency);
					}
					default:
					{
						return null;
					}
				}
			}
		});
		// Builds the grouped query together with its period and product-kind conditions.
		adapter.setSelectStatement(new OrmQuerySelectStatement<OrmSale>()
		{
			@Override
			public QueryBuilder<OrmSale, UUID> select(QueryBuilder<OrmSale, UUID> builder) throws Exception
			{
				// The sums are aliased back to the original column names, so the OrmSale mapping
				// fills quantity and amountConverted with per-product totals. SQLite total()
				// yields 0.0 rather than null for an empty group. The having clause hides products
				// whose net quantity rounds to zero, e.g. quantities 3 and -3 sum to 0, and 0.004
				// rounds to 0.00; both are dropped.
				builder.selectRaw("product", String.format("total(%s) as %s", "quantity", "quantity"), String.format("total(%s) as %s", "amount_converted", "amount_converted")).groupBy("product").having(String.format(Locale.getDefault(), "ROUND(total(%s), 2) <> 0", "quantity"));

				// The clause stack level of this Where is checked later to learn whether any
				// condition was added.
				Where<OrmSale, UUID> where = builder.where();

				// Read on each query, so a reload after a preference change uses the new value.
				OrmPeriod period = FilterPeriod.get();

				if (period != null)
				{
					DateTime periodFromFilter = null;
					DateTime periodToFilter = null;

					// Today runs from 00:00:00.000 to 23:59:59.999 of the current day in the
					// default time zone.
					if (period.equals(OrmPeriod.Today))
					{
						periodFromFilter = DateTime.now().withTimeAtStartOfDay();
						periodToFilter = DateTime.now().withTime(23, 59, 59, 999);
					}
					else if (period.equals(OrmPeriod.Yesterday))
					{
						periodFromFilter = DateTime.now().minusDays(1).withTimeAtStartOfDay();
						periodToFilter = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
					}
					else if (period.equals(OrmPeriod.Week))
					{
						// Joda's dayOfWeek minimum is Monday and maximum Sunday, so on a Wednesday
						// the range covers Monday 00:00 through Sunday 23:59:59.999 of that week.
						periodFromFilter = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
						periodToFilter = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
					}
					else if (period.equals(OrmPeriod.Month))
					{
						// Covers the first through the last day of the current month, e.g. the 1st
						// to the 30th for a 30-day month.
						periodFromFilter = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
						periodToFilter = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
					}
					else if (period.equals(OrmPeriod.Period))
					{
						// Either custom bound may be null, giving an open-ended range.
						periodFromFilter = FilterPeriodFrom.get();
						periodToFilter = FilterPeriodTo.get();
					}

					// Both bounds give an inclusive between; a single bound gives ge or le; with
					// none, no period condition is added. Any period kind not matched above leaves
					// both bounds null.
					if (periodFromFilter != null && periodToFilter != null)
					{
						where.between("period", periodFromFilter, periodToFilter);
					}
					else if (periodFromFilter != null)
					{
						where.ge("period", periodFromFilter);
					}
					else if (periodToFilter != null)
					{
						where.le("period", periodToFilter);
					}
				}

				// The kind condition is added after the period condition, if one exists.
				List<OrmProductKind> filterProductKindList = FilterProductKindList.get();

				if (filterProductKindList != null && !filterProductKindList.isEmpty())
				{
					// and() is only valid after an existing condition, so it is skipped when the
					// period added nothing.
					if (where.getClauseStackLevel() > 0)
					{
						where.and();
					}

					// Subquery selecting ids of products whose kind is in the filter list; a sale
					// matches when its product id is among them.
					QueryBuilder<OrmProduct, UUID> productQueryBuilder = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).queryBuilder();

					productQueryBuilder.selectColumns("id");
					productQueryBuilder.where().in("kind", filterProductKindList);
					where.in("product", productQueryBuilder);
				}

				// When no condition was added, the where is removed so the statement is built
				// without a WHERE clause.
				if (where.getClauseStackLevel() == 0)
				{
					builder.setWhere(null);
				}

				return builder;
			}
		});
		// Narrows the grouped rows to products whose search name matches the typed text.
		adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmSale>()
		{
			@Override
			public QueryBuilder<OrmSale, UUID> search(QueryBuilder<OrmSale, UUID> builder) throws Exception
			{
				// Empty or missing search text leaves the builder untouched.
				if (conditions != null && conditions.text() != null && !conditions.text().isEmpty())
				{
					QueryBuilder<OrmProduct, UUID> productBuilder = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).queryBuilder();

					// Spaces become wildcards, so "red apple" becomes "%red%apple%", matching both
					// words in that order with anything between. SelectArg binds the pattern as a
					// parameter, and products flagged unknown are excluded.
					productBuilder.selectRaw("id").where().like("search_name", new SelectArg(String.format("%s%s%s", "%", conditions.text().replace(" ", "%"), "%"))).and().eq("unknown", false);

					Where<OrmSale, UUID> where = builder.where(false);

					// Joins with and only when the select statement already placed a condition on
					// this Where.
					if (where.getClauseStackLevel() > 0)
					{
						where.and();
					}

					where.in("product", productBuilder);
				}

				return builder;
			}
		});
		// Maps the three sortable columns to orderings of the grouped query.
		adapter.setSortingStatement(new OrmQuerySortStatement<OrmSale>()
		{
			@Override
			public String getColumnName(int columnIndex)
			{
				// Header names for sorting; the indexes must match the view factory's columns.
				switch (columnIndex)
				{
					case 0:
					{
						return getString(R.string.field_product);
					}
					case 1:
					{
						return getString(R.string.field_quantity);
					}
					case 2:
					{
						return getString(R.string.field_amount);
					}
					default:
					{
						throw new IndexOutOfBoundsException("Index " + columnIndex + " out of bounds!");
					}
				}
			}

			@Override
			public int getColumnCount()
			{
				return 3;
			}

			@Override
			public QueryBuilder<OrmSale, UUID> sort(QueryBuilder<OrmSale, UUID> builder) throws Exception
			{
				// With no sort conditions, the report sorts by product name in descending order.
				int index = 0;
				boolean ascending = false;

				if (conditions != null)
				{
					index = conditions.index();
					ascending = conditions.ascending();
				}

				switch (index)
				{
					case 0:
					{
						// The product builder's order on search_name supplies the ordering once it
						// is joined through the product id.
						QueryBuilder<OrmProduct, UUID> productBuilder = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).queryBuilder();

						productBuilder.selectRaw("id").orderBy("search_name", ascending);

						builder.join("product", "id", productBuilder);

						break;
					}
					case 1:
					{
						// "quantity" here is the alias of the summed column, so rows sort by the
						// per-product total.
						builder.orderBy("quantity", ascending);

						break;
					}
					case 2:
					{
						// Likewise sorts by the summed converted amount alias.
						builder.orderBy("amount_converted", ascending);

						break;
					}
					default:
					{
						throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
					}
				}

				return builder;
			}
		});
		// Computes the footer totals over the current filtered and grouped query.
		adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmSale, UUID>>()
		{
			// Holds the single totals row between result() and release(); getResult reads it.
			private Cursor cursor;

			@Override
			public int getResultCount()
			{
				return 3;
			}

			@Override
			public void result(QueryBuilder<OrmSale, UUID> builder) throws Exception
			{
				super.result(builder);

				// Totals of quantity and amount over the whole filtered grouping
				StatementBuilder.StatementInfo statementInfo = builder.prepareStatementInfo();
				// rawQuery takes string bind arguments, so each argument of the prepared statement
				// is converted with String.valueOf of its SQL value, keeping the placeholders in
				// the wrapped statement matched in order.
				List<ArgumentHolder> argList = statementInfo.getArgList();
				String[] args = new String[argList.size()];

				for (int i = 0; i < args.length; i++)
				{
					args[i] = String.valueOf(argList.get(i).getSqlArgValue());
				}

				// Wraps the grouped statement as a subquery and sums its per-product sums, e.g.
				// rows with quantities 2 and 3 and amounts 10 and 15 give 5 and 25. The outer
				// query always returns exactly one row.
				String query = String.format(
						"SELECT %s %s FROM (%s) LIMIT 1;",
						String.format("ifnull(total(%s), 0),",
								"quantity"
						),
						String.format(
								"ifnull(total(%s), 0)",
								"amount_converted"
						),
						statementInfo.getStatement()
				);

				// Closes the cursor from a previous result before replacing it, so repeated
				// reloads do not leave open cursors.
				if (cursor != null)
				{
					if (!cursor.isClosed())
					{
						cursor.close();
					}

					cursor = null;
				}

				cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(query, args);
				// Positions on the single row so columns 0 (quantity) and 1 (amount) can be read.
				cursor.moveToFirst();
			}

			@Override
			public void release()
			{
				if (cursor != null)
				{
					if (!cursor.isClosed())
					{
						cursor.close();
					}

					cursor = null;
				}
			}

			@Override
			public String getResult(int resultIndex)
			{
				// The three result cells line up under the product, quantity and amount columns.
				switch (resultIndex)
				{
					case 0:
					{
						// Fixed label shown under the product column.
						return "Итог:";
					}
					case 1:
					{
						OrmDecimal quantity = OrmDecimal.ZERO;

						// Falls back to zero when result() has not run or release() has cleared
						// the cursor.
						if (cursor != null)
						{
							quantity = OrmDecimal.valueOf(cursor.getDouble(0));
						}

						return NumberHelper.standartFormat(quantity);
					}
					case 2:
					{
						OrmDecimal amount = OrmDecimal.ZERO;

						if (cursor != null)
						{
							amount = OrmDecimal.valueOf(cursor.getDouble(1));
						}

						return NumberHelper.standartFormat(amount);
					}
					default:
					{
						return null;
					}
				}
			}
		});
		// Both the adapter and the empty-state adapter are set before super.onCreate runs.
		this.setAdapter(adapter);
		// Shown when the query returns no rows: an icon, a title built from this fragment's title,
		// and a description.
		this.setEmptyAdapter(new DefaultEmptyAdapter()
		{
			@Override
			public Drawable getIcon()
			{
				return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_clipboard_text).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.secondary_text)).sizeDp(100);
			}

			@Override
			public String getTitle()
			{
				return RetailSalesReportFragment.this.getString(R.string.format_empty_title, RetailSalesReportFragment.this.getTitle());
			}

			@Override
			public String getSubtitle()
			{
				return RetailSalesReportFragment.this.getString(R.string.msg_sale_empty_description);
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The card grid layout is nested inside the table layout's content container.
		View layout = inflater.inflate(R.layout.fragment_table, container, false);
		View gridLayout = inflater.inflate(R.layout.fragment_card_grid, container, false);

		// Carries the fragment's enabled state onto the grid.
		gridLayout.setEnabled(isEnabled());

		ViewGroup contentContainer = layout.findViewById(R.id.content_container);

		contentContainer.addView(gridLayout);

		return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.sale_report, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The filter action opens the filter dialog; every other item goes to the base class.
		if (item.getItemId() == R.id.menu_action_filter)
		{
			showDialog(FilterDialog.newInstance());

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@NonNull
	@Override
	public String getTitle()
	{
		// Resolves the string through the platform context rather than the fragment, so it does
		// not require the fragment to be attached to an activity.
		return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_sales);
	}

	@Override
	public void onResume()
	{
		// One observer for each filter preference, so any change made in the dialog reloads the
		// report while it is resumed.
		super.onResume();

		registerObserver(FilterProductKindList, (OrmValueObserver<List<OrmProductKind>>) (previous, next) ->
		{
			this.reload().subscribe(new DisposableReloadObserver());
		});
		registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (previous, next) ->
		{
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		});
		registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (previous, next) ->
		{
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		});
		registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (previous, next) ->
		{
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		});
	}

	@Override
	public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data)
	{
		// Reloads after the sync service reports a get command with result code 0.
		if (resultCode == 0 && SyncService.instance().check(intent, GetCommand.class))
		{
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	}

	/**
	 * Edits the report filters. Draft values live in the dialog's data holder under string keys,
	 * and each edit is also written straight to the shared preferences, so closing the dialog
	 * needs no separate apply step.
	 */
	public static class FilterDialog extends OrmDialogFragment
	{
		/**
		 * Request code that ties the product-kind picker's result back to onFragmentResult.
		 */
		private static final int FRAGMENT_REQUEST_PRODUCT_KIND = 0;
		private ChipGroup cgProductKindList;
		private Chip cpAddProductKind;

		public static FilterDialog newInstance()
		{
			return new FilterDialog();
		}

		/**
		 * These accessors read and write the data holder by key. The keys "period", "periodFrom"
		 * and "periodTo" must match the ones bound through OrmMapObservable below.
		 */
		private SwitchDateTimeDialogFragment getDatePickerDialog()
		{
			return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
		}

		private void setDatePickerDialog(SwitchDateTimeDialogFragment dialog)
		{
			setValue("datePickerDialog", dialog);
		}

		@SuppressWarnings("unchecked")
		private OrmCollection<OrmProductKind> getProductKindList()
		{
			return (OrmCollection<OrmProductKind>) getValue("productKindList");
		}

		private void setProductKindList(OrmCollection<OrmProductKind> productKindList)
		{
			setValue("productKindList", productKindList);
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

		public void setPeriodTo(DateTime periodFrom)
		{
			setValue("periodTo", periodFrom);
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.dialog_sale_report_filter, container, false);
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			// Copies the stored filters into the data holder before any control is bound, so the
			// controls start with the saved values.
			setProductKindList(new OrmCollection<>(FilterProductKindList.get()));
			setPeriod(FilterPeriod.get());
			setPeriodFrom(FilterPeriodFrom.get());
			setPeriodTo(FilterPeriodTo.get());

			Toolbar toolbar = view.findViewById(R.id.toolbar);

			toolbar.setTitle(R.string.msg_filter);
			toolbar.setNavigationIcon(R.drawable.ic_action_close);
			// Closing only dismisses the dialog, because changes have already been saved as they
			// were made.
			toolbar.setNavigationOnClickListener((v) -> getDialog().dismiss());

			cgProductKindList = view.findViewById(R.id.cg_product_kind_list);
			cpAddProductKind = view.findViewById(R.id.cp_add_product_kind);

			OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
			TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
			OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
			TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
			OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

			// Opens the product kind list in ContainerActivity in selection mode without
			// pagination; the chosen kind comes back through onFragmentResult.
			cpAddProductKind.setOnClickListener((v) ->
			{
				Bundle bundle = new Bundle();

				BundleHelper.put(getActivity(), bundle, "pagination", false);
				BundleHelper.put(getActivity(), bundle, "selection", true);
				BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductKindListFragment.class.getName());

				Intent intent = new Intent(this.getContext(), ContainerActivity.class);

				intent.putExtras(bundle);
				this.startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_KIND);
			});

			{
				// Builds chips for the kinds already in the filter.
				for (OrmProductKind item : getProductKindList())
				{
					Chip chip = new Chip(this.getOrmActivity());

					// The chip id is the kind's hashCode, which lets the list observer find the
					// chip again through findViewById.
					chip.setId(item.hashCode());
					chip.setText(StringHelper.toString(item, R.string.unavailable));
					chip.setCloseIconVisible(true);
					chip.setCloseIconTintResource(R.color.white);
					// Removing from the collection fires onRemove, which removes the chip view and
					// saves the list.
					chip.setOnCloseIconClickListener((listener) -> getProductKindList().remove(item));
					chip.setTextColor(ContextCompat.getColor(this.getOrmActivity(), R.color.white));
					chip.setChipBackgroundColorResource(R.color.accent);

					// Index 0 places each new chip ahead of the views already in the group.
					cgProductKindList.addView(chip, 0);
				}
			}
			{
				// Spinner listing every OrmPeriod enumeration value.
				OrmListSpinnerAdapter<OrmPeriod> adapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmPeriod.class);

				adapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>()
				{
					@Override
					public List<OrmPeriod> select(List<OrmPeriod> list)
					{
						return OrmEnumeration.enumListByType(OrmPeriod.class);
					}
				});
				adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
				// The spinner is bound only after its values have loaded. Each change writes
				// FilterPeriod and shows the range fields only for the Period kind.
				adapter.reload().subscribe(new DisposableCompletableObserver()
				{
					@Override
					public void onComplete()
					{
						spPeriod.setAdapter(adapter);
						spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (OrmValueObserver<OrmPeriod>) (previous, next) ->
						{
							FilterPeriod.set(next);

							if (next != null && next.equals(OrmPeriod.Period))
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
			}
			{
				// Sets the initial visibility from the stored period, before the spinner's binding
				// runs.
				if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
				{
					tilPeriodFrom.setVisibility(View.VISIBLE);
				}
				else
				{
					tilPeriodFrom.setVisibility(View.GONE);
				}
				// Binds the field to the "periodFrom" key; every change is copied into
				// FilterPeriodFrom.
				etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), (OrmValueObserver<DateTime>) (previous, next) ->
				{
					FilterPeriodFrom.set(next);
				}, new OrmDateFormatter());
				etPeriodFrom.setOnClickListener((v) ->
				{
					SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());

					dialog.startAtCalendarView();

					// The picker opens on the stored lower bound, or on now when none is stored.
					DateTime defaultDateTime = FilterPeriodFrom.get();

					if (defaultDateTime == null)
					{
						defaultDateTime = DateTime.now();
					}

					// A stored value outside the picker's allowed range is cleared, and the picker
					// opens on now.
					if (defaultDateTime.isBefore(new DateTime(dialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(dialog.getMaximumDateTime())))
					{
						defaultDateTime = DateTime.now();

						FilterPeriodFrom.set(null);
					}

					dialog.setDefaultDateTime(defaultDateTime.toDate());
					dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
					{
						@Override
						public void onPositiveButtonClick(Date date)
						{
							// Truncates to the start of the chosen day, e.g. any time on a date
							// becomes 00:00:00.000 of that date. Both the preference and the bound
							// field are updated.
							DateTime value = new DateTime(date).withTimeAtStartOfDay();

							FilterPeriodFrom.set(value);
							setPeriodFrom(value);
						}

						@Override
						public void onNegativeButtonClick(Date date)
						{
						}

						@Override
						public void onNeutralButtonClick(Date date)
						{
							// The neutral button clears the lower bound in both places, leaving
							// the range open at the start.
							FilterPeriodFrom.set(null);
							setPeriodFrom(null);
						}
					});
					setDatePickerDialog(dialog);
					dialog.show(getChildFragmentManager(),  "dialog_datetime_picker_period_from");
				});
			}
			{
				if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
				{
					tilPeriodTo.setVisibility(View.VISIBLE);
				}
				else
				{
					tilPeriodTo.setVisibility(View.GONE);
				}
				// Binds the field to the "periodTo" key; every change is copied into
				// FilterPeriodTo.
				etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), (OrmValueObserver<DateTime>) (previous, next) ->
				{
					FilterPeriodTo.set(next);
				}, new OrmDateFormatter());
				etPeriodTo.setOnClickListener((v) ->
				{
					SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());

					dialog.startAtCalendarView();
					dialog.set24HoursMode(false);

					// The picker opens on the stored upper bound, or on now when none is stored.
					DateTime defaultDateTime = FilterPeriodTo.get();

					if (defaultDateTime == null)
					{
						defaultDateTime = DateTime.now();
					}

					// A stored value outside the picker's allowed range is cleared, and the picker
					// opens on now.
					if (defaultDateTime.isBefore(new DateTime(dialog.getMinimumDateTime())) || defaultDateTime.isAfter(new DateTime(dialog.getMaximumDateTime())))
					{
						defaultDateTime = DateTime.now();

						FilterPeriodTo.set(null);
					}

					dialog.setDefaultDateTime(defaultDateTime.toDate());
					dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
					{
						@Override
						public void onPositiveButtonClick(Date date)
						{
							// Extends the chosen day to 23:59:59.999, so the inclusive between in
							// the report covers that whole day.
							DateTime value = new DateTime(date).withTime(23, 59, 59, 999);

							FilterPeriodTo.set(value);
							setPeriodTo(value);
						}

						@Override
						public void onNegativeButtonClick(Date date)
						{
						}

						@Override
						public void onNeutralButtonClick(Date date)
						{
							// The neutral button clears the upper bound in both places.
							FilterPeriodTo.set(null);
							setPeriodTo(null);
						}
					});
					setDatePickerDialog(dialog);
					dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
				});
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();

			// Keeps the chips in step with the kind collection and writes the whole collection
			// back to FilterProductKindList after every change, which the report's own observer
			// answers with a reload.
			registerObserver((Observable) getProductKindList(), (Object) new ObservableList.ListObserver<OrmProductKind>()
			{
				@Override
				public void onChange(Collection<ObservableList.Change<OrmProductKind>> changes)
				{
					for (ObservableList.Change<OrmProductKind> change : changes)
					{
						// The chip is found through the hashCode id set when it was created; its
						// text and close action are refreshed for the changed value.
						Chip chip = cgProductKindList.findViewById(change.value.hashCode());

						if (chip != null)
						{
							chip.setText(StringHelper.toString(change.value, R.string.unavailable));
							chip.setOnCloseIconClickListener((listener) ->
							{
								getProductKindList().remove(change.value);
							});
						}
					}

					FilterProductKindList.set(getProductKindList());
				}

				@Override
				public void onInsert(Collection<ObservableList.Change<OrmProductKind>> changes)
				{
					for (ObservableList.Change<OrmProductKind> change : changes)
					{
						// Each inserted kind gets a chip styled the same way as the initial ones.
						Chip chip = new Chip(getOrmActivity());

						chip.setId(change.value.hashCode());
						chip.setText(StringHelper.toString(change.value, R.string.unavailable));
						chip.setCloseIconVisible(true);
						chip.setCloseIconTintResource(R.color.white);
						chip.setOnCloseIconClickListener((listener) -> getProductKindList().remove(change.value));
						chip.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.white));
						chip.setChipBackgroundColorResource(R.color.accent);

						cgProductKindList.addView(chip, 0);
					}

					FilterProductKindList.set(getProductKindList());
				}

				@Override
				public void onRemove(Collection<ObservableList.Change<OrmProductKind>> changes)
				{
					for (ObservableList.Change<OrmProductKind> change : changes)
					{
						// The chip is removed only if one with the kind's hashCode id exists.
						Chip chip = cgProductKindList.findViewById(change.value.hashCode());

						if (chip != null)
						{
							cgProductKindList.removeView(chip);
						}
					}

					FilterProductKindList.set(getProductKindList());
				}
			});
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras)
		{
			// Handles only a successful result from the product-kind picker.
			if (requestCode == FRAGMENT_REQUEST_PRODUCT_KIND && resultCode == Activity.RESULT_OK)
			{
				if (extras.containsKey("object"))
				{
					OrmProductKind productKind = (OrmProductKind) extras.unsafeGet("object");

					// A kind already in the collection is not added again; a toast names it
					// instead.
					if (getProductKindList().contains(productKind))
					{
						Toast.makeText(this.getOrmActivity(), getString(R.string.format_msg_product_kind_already_added_in_filter, StringHelper.toString(productKind)), Toast.LENGTH_LONG).show();

						return;
					}

					// Adding fires the list observer's onInsert, which creates the chip and saves
					// the filter.
					getProductKindList().add(productKind);
				}
			}
		}
	}
}
