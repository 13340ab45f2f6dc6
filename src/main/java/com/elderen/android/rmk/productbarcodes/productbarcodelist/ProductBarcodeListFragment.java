/*
 * Shows product barcodes as a two-column list, limited to the parent's "product" value when one is
 * set, and opens ProductBarcodeActivity to view, create or open a scanned barcode. onCreate sets
 * up the whole adapter: the cell text, the base product filter, the text search, a sort header
 * that is switched off, the empty-state view and, when the DAO allows it, a create action. Scanner
 * and camera barcode events reach this fragment only between onResume and onPause, because that is
 * when it is registered on the platform event bus. The list reloads after a create-request result
 * of RESULT_OK, or after a sync callback for a GetCommand.
 */
package com.elderen.android.rmk.productbarcodes.productbarcodelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productbarcodes.productbarcode.ProductBarcodeActivity;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.UUID;

public class ProductBarcodeListFragment extends OrmGridFragment<OrmProductBarcode> {
    /**
     * Request code used both by the create action and by scan-opened barcodes. onFragmentResult
     * reloads the list only for this code together with RESULT_OK.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Returns null when no parent product is set. The list is then unfiltered, and a new barcode
     * gets no product and no preset unit.
     */
    private OrmProduct getProduct() {
        return getParentValue("product");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /// <editor-fold defaultstate="collapsed" desc="Adapter">
        OrmQueryRecyclerAdapter<OrmProductBarcode> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductBarcode.class);
        adapter.setViewFactory(new TableViewFactory<OrmProductBarcode>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmProductBarcode item, int index) {
                switch (index) {
                    case 0:
                        // Column 0 joins product, feature and unit with commas. The feature part
                        // is left out when it is null, so product "Milk", feature "Large", unit
                        // "pcs" gives "Milk,Large,pcs", and "Milk,pcs" without a feature. A
                        // missing product or unit shows the unavailable string.
                        return item.getFeature() != null ?
                                Joiner.on(",").join(new String[]{StringHelper.toString(item.getProduct(), R.string.unavailable), StringHelper.toString(item.getFeature()), StringHelper.toString(item.getUnit(), R.string.unavailable)}) :
                                Joiner.on(",").join(new String[]{StringHelper.toString(item.getProduct(), R.string.unavailable), StringHelper.toString(item.getUnit(), R.string.unavailable)});
                    case 1:
                        return StringHelper.toString(item.getBarcode(), R.string.unavailable);
                }
                // Any index other than 0 or 1 yields null. getColumnCount returning 2 keeps calls
                // within that range.
                return null;
            }
        });
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductBarcode>() {
            @Override
            public void onClick(OrmProductBarcode item, View view, int position) {
                Bundle bundle = new Bundle();
                // A row tap passes the row object under "object" and starts the activity with
                // plain startActivity. No request code is attached, so its result never triggers
                // the reload in onFragmentResult.
                BundleHelper.put(null, bundle, "object", item);

                Intent intent = new Intent(getActivity(), ProductBarcodeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onLongClick(OrmProductBarcode item, View view, int position) {

            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductBarcode, UUID>>() {
            @Override
            public QueryBuilder<OrmProductBarcode, UUID> select(QueryBuilder<OrmProductBarcode, UUID> builder) throws Exception {
                OrmProduct product = getProduct();
                if (product != null) {
                    Where<OrmProductBarcode, UUID> where = builder.where();
                    // If the where already holds a clause, and() chains the product condition onto
                    // it rather than starting a separate one.
                    if (where.getClauseStackLevel() > 0) where.and();
                    where.eq("product", product.getId());
                }
                return builder;
            }
        });

        // Search
        OrmQuerySearchStatement<OrmProductBarcode> query_statement = new OrmQuerySearchStatement<OrmProductBarcode>() {
            @Override
            public QueryBuilder<OrmProductBarcode, UUID> search(QueryBuilder<OrmProductBarcode, UUID> builder) throws Exception {
                // Search changes the query only for non-empty text. Otherwise the builder comes
                // back unchanged.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    Where where = builder.where();

                    SelectArg selectArg = new SelectArg();
                    // Each space becomes a wildcard, so "red box" turns into "%red%box%" and
                    // matches barcodes containing "red" followed later by "box". SelectArg binds
                    // the pattern as a query parameter instead of splicing it into the SQL.
                    selectArg.setValue("%" + conditions.text().replace(" ", "%") + "%");
                    where.like("barcode", selectArg);
                    // The product filter is kept while searching inside a parent product.
                    OrmProduct product = getProduct();
                    if (product != null) where.and().eq("product", product.getId());

                    // Search results are ordered by barcode, ascending.
                    builder.orderBy("barcode", true);
                }
                return builder;
            }
        };
        adapter.setSearchingStatement(query_statement);

        // Sort
        OrmSortStatement<QueryBuilder<OrmProductBarcode, UUID>> sort_statement = new OrmSortStatement<QueryBuilder<OrmProductBarcode, UUID>>() {
            @Override
            public QueryBuilder<OrmProductBarcode, UUID> sort(QueryBuilder<OrmProductBarcode, UUID> builder) throws Exception {
                // The query is returned untouched. This statement only provides the header column
                // names, and sorting is switched off right after it is set.
                return builder;
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getString(R.string.catalog_product);
                    case 1:
                        return getString(R.string.register_product_barcode);
                }
                return null;
            }
        };
        adapter.setSortingStatement(sort_statement);
        adapter.getSortingStatement().setEnabled(false);

        setAdapter(adapter);
        /// </editor-fold>

        /// <editor-fold defaultstate="collapsed" desc="EmptyAdapter">
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty-state icon is a 100dp barcode glyph, built with the platform context
                // and tinted with the adapter's getColor().
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_barcode)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // ProductBarcodeListFragment.this is needed here. Inside this anonymous class a
                // bare getTitle() would call the empty adapter's own getTitle.
                return getString(R.string.format_empty_title, ProductBarcodeListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The subtitle reuses the fragment title, lowercased, inside its format string.
                return getString(R.string.format_msg_empty_description, ProductBarcodeListFragment.this.getTitle().toLowerCase());
            }
        });
        /// </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Actions">
        boolean canCreate = false;
        // canCreate stays false if the DAO lookup throws, so the create action is simply not
        // added. Permission is checked once, in onCreate.
        try {
            ProductBarcodeDao dao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            canCreate = dao.canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Create
        if (canCreate)
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        ProductBarcodeDao dao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
                        // The new element comes from the DAO and receives the parent product and
                        // that product's unit. With no parent product, product is set to null and
                        // the unit keeps whatever newElement gave it.
                        OrmProductBarcode object = dao.newElement();
                        OrmProduct product = getProduct();
                        object.setProduct(product);
                        if(product != null) object.setUnit(product.getUnit());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", object);

                        Intent intent = new Intent(getContext(), ProductBarcodeActivity.class);
                        intent.putExtras(bundle);
                        // Started with ACTIVITY_REQUEST_CREATE so that a RESULT_OK from the editor
                        // reloads this list.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        // </editor-fold>
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup content
        {
            // The table layout is inflated, and the card grid is nested into its
            // content_container. The fragment's enabled state is copied onto the grid.
            View content = inflater.inflate(R.layout.fragment_table, container, false);
            ViewGroup mainContent = content.findViewById(R.id.content_container);
            View contentView = inflater.inflate(R.layout.fragment_card_grid, container, false);
            contentView.setEnabled(this.isEnabled());
            mainContent.addView(contentView);
            return content;
        }
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_barcode_plural);
    }

    @Override
    public void onServiceCallback(int request_code, Intent intent, int result_code, Bundle data) {
        // Обновляем список после синхронизации данных.
        if (result_code == 0 && SyncService.instance().check(intent, GetCommand.class)) {
            // Reloads only when the result code is 0 and the intent belongs to a GetCommand sync.
            // DisposableReloadObserver consumes the reload.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * Обработчик результата закрытия вложенного фрагмента
     *
     * @param requestCode Код запроса
     * @param resultCode  Код ответа
     * @param data        Данные ответа
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so both @Subscribe handlers fire only while the
        // fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is wrapped as an OnCameraBarcodeScanned event, so both scan
        // sources share one handler.
        this.onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            String code = event.getBarcode();

            // Null or empty codes are ignored without any message.
            if (code == null || code.isEmpty()) return;

            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(code);
            // A code that BarcodeHelper cannot parse gets the not-found snackbar, which includes
            // the raw code.
            if (barcodeParseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, code), Snackbar.LENGTH_LONG).show();
                return;
            }

            BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();
            // A code that parses but is not a product barcode gives null here. It then falls
            // through to the not-found snackbar at the end.
            OrmProductBarcode productBarcode = productBarcodeParseResult != null ? productBarcodeParseResult.getProductBarcode() : null;

            if (productBarcode != null) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", productBarcode);

                Intent intent = new Intent(getContext(), ProductBarcodeActivity.class);
                intent.putExtras(bundle);
                // An existing barcode opens under the create request code, so saving it with
                // RESULT_OK also reloads the list.
                startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);

                return;
            }

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, code), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during lookup shows a generic cannot-read message instead of
            // not-found.
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
}
