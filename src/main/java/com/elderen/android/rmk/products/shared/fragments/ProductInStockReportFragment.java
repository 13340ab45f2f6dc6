/*
 * Shows a grid report of how much of the parent screen's product is in stock, read as grouped
 * totals from the in-stock register. onCreate builds one OrmQueryRecyclerAdapter and gives it a
 * view factory, select, sort and footer (result) statement. It picks one of two sets: when the
 * product's feature option is NotUsed, rows are grouped by warehouse; otherwise they are grouped
 * by feature and warehouse. The select sums in_stock per group, the sort joins a catalog ordered
 * by search_name or orders by that sum, and the footer wraps the prepared select to total it. A
 * successful GetCommand sync callback reloads the adapter.
 */
package com.elderen.android.rmk.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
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

public class ProductInStockReportFragment extends OrmGridFragment<OrmProductInStock> implements SyncServiceCallbackListener {

    /**
     * Reads the parent's "object" value and casts it, with no caching, so every cell, select and
     * footer call fetches it again; if the parent holds no product, the dereference at the feature
     * check in onCreate fails.
     */
    public OrmProduct getProduct() {
        return (OrmProduct) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OrmQueryRecyclerAdapter<OrmProductInStock> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductInStock.class);

        // Only an explicit NotUsed takes the two-column warehouse layout; a null feature option
        // falls through to the three-column feature layout.
        if (getProduct().getUseFeatureOption() != null && getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {

            adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public String getColumnValue(Context context, OrmProductInStock instance, int column) {
                    // Column 0 is the warehouse and column 1 is the summed stock followed by the
                    // product's unit, with R.string.unavailable passed for a missing warehouse or
                    // unit.
                    switch (column) {
                        case 0:
                            return StringHelper.toString((instance.getWarehouse()), R.string.unavailable);
                        case 1:
                            return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(instance.getInStock()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
                    }
                    // Any column outside 0..1 yields null.
                    return null;
                }
            });

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {

                @Override
                public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Limits the register rows to the current product before grouping, so the
                    // totals never mix products.
                    builder.where().eq("product", getProduct());
                    // The sum is aliased back to in_stock so the sort on the stock column and the
                    // footer query see the grouped total rather than individual register rows.
                    builder.selectRaw("product", "warehouse", "total(in_stock) as in_stock");

                    // Grouping by product and warehouse turns all register movements for one
                    // warehouse into a single row, e.g. rows of +10 and -4 in warehouse A become
                    // one row showing 6.
                    builder.groupBy("product");
                    builder.groupBy("warehouse");

                    // Drops groups whose sum is zero, e.g. +5 and -5 in one warehouse leave no
                    // row; since SQLite total() gives 0.0 when every value is null, such groups
                    // are dropped too.
                    builder.having(String.format(Locale.getDefault(), "%s <> 0", "total(in_stock)"));
                    return builder;
                }
            });

            adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public String getColumnName(int index) {
                    switch (index) {
                        case 0:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
                        case 1:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
                    }
                    throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                @Override
                public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // With no sort conditions the list falls back to column 0, ascending.
                    int index = 0;
                    boolean ascending = true;
                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }
                    switch (index) {
                        case 0:
                            WarehouseDao productDao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
                            // Warehouse order comes from joining a warehouse query that selects
                            // only ids and orders by search_name, so rows follow the warehouse's
                            // search name rather than its id.
                            QueryBuilder<OrmWarehouse, UUID> subBuilder = productDao.queryBuilder().selectRaw("id").orderBy("search_name", ascending);

                            // This join uses the default inner join, so a row whose warehouse id
                            // matches no warehouse record is left out while sorting by this
                            // column.
                            builder.join("warehouse", "id", subBuilder);
                            return builder;

                        case 1:
                            // in_stock here is the alias of the summed column, so the order is by
                            // each group's total.
                            builder.orderBy("in_stock", ascending);
                            return builder;
                    }
                    // Reached only for an index other than 0 or 1, which matches the two sortable
                    // columns.
                    throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            });

            adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                // Holds the single-row footer result between result() and getResult(); it is
                // replaced on each result() call and closed in release().
                private Cursor cursor;

                @Override
                public int getResultCount() {
                    return 2;
                }

                @Override
                public String getResult(int column) throws Exception {
                    switch (column) {
                        case 0:
                            // The label column shows a fixed literal rather than a string
                            // resource.
                            return "Итог:";
                        case 1:
                            // Before result() has run, or after release(), the footer shows 0.
                            double result = cursor != null ? cursor.getDouble(0) : 0;
                            return NumberHelper.standartFormat(result);
                    }
                    return null;
                }

                @Override
                public void result(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Lets the base statement do its own work before the footer query is built
                    // from the same builder.
                    super.result(builder);

                    // Wraps the grouped select as a subquery and totals its in_stock column, so
                    // the footer equals the sum of the visible rows, e.g. rows of 6 and 3 give 9;
                    // zero groups are already gone.
                    String query = "SELECT ifnull(total(in_stock), 0) FROM(" + builder.prepareStatementString();
                    query = query + ") LIMIT 1;";

                    // Closes the previous footer cursor before a new one is opened, so reloads do
                    // not leave cursors open.
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = null;
                    }
                    cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
                    // Moves to the only row so getResult can read column 0 directly.
                    cursor.moveToFirst();
                }

                @Override
                public void release() {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = null;
                    }
                }
            });

        } else {

            // Feature layout: column 0 is the feature, column 1 the warehouse and column 2 the
            // summed stock with the unit.
            adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {

                @Override
                public int getColumnCount() {
                    return 3;
                }

                @Override
                public String getColumnValue(Context context, OrmProductInStock instance, int column) {
                    switch (column) {
                        case 0:
                            return StringHelper.toString((instance.getFeature()), R.string.unavailable);
                        case 1:
                            return StringHelper.toString((instance.getWarehouse()), R.string.unavailable);
                        case 2:
                            return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(instance.getInStock()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
                    }
                    return null;
                }
            });

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {

                @Override
                public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    builder.where().eq("product", getProduct());
                    // Adds feature to the selected keys so each row is one feature-and-warehouse
                    // pair, aliased back to in_stock as in the other branch.
                    builder.selectRaw("product", "feature", "warehouse", "total(in_stock) as in_stock");

                    builder.groupBy("product");
                    builder.groupBy("feature");
                    // Grouping by all three keys means the same warehouse can appear once per
                    // feature, e.g. sizes S and M in warehouse A give two rows.
                    builder.groupBy("warehouse");

                    // Same zero filter as the warehouse-only branch, applied per
                    // feature-and-warehouse group.
                    builder.having(String.format(Locale.getDefault(), "%s <> 0", "total(in_stock)"));
                    return builder;
                }
            });

            adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {

                @Override
                public int getColumnCount() {
                    return 3;
                }

                @Override
                public String getColumnName(int index) {
                    switch (index) {
                        case 0:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_product_feature);
                        case 1:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
                        case 2:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
                    }
                    throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                @Override
                public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    // Default sort is the feature column, ascending, when no conditions are set.
                    int index = 0;
                    boolean ascending = true;
                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }
                    switch (index) {
                        case 0:
                            ProductFeatureDao designationDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                            QueryBuilder<OrmProductFeature, UUID> subBuilder = designationDao.queryBuilder().selectRaw("id").orderBy("search_name", ascending);

                            // A left join keeps register rows whose feature is empty or unmatched,
                            // so sorting by feature does not hide stock without a feature.
                            builder.join("feature", "id", subBuilder, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
                            return builder;
                        case 1:
                            WarehouseDao productDao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);
                            QueryBuilder<OrmWarehouse, UUID> warehouseBuilder = productDao.queryBuilder().selectRaw("id").orderBy("search_name", ascending);

                            // The warehouse sort uses an inner join, so rows with no matching
                            // warehouse record drop out while this column is the sort key.
                            builder.join("warehouse", "id", warehouseBuilder);
                            return builder;
                        case 2:
                            builder.orderBy("in_stock", ascending);
                            return builder;
                    }
                    // Reached only for an index outside 0..2, the three sortable columns.
                    throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            });

            adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
                private Cursor cursor;

                @Override
                public int getResultCount() {
                    return 3;
                }

                @Override
                public String getResult(int column) throws Exception {
                    switch (column) {
                        case 0:
                            return "Итог:";
                        case 1:
                            // The warehouse column of the footer stays blank so the total lines up
                            // under the stock column.
                            return "";
                        case 2:
                            double result = cursor != null ? cursor.getDouble(0) : 0;
                            return NumberHelper.standartFormat(result);
                    }
                    return null;
                }

                @Override
                public void result(QueryBuilder<OrmProductInStock, UUID> builder) throws Exception {
                    super.result(builder);

                    // Same wrapping as the warehouse-only footer; the total covers every
                    // feature-and-warehouse row that survived the zero filter.
                    String query = "SELECT ifnull(total(in_stock), 0) FROM(" + builder.prepareStatementString();
                    query = query + ") LIMIT 1;";

                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = null;
                    }
                    cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
                    cursor.moveToFirst();
                }

                @Override
                public void release() {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = null;
                    }
                }
            });
        }

        // The adapter with all four statements attached is handed to the grid before the
        // superclass onCreate runs below.
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                // Icon for the empty state, tinted with the grid's color and sized at 100dp.
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_clipboard_text).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                // Builds the empty-state title by putting the in-stock field name into the
                // empty-title format string.
                return ProductInStockReportFragment.this.getString(R.string.format_empty_title, ProductInStockReportFragment.this.getString(R.string.field_in_stock));
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });
        // Runs after the adapter and empty adapter are installed, so the base fragment sees both
        // when it sets itself up.
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        // The title comes from the application context, so it does not depend on the fragment
        // being attached.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table layout is the outer frame; the card grid layout is inflated separately and
        // placed inside its content_container.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View root = inflater.inflate(R.layout.fragment_card_grid, container, false);
        // The grid root copies the fragment's enabled state at inflation time.
        root.setEnabled(isEnabled());

        ViewGroup tableContainer = view.findViewById(R.id.content_container);
        tableContainer.addView(root);
        return view;
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        // Reloads only when the finished command is a GetCommand and the result code is 0; other
        // services and failed requests leave the list unchanged.
        if (SyncService.instance().check(intent, GetCommand.class) && resultCode == 0) {
            // The reload is asynchronous and its result is handed to a DisposableReloadObserver.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}
