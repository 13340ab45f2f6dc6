/*
 * Shows the package sets as a catalog grid and either opens them for viewing and editing or, in
 * selection mode, hands the tapped one back to the calling activity. onCreate wires the adapter's
 * click handlers, a query over non-deleted rows, catalog search, an empty-state message built from
 * the fragment title and, when the DAO allows it, a create action. A new set is opened in
 * PackageSetActivity for a result. RESULT_OK for that request, or result code 0 from the sync
 * service for a GetCommand, reloads the adapter.
 */
package com.elderen.android.rmk.packagesets.packagesetlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.UUID;

public class PackageSetListFragment
        extends OrmGridFragment<OrmProductUnitPackageSet> {

    /**
     * Request code for creating a package set; onFragmentResult compares against it before
     * reloading.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    private boolean isSelection() {
        // Selection mode comes from the parent's "selection" value, with false passed as the
        // fallback.
        return getParentValue("selection", false);
    }
    //-------------------------------------------------------------------------
    //
    // Lifecycle Events
    //
    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductUnitPackageSet> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductUnitPackageSet.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductUnitPackageSet>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnitPackageSet>() {
            @Override
            public void onClick(OrmProductUnitPackageSet object, View view, int position) {
                // Only plain elements react to a tap. In selection mode the tapped set is put in
                // the result intent under the "object" key, the hosting activity's result is set
                // to RESULT_OK and the activity finishes; otherwise the set opens in
                // PackageSetActivity.
                if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", object);

                    if (isSelection()) {
                        Intent result = new Intent();
                        result.putExtras(bundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, result);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), PackageSetActivity.class);
                        intent.putExtras(bundle);
                        // Here we use startActivity without expecting a result
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProductUnitPackageSet object, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", object);
                Intent intent = null;
                // A long press ignores selection mode: elements open in PackageSetActivity and
                // other element types in CatalogGroupDetailActivity.
                if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), PackageSetActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                // Here we use startActivity without expecting a result
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductUnitPackageSet, UUID>>() {
            @Override
            public QueryBuilder<OrmProductUnitPackageSet, UUID> select(QueryBuilder<OrmProductUnitPackageSet, UUID> builder) throws Exception {
                // Only the deleted flag is filtered here, so groups and elements both appear, and
                // element type decides what a tap or long press does.
                builder.where().eq("deleted", false);
                return builder;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmProductUnitPackageSet>());

        setAdapter(adapter);

        // This creates a message for empty data (information when no data is present)
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty state shows a 100 dp minus icon. Its title and subtitle reuse this
                // fragment's getTitle, lower-cased in the subtitle.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, PackageSetListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description,
                        PackageSetListFragment.this.getTitle().toLowerCase());
            }
        });

        // A SQLException while getting the DAO or checking canCreate leaves canCreate false, so
        // the create action is not shown.
        boolean canCreate = false;
        try {
            canCreate = ((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // The new set takes the grid's current parent and is passed unsaved to
                        // PackageSetActivity under the "object" key. Starting it for a result lets
                        // onFragmentResult reload the list on RESULT_OK. A SQLException is only
                        // printed, and nothing opens.
                        OrmProductUnitPackageSet set = ((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).newElement();
                        set.setParent(getCurrentParent());

                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", set);
                        Intent intent = new Intent(getContext(), PackageSetActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base grid view is added to the content_container of the fragment_list layout; a null
        // from the base leaves the layout empty.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        View listView = super.onCreateView(inflater, container, savedInstanceState);
        if (listView != null) {
            ((ViewGroup) view.findViewById(R.id.content_container)).addView(listView);
        }

        return view;
    }

    @Override
    public String getTitle() {
        // The plural package set catalog name, read through the platform context, serves as the
        // title and feeds the empty-state texts.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_package_set_plural);
    }

    //-------------------------------------------------------------------------
    //
    // SyncService callback
    //
    //-------------------------------------------------------------------------
    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {

        // A reload happens only for result code 0 on an intent that matches a GetCommand.
        if ((resultCode == 0) && SyncService.instance().check(intent, GetCommand.class)) {

            getAdapter().reload().subscribe(new DisposableReloadObserver());

        }
    }

    //-------------------------------------------------------------------------
    //
    // Data Exchange from one OrmFragment to another
    //
    //-------------------------------------------------------------------------
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Only RESULT_OK for the create request reloads the list; other request codes and results
        // are ignored.
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
