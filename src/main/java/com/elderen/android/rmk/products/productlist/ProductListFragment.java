/*
 * Shows the product catalog as a grid, lets the user open, pick or create products, and reacts to
 * barcode scans. onCreate builds a query adapter over products that are neither deleted nor
 * unknown, adds ProductQuerySearchStatement for text search, and wires tap and long-tap handlers.
 * In selection mode a chosen product is returned to the calling activity; otherwise it opens in
 * ProductActivity. The create actions appear only when the product DAO allows creation. The list
 * reloads after an OK create result or a successful GetCommand sync. Barcode events are handled
 * only between onResume and onPause, when the fragment is registered on the platform event bus.
 */
package com.elderen.android.rmk.products.productlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.rmk.products.shared.viewfactories.ProductViewFactory;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.UUID;

public class ProductListFragment extends OrmGridFragment<OrmProduct> {
    /**
     * Both create actions use this one request code, so onFragmentResult reloads the list after
     * either an element or a group is created.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Reads the parent value "selection", which defaults to false. When it is true, a tapped or
     * scanned product finishes the host activity as its result instead of opening ProductActivity.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProduct> adapter = new OrmQueryRecyclerAdapter<OrmProduct>(getActivity(), OrmProduct.class);
        ((OrmQueryRecyclerAdapter) adapter).setViewFactory(new ProductViewFactory());
        ((OrmQueryRecyclerAdapter) adapter).getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProduct>() {
            @Override
            public void onClick(OrmProduct product, View view, int position) {
                // A tap reacts only to element rows; for any other element type this handler does
                // nothing.
                if (product.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    // Every launch and result path in this class passes the product under the same
                    // "object" key.
                    BundleHelper.put(null, bundle, "object", product);

                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);

                        // The caller receives RESULT_OK with the product bundle as extras, and
                        // finish() returns control to it.
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), ProductActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProduct product, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", product);

                Intent intent;
                // Unlike a tap, a long tap also works on groups and opens
                // CatalogGroupDetailActivity for them.
                if (product.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
                    intent = new Intent(getActivity(), ProductActivity.class);
                else
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);

                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
        // The base query lists only rows with both the deleted and unknown flags false.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProduct, UUID>>() {
            @Override
            public QueryBuilder<OrmProduct, UUID> select(QueryBuilder<OrmProduct, UUID> queryBuilder) throws Exception {
                queryBuilder.where().eq("deleted", false).and().eq("unknown", false);
                return queryBuilder;
            }
        });
        adapter.setSearchingStatement(new ProductQuerySearchStatement<OrmProduct>());

        // Group display is enabled and the adapter is attached only after its view factory and
        // statements are fully configured.
        setShowGroups(true);
        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The empty-state title and subtitle embed this fragment's title; the subtitle
                // uses it lowercased.
                return getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
            }
        });

        // If the SQLException branch runs, canCreate is false, so neither create action is added.
        boolean canCreate;
        try {
            canCreate = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).canCreate();
        } catch (SQLException e) {
            canCreate = false;
            e.printStackTrace();
        }
        if (canCreate) {
            // Creates a new element under the currently open group and edits it in
            // ProductActivity. It is started for a result so that an OK return reloads the list.
            addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
                        OrmProduct product = productDao.newElement();
                        product.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", product);

                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }
            });

            // Works like the element action, but builds a group through newGroup() and edits it in
            // CatalogGroupDetailActivity.
            addAction(new OrmAction() {
                @Override
                public void onActionClicked() {
                    try {
                        ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
                        OrmProduct group = productDao.newGroup();
                        group.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", group);

                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid built by the superclass goes into content_container of the wrapper layout. If
        // the superclass returns no view, the empty wrapper is returned as it is.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        View grid = super.onCreateView(inflater, container, savedInstanceState);

        if (grid != null)
            ((ViewGroup) view.findViewById(R.id.content_container)).addView(grid);

        return view;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_product_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> args) {
        // Only an OK result for the create request triggers a reload; a cancelled creation leaves
        // the list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent serviceIntent, int resultCode, Bundle data) {
        // Reloads only when resultCode is 0 and the service intent carried a GetCommand; other
        // sync callbacks are ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(serviceIntent, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived onCameraBarcodeScanned) {
        // Wraps the scanner-equipment message in the camera event type and passes it to the
        // overload below, so both scan sources share one lookup path.
        OnCameraBarcodeScanned scanned = new OnCameraBarcodeScanned(onCameraBarcodeScanned.getMessage());

        onCameraBarcodeScanned(scanned);
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned onCameraBarcodeScanned) {
        try {
            // Scans are ignored while a dialog fragment is visible, and a null or empty barcode is
            // dropped without any message.
            OrmDialogFragment dialog = getDialogFragment();
            if ((dialog == null) || !dialog.isVisible()) {
                String barcode = onCameraBarcodeScanned.getBarcode();
                if (barcode != null && !barcode.isEmpty()) {
                    // A barcode that cannot be parsed, or that yields no product parse result,
                    // shows "barcode not found" with the barcode. A parse that finds no product
                    // shows "product not found".
                    BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
                    if (barcodeParseResult != null) {
                        BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();
                        if (productBarcodeParseResult != null) {
                            OrmProduct product = productBarcodeParseResult.getProduct();
                            if (product != null) {
                                Bundle bundle = new Bundle();
                                BundleHelper.put(getActivity(), bundle, "object", product);

                                // Follows the same selection-mode rule as a tap: return the
                                // product and finish, instead of opening it.
                                if (isSelection()) {
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);

                                    getOrmActivity().setResult(Activity.RESULT_OK, intent);
                                    getOrmActivity().finish();
                                    return;
                                }

                                Intent intent = new Intent(getContext(), ProductActivity.class);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            } else
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_product_not_found), Snackbar.LENGTH_LONG).show();
                        } else
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    } else
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception ex) {
            // Any exception during lookup or launch is printed and reported with the "can't read
            // barcode" snackbar rather than propagated.
            ex.printStackTrace();

            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
}
