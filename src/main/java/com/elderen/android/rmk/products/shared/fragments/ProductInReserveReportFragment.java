/*
 * Shows the reserved quantities of the product taken from the parent value "object", summed per
 * warehouse and, when the product uses features, per feature as well. onCreate builds one
 * OrmQueryRecyclerAdapter and picks one of two matching sets of view factory, select, sort and
 * result statements: three columns with features, two without. In each set the column indexes
 * agree across cells, sort keys and footer cells. The result statement runs its own raw SQL total
 * over the grouped query and holds a cursor until release. A sync callback for a GetCommand with
 * result code 0 reloads the adapter.
 */
package com.elderen.android.rmk.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.Locale;
import java.util.UUID;

/**
 * Товар, находящийся в резерве
 */
public class ProductInReserveReportFragment extends OrmGridFragment<OrmProductInStock> implements SyncServiceCallbackListener {
    /**
     * Возвращает родительский товар
     */
    public OrmProduct getProduct() {
        // Each call reads the parent value again and casts it, so a value that is not an
        // OrmProduct throws ClassCastException. A null product makes the first check in onCreate
        // throw NullPointerException.
        return (OrmProduct) getParentValue("object");
    }

    //region Overrides of OrmGridFragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // One adapter serves both layouts. Only its statements differ, and all of them are set
        // before the adapter is handed to setAdapter.
        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductInStock.class);

        // A null option counts as using features. Only NotUsed selects the two-column layout.
        if (getProduct().getUseFeatureOption() == null || !getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
            //region ===================== С характеристикой =====================

            adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
                //region Overrides of TableViewFactory
                @Override
                public String getColumnValue(Context context, OrmProductInStock item, int index) {
                    // Indexes 0, 1 and 2 are the feature, warehouse and reserve columns, the same
                    // order the sort and result statements use. Any other index yields null.
                    switch (index) {
                        case 0:
                            return StringHelper.toString(item.getFeature(), R.string.unavailable);

                        case 1:
                            return StringHelper.toString(item.getWarehouse(), R.string.unavailable);

                        case 2:
                            // The row cell is the formatted summed reserve, a space, then the
                            // product's unit. If the unit is missing, the R.string.unavailable
                            // text takes its place.
                            return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(item.getInReserve()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
                    }

                    return null;
                }

                @Override
                public int getColumnCount() {
                    return 3;
                }
                //endregion
            });

            //region Select
            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                //region Overrides of OrmSelectStatement
                @Override
                public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Limits the register rows to the current product before grouping.
                    builder.where().eq("product", getProduct());

                    // SQLite total() always returns a float and gives 0.0 rather than NULL for
                    // all-NULL input. The alias in_reserve lets the sum map back to the model's
                    // field and be named in the having and orderBy clauses.
                    builder.selectRaw("product",
                            "feature",
                            "warehouse",
                            "total(in_reserve) as in_reserve");

                    // Grouping folds every register movement into one row per product, feature and
                    // warehouse. For example, movements of +5 and -2 for one feature and warehouse
                    // become a single row of 3.
                    builder.groupBy("product");
                    builder.groupBy("feature");
                    builder.groupBy("warehouse");

                    // Builds the clause "in_reserve <> 0", which drops groups whose movements
                    // cancel out, such as +5 and -5. Negative sums stay visible.
                    builder.having(String.format(Locale.getDefault(), "%s <> 0", "in_reserve"));

                    return builder;
                }
                //endregion
            });
            //endregion

            //region Sorting
            adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                //region Overrides of OrmSortStatement
                @Override
                public String getColumnName(int index) {
                    // Column titles are read through the platform context, not the fragment, so
                    // they follow the same resources as getTitle.
                    Resources resources = ElderenPlatform.instance().getContext().getResources();

                    switch (index) {
                        case 0:
                            return resources.getString(R.string.field_product_feature);

                        case 1:
                            return resources.getString(R.string.field_warehouse);

                        case 2:
                            return resources.getString(R.string.field_in_reserve);

                        default:
                            // Only indexes 0 to 2 are valid, matching getColumnCount.
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }

                @Override
                public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // With no sort conditions set, the report sorts by column 0 ascending.
                    int index = 0;
                    boolean ascending = true;

                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }

                    switch (index) {
                        case 0:
                            // Feature order comes from a joined feature query ordered by
                            // search_name. The LEFT join keeps reserve rows whose feature finds no
                            // match instead of dropping them.
                            builder.join("feature",
                                    "id",
                                    ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).queryBuilder()
                                            .selectRaw("id")
                                            .orderBy("search_name", ascending),
                                    QueryBuilder.JoinType.LEFT,
                                    QueryBuilder.JoinWhereOperation.AND);
                            break;

                        case 1:
                            // This join uses ORMLite's default inner join, so rows without a
                            // matching warehouse drop out of this sort, unlike the feature case.
                            builder.join("warehouse",
                                    "id",
                                    ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder()
                                            .selectRaw("id")
                                            .orderBy("search_name", ascending));
                            break;

                        case 2:
                            // Sorts on the aliased sum, not on the raw per-row column.
                            builder.orderBy("in_reserve", ascending);
                            break;

                        default:
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }

                    return builder;
                }

                @Override
                public int getColumnCount() {
                    return 3;
                }
                //endregion
            });
            //endregion

            //region Итого
            adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                // Holds the one-row total between result and getResult, and stays open until the
                // next result or release.
                private Cursor cursor;

                //region Overrides of OrmResultStatement
                @Override
                public void result(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    super.result(builder);

                    // The grouped and filtered query becomes a subquery, so the footer sums the
                    // sums after the having clause has run. For example, groups of 3 and 7 give
                    // 10, and a group that cancels to 0 adds nothing.
                    String statement = "SELECT ifnull(total(in_reserve), 0) FROM(" + builder.prepareStatementString();

                    statement += ") LIMIT 1;";

                    // Closes any cursor from an earlier result call before replacing it, so
                    // repeated reloads do not leave cursors open.
                    if (this.cursor != null) {
                        if (!this.cursor.isClosed())
                            this.cursor.close();

                        this.cursor = null;
                    }

                    this.cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(statement, null);
                    // Moves to the single row so getResult can read column 0 directly.
                    this.cursor.moveToFirst();
                }

                @Override
                public void release() {
                    // After release the cursor is null, and getResult falls back to 0.0.
                    if (this.cursor != null) {
                        if (!this.cursor.isClosed())
                            this.cursor.close();

                        this.cursor = null;
                    }
                }

                @Override
                public int getResultCount() {
                    // Three footer cells, one under each table column.
                    return 3;
                }

                @Override
                public String getResult(int index) throws Exception {
                    switch (index) {
                        case 0:
                            // The label sits under the feature column and an empty cell under the
                            // warehouse column, so the total lines up with the reserve column.
                            return "Итог:";

                        case 1:
                            return "";

                        case 2:
                            // The footer total has no unit, unlike the row cells. With no cursor
                            // it shows 0.0 formatted.
                            return NumberHelper.standartFormat(this.cursor != null ? this.cursor.getDouble(0) : 0.0);

                        default:
                            return null;
                    }
                }
                //endregion
            });
            //endregion

            //endregion
        } else {
            //region ===================== Без характеристики =====================

            adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
                //region Overrides of TableViewFactory
                @Override
                public String getColumnValue(Context context, OrmProductInStock item, int index) {
                    // Two columns, warehouse and reserve. The indexes match the sort and result
                    // statements below, and any other index yields null.
                    switch (index) {
                        case 0:
                            return StringHelper.toString(item.getWarehouse(), R.string.unavailable);

                        case 1:
                            // Same cell text as the feature layout: the formatted sum, a space and
                            // the unit, or the unavailable text.
                            return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(item.getInReserve()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
                    }

                    return null;
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }
                //endregion
            });

            //region Select
            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                //region Overrides of OrmSelectStatement
                @Override
                public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Rows for the current product only.
                    builder.where().eq("product", getProduct());

                    // Without feature in the select and grouping, reserves for all features of a
                    // warehouse merge into one row.
                    builder.selectRaw("product",
                            "warehouse",
                            "total(in_reserve) as in_reserve");

                    builder.groupBy("product");
                    builder.groupBy("warehouse");

                    // As in the feature layout, warehouses whose reserve sums to 0 are hidden.
                    builder.having(String.format(Locale.getDefault(), "%s <> 0", "in_reserve"));

                    return builder;
                }
                //endregion
            });
            //endregion

            //region Sorting
            adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                //region Overrides of OrmSortStatement
                @Override
                public String getColumnName(int index) {
                    Resources resources = ElderenPlatform.instance().getContext().getResources();

                    switch (index) {
                        case 0:
                            return resources.getString(R.string.field_warehouse);

                        case 1:
                            return resources.getString(R.string.field_in_reserve);

                        default:
                            // Valid indexes are 0 and 1 only.
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }

                @Override
                public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Defaults to warehouse ascending when no conditions are set.
                    int index = 0;
                    boolean ascending = true;

                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }

                    switch (index) {
                        case 0:
                            // Inner join on a warehouse query ordered by search_name, the same as
                            // the warehouse sort in the feature layout.
                            builder.join("warehouse",
                                    "id",
                                    ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder()
                                            .selectRaw("id")
                                            .orderBy("search_name", ascending));
                            break;

                        case 1:
                            // Orders by the aliased sum.
                            builder.orderBy("in_reserve", ascending);
                            break;

                        default:
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }

                    return builder;
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }
                //endregion
            });
            //endregion

            //region Итого
            adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                private Cursor cursor;

                //region Overrides of OrmResultStatement
                @Override
                public void result(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    super.result(builder);

                    // The same subquery total as the feature layout, here over warehouse groups.
                    String statement = "SELECT ifnull(total(in_reserve), 0) FROM(" + builder.prepareStatementString();

                    statement += ") LIMIT 1;";

                    // Replaces any earlier cursor only after closing it.
                    if (this.cursor != null) {
                        if (!this.cursor.isClosed())
                            this.cursor.close();

                        this.cursor = null;
                    }

                    this.cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(statement, null);
                    // Positions on the single total row for getResult.
                    this.cursor.moveToFirst();
                }

                @Override
                public void release() {
                    // Closes and clears the cursor, so later getResult calls show 0.0.
                    if (this.cursor != null) {
                        if (!this.cursor.isClosed())
                            this.cursor.close();

                        this.cursor = null;
                    }
                }

                @Override
                public int getResultCount() {
                    // Two footer cells match the two columns.
                    return 2;
                }

                @Override
                public String getResult(int index) throws Exception {
                    switch (index) {
                        case 0:
                            return "Итог:";

                        case 1:
                            // The total goes under the reserve column, or 0.0 when there is no
                            // cursor.
                            return NumberHelper.standartFormat(this.cursor != null ? this.cursor.getDouble(0) : 0.0);

                        default:
                            return null;
                    }
                }
                //endregion
            });
            //endregion

            //endregion
        }

        // The adapter goes in with whichever statement set the product's feature option chose
        // above.
        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty state shows a 100 dp clipboard icon tinted with getColor.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The empty title fills R.string.format_empty_title with the localized in_reserve
                // field name.
                return ProductInReserveReportFragment.this.getString(R.string.format_empty_title, ProductInReserveReportFragment.this.getString(R.string.field_in_reserve));
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });

        // The base onCreate runs only after the adapter and empty adapter are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_reserve_plural);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts are inflated without attaching. The card grid is then added to the table
        // layout's content_container by hand.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid's enabled state follows the fragment's isEnabled at the time the view is
        // created.
        gridView.setEnabled(isEnabled());

        ViewGroup content = (ViewGroup) view.findViewById(R.id.content_container);

        content.addView(gridView);

        return view;
    }

    @Override
    public void onServiceCallback(int id, Intent source, int resultCode, Bundle data) {
        // Only GetCommand callbacks with result code 0 reload the data. Any other command or code
        // is ignored. The reload is subscribed with a DisposableReloadObserver.
        if (SyncService.instance().check(source, GetCommand.class)) {
            if (resultCode == 0) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
    //endregion
}
