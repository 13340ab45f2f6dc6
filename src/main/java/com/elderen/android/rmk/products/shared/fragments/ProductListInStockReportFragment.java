/*
 * Shows a table of per-product stock totals taken from the product_in_stock register, with an
 * optional reserve column and a totals footer. The select statement builds a grouped subquery that
 * sums stock per product, applies the warehouse and only-in-stock filters, and inner-joins it to
 * products. The search and sort statements then add conditions and ordering to that builder, and
 * the result statement wraps the prepared SQL in an outer sum for the footer. FilterDialog writes
 * the two filter preferences, and the fragment observes them while resumed so that every change
 * reloads the adapter. Tapping a row opens a container activity with detail report fragments for
 * that product.
 */
package com.elderen.android.rmk.products.shared.fragments;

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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRawQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ProductListInStockReportFragment extends OrmGridFragment<OrmRawResult> {

    /**
     * Warehouse chosen in the filter dialog; the default null adds no warehouse condition, so
     * stock is summed across every warehouse.
     */
    public static final OrmPreference.OrmModelPreference<OrmWarehouse> FilterWarehouse =
            new OrmPreference.OrmModelPreference<>("ProductListInStockReportFragment:filter:warehouse", null);

    /**
     * When true, the select statement keeps only products whose summed stock (minus reserve, if
     * reservation is allowed) is above zero.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock =
            new OrmPreference.OrmBooleanPreference("ProductListInStockReportFragment:filter:show_only_in_stock", false);

    /**
     * Holds its values in the dialog data holder under the keys "warehouse" and "showOnlyInStock",
     * and copies each control change straight into the matching preference, so the report reloads
     * without any confirm step.
     */
    @SuppressWarnings("unused")
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        public OrmWarehouse getWarehouse() {
            return (OrmWarehouse) getValue("warehouse");
        }

        public void setWarehouse(OrmWarehouse value) {
            setValue("warehouse", value);
        }

        public boolean isShowOnlyInStock() {
            return (Boolean) getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean value) {
            setValue("showOnlyInStock", value);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_in_stock_report_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Seeds the data holder from the preferences before any control registers, so the
            // controls open showing the filter currently in force.
            setWarehouse(FilterWarehouse.get());
            setShowOnlyInStock(FilterShowOnlyInStock.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // A tap on the navigation icon closes the dialog.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            OrmSpinnerView<OrmWarehouse> spWarehouse = view.findViewById(R.id.sp_warehouse);

            OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);

            OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> items) throws Exception {
                    // Lists only ELEMENT entries ordered by search_name, so group entries of the
                    // catalog cannot be picked as a filter.
                    WarehouseDao dao = (WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class);

                    QueryBuilder<OrmWarehouse, UUID> builder = dao.queryBuilder();

                    builder.orderBy("search_name", true);

                    Where<OrmWarehouse, UUID> where = builder.where();

                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    return builder.query();
                }
            });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmWarehouse>());
            // The spinner gets its adapter and binding only after the warehouse list has loaded,
            // so the wrapped adapter starts with the loaded items.
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Wraps the list so a "not selected" row is offered in addition to the
                    // warehouses.
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter,
                            FilterDialog.this.getActivity(),
                            OrmWarehouse.class,
                            FilterDialog.this.getString(R.string.msg_not_selected),
                            true));

                    // Binds the spinner to the "warehouse" key, and the observer pushes each new
                    // selection into FilterWarehouse, which the fragment observes to reload.
                    spWarehouse.register(new OrmMapObservable<>(FilterDialog.this.getDataHolder(), "warehouse"), (observable, value) -> FilterWarehouse.set(value), null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Same binding for the checkbox: each toggle is written to FilterShowOnlyInStock at
            // once.
            cbShowOnlyInStock.register(new OrmMapObservable<>(getDataHolder(), "showOnlyInStock"), (observable, value) -> FilterShowOnlyInStock.set(value), null);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so the filter menu item is contributed to the options menu.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // Rows are OrmRawResult values keyed by the aliases declared in the select statement:
        // product, name, search_name, sequence_number, article, in_stock and in_reserve.
        OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());

        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {
            @Override
            public int getColumnCount() {
                // The reserve column is shown only when the AllowProductReservation constant is
                // true, giving 3 columns, otherwise 2; the sort and result statements use the same
                // rule so that headers, cells and the footer line up.
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ?
                        3 : 2;
            }

            @SuppressWarnings("SameReturnValue")
            @Nullable
            @Override
            public String getColumnValue(Context context, OrmRawResult item, int column) {
                // Column 0 is the product name, or the unavailable text when it is missing;
                // columns 1 and 2 format the summed stock and reserve.
                switch (column) {
                    case 0:
                        return StringHelper.toString(item.get("name"), R.string.unavailable);
                    case 1:
                        return NumberHelper.standartFormat(item.get("in_stock"));
                    case 2:
                        return NumberHelper.standartFormat(item.get("in_reserve"));
                }
                return null;
            }

            @Override
            public void formatColumn(Context context, TextView view, OrmRawResult item, int column) {
                super.formatColumn(context, view, item, column);

                // Colours every cell of the row, not only the stock cell; for example, in_stock 0
                // or -2 paints the row with negative_selection, while 1.5 keeps primary_text. The
                // cast relies on the select statement wrapping in_stock in ifnull(..., 0).
                if (((Number) item.get("in_stock")).doubleValue() <= 0D) {
                    view.setTextColor(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.negative_selection));
                } else {
                    view.setTextColor(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.primary_text));
                }
            }

        });

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {
            @Override
            public void onClick(OrmRawResult item, View view, int position) {
                try {
                    ProjectHelper helper = ProjectHelper.instance();

                    ProductDao dao = (ProductDao) helper.getDao(OrmProduct.class);

                    // "product" holds the product id as a string, taken from the joined register
                    // column, so it is parsed back to a UUID for the lookup.
                    OrmProduct entity = dao.queryForId(UUID.fromString((String) item.get("product")));

                    if (entity != null) {
                        boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

                        Bundle arguments = new Bundle();

                        // The container shows one detail fragment per class name; reserve details
                        // are added only when reservation is allowed, matching the table's third
                        // column.
                        if (allowProductReservation) {
                            BundleHelper.put(getActivity(),
                                    arguments,
                                    "fragmentClasses",
                                    new String[]{
                                            ProductInStockReportFragment.class.getName(),
                                            ProductInReserveReportFragment.class.getName()
                                    });
                        } else {
                            BundleHelper.put(getActivity(),
                                    arguments,
                                    "fragmentClasses",
                                    new String[]{
                                            ProductInStockReportFragment.class.getName()
                                    });
                        }

                        // The opened fragments receive the product entity, and the activity title
                        // is the product's string form.
                        BundleHelper.put(getActivity(), arguments, "object", entity);
                        BundleHelper.put(getActivity(), arguments, "title", StringHelper.toString(entity, R.string.unavailable));

                        Intent intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(arguments);

                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds the base query the search, sort and result statements then extend, so any alias
        // changed here must also change in those statements and in the view factory.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> builder) throws Exception {
                ProjectHelper helper = ProjectHelper.instance();

                ProductInStockDao productInStockDao = (ProductInStockDao) helper.getDao(OrmProductInStock.class);

                ProductDao productDao = (ProductDao) helper.getDao(OrmProduct.class);

                QueryBuilder<OrmProductInStock, UUID> innerBuilder = productInStockDao.queryBuilder();

                innerBuilder.subquery();

                // total() sums per product and yields 0.0 rather than NULL for empty input, so
                // every group has numeric sums.
                innerBuilder.selectRaw(
                        "product",
                        "total(in_stock) as in_stock",
                        "total(in_reserve) as in_reserve");

                innerBuilder.groupBy("product");

                Where<OrmProductInStock, UUID> innerWhere = innerBuilder.where();

                OrmWarehouse filterWarehouseValue = FilterWarehouse.get();

                if (filterWarehouseValue != null) {
                    // Warehouse filtering sits in WHERE, so it limits the rows before grouping and
                    // the sums cover only the chosen warehouse.
                    innerWhere.eq("warehouse", filterWarehouseValue);
                }

                // HAVING tests the group sums after aggregation. With reservation, stock 5 and
                // reserve 5 gives 0 and the product is dropped; without it, stock 5 keeps the
                // product.
                if (FilterShowOnlyInStock.get()) {
                    boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

                    if (allowProductReservation) {
                        innerBuilder.having("total(in_stock) - total(in_reserve) > 0");
                    } else {
                        innerBuilder.having("total(in_stock) > 0");
                    }
                }

                // With no warehouse chosen nothing was added to the where, so it is removed and
                // the subquery is prepared without a WHERE clause.
                if (innerWhere.getClauseStackLevel() == 0) {
                    innerBuilder.setWhere(null);
                }

                QueryBuilder<OrmProduct, UUID> builder1 = productDao.queryBuilder();

                builder1.selectRaw(
                        "`product_in_stock`.`product` as product",
                        "`product`.`name` as name",
                        "`product`.`search_name` as search_name",
                        "`product`.`sequence_number` as sequence_number",
                        "`product`.`article` as article",
                        "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
                        "ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve");

                // Joins product.id to the subquery's product column; being an INNER join, products
                // without any register rows after filtering do not appear at all.
                builder1.join("id", "product",
                        innerBuilder, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);

                return builder1;
            }
        });

        // Spaces become wildcards, so "red tea" becomes the pattern "%red%tea%", which also
        // matches "red green tea"; an empty or missing text leaves the builder unchanged.
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> builder) throws Exception {
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    ProjectHelper helper = ProjectHelper.instance();

                    ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) helper.getDao(OrmProductBarcode.class);

                    QueryBuilder productBarcodeQueryBuilder = productBarcodeDao.queryBuilder();

                    // The barcode subquery selects the product ids whose barcode matches the
                    // pattern, and its bound argument supplies the first placeholder of the raw
                    // clause below.
                    productBarcodeQueryBuilder.selectRaw("product").where()
                            .like("barcode", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // w captures the where already on the builder before builder.where() starts a
                    // new one. The four SelectArgs fill, in order, the barcode subquery
                    // placeholder and the three LIKE placeholders, so their count must match.
                    Where<?, UUID> w = builder.where(false);
                    Where<?, UUID> where = builder.where();

                    where.raw(String.format(Locale.getDefault(), "(%s OR %s OR %s OR %s)",
                            "`product_in_stock`.`product` IN (" + productBarcodeQueryBuilder.prepareStatementString() + ")",
                            "`product`.`search_name` LIKE ?",
                            "`product`.`sequence_number` LIKE ?",
                            "`product`.`article` LIKE ?"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"));

                    // Clauses added earlier are ANDed back onto the search condition so they still
                    // apply.
                    if (w.getClauseStackLevel() > 0) {
                        where.and().raw(w.getStatement());
                    }
                }

                return builder;
            }
        });

        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {
            @Override
            public int getColumnCount() {
                // Same column-count rule as the view factory; an index outside 0 to 2 throws in
                // both getColumnName and sort.
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ?
                        3 : 2;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.catalog_product);
                    case 1:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
                    case 2:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_reserve);
                    default:
                        throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
                }
            }

            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> builder) throws Exception {
                // Without sort conditions, rows are ordered by search_name ascending.
                int index = 0;

                boolean ascending = true;

                if (getConditions() != null) {
                    index = getConditions().index();
                    ascending = getConditions().ascending();
                }

                // Orders by the outer aliases, so the stock and reserve columns sort by their
                // summed values rather than by individual register rows.
                switch (index) {
                    case 0:
                        builder.orderByRaw("search_name " + (ascending ? "ASC" : "DESC"));
                        break;
                    case 1:
                        builder.orderByRaw("in_stock " + (ascending ? "ASC" : "DESC"));
                        break;
                    case 2:
                        builder.orderByRaw("in_reserve " + (ascending ? "ASC" : "DESC"));
                        break;
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                return builder;
            }
        });

        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {
            @Override
            public int getResultCount() {
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ?
                        3 : 2;
            }

            // Holds the single-row footer result between result() and getResult(), and is closed
            // by release() or by the next result() call.
            private Cursor cursor;

            @Override
            public String getResult(int index) throws Exception {
                switch (index) {
                    case 0:
                        return ProductListInStockReportFragment.this.getString(R.string.field_total);
                    case 1:
                        // Cursor column 0 is the total stock and column 1 the total reserve; with
                        // no cursor the footer shows 0.
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0D);
                    case 2:
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(1) : 0D);
                    default:
                        return null;
                }
            }

            @Override
            public void result(QueryBuilder<?, UUID> builder) throws Exception {
                super.result(builder);

                // Reuses the fully prepared list query, including search conditions and ordering,
                // as a subquery, so the footer sums exactly the rows shown. For example, rows with
                // stock 3 and 4 give a footer of 7.
                StatementBuilder.StatementInfo info = builder.prepareStatementInfo();

                String stmt = "SELECT ifnull(total(in_stock), 0),ifnull(total(in_reserve), 0) FROM(" + info.getStatement();

                List<ArgumentHolder> argList = info.getArgList();

                String[] args = new String[argList.size()];

                // rawQuery takes only string arguments, so each bound value is converted to text
                // in placeholder order.
                for (int i = 0; i < args.length; i++) {
                    args[i] = String.valueOf(argList.get(i).getSqlArgValue());
                }

                stmt += ") LIMIT 1;";

                // The previous footer cursor is closed before it is replaced, so each reload holds
                // at most one open cursor.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }

                ProjectHelper helper = ProjectHelper.instance();

                cursor = helper.getDatabaseHelper().getReadableDatabase().rawQuery(stmt, args);

                // Positions on the one result row so that getResult can read its columns directly.
                cursor.moveToFirst();
            }

            @Override
            public void release() {
                // Closes the footer cursor and clears it, so a later getResult falls back to 0
                // until result() runs again.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }
            }
        });

        setAdapter(adapter);

        // The empty state shows a clipboard icon and title texts built from this report's title.
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return ProductListInStockReportFragment.this.getString(R.string.format_empty_title, ProductListInStockReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return ProductListInStockReportFragment.this.getString(R.string.format_msg_empty_description, ProductListInStockReportFragment.this.getTitle().toLowerCase());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The card grid is nested inside the table layout's content container, and the table
        // layout is what the fragment returns.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_table, container, false);

        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid's enabled state follows the fragment's isEnabled value at creation time.
        gridView.setEnabled(isEnabled());

        ViewGroup mainContainer = mainView.findViewById(R.id.content_container);

        mainContainer.addView(gridView);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.product_in_stock_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_filter) {
            // The dialog applies changes through the preferences, and the observers registered in
            // onResume reload the list.
            showDialog(FilterDialog.newInstance());

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so events are only handled while the
        // fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // Any change to either filter preference reloads the adapter, and the select statement
        // reads the new preference values again when it runs.
        registerObserver(FilterWarehouse, (OrmValueObserver<OrmWarehouse>) (observable, value) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterShowOnlyInStock, (OrmValueObserver<Boolean>) (observable, value) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int operation, Intent intent, int resultCode, Bundle resultData) {
        super.onServiceCallback(operation, intent, resultCode, resultData);

        // Only a successful result (code 0) for a sync GetCommand invalidates the report, so fresh
        // register data is shown after a download.
        if (resultCode == 0) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                invalidate();
            }
        }
    }

}
