/*
 * Lists the product units owned by the package set that the parent screen holds, in a grid backed
 * by an ORM query adapter, and lets the user open them or create new package units for that set.
 * onCreate wires the adapter's click handlers, its query and search statement, the empty-state
 * message and, when the DAO allows it, a create action. New units are opened with
 * startActivityForResult. A RESULT_OK for that request, or result code 0 from the sync service for
 * a GetCommand, reloads the adapter. The package set is read from the parent each time it is
 * needed rather than kept in a field.
 */
package com.elderen.android.rmk.packagesets.packageset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitPackageType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productunits.productunit.ProductUnitActivity;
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
import java.util.Locale;
import java.util.UUID;

public class PackageSetProductUnitListDetailFragment
        extends OrmGridFragment<OrmProductUnit> {

    /**
     * Request code passed to startActivityForResult when creating a unit; onFragmentResult matches
     * it to decide whether to reload the list.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    //-------------------------------------------------------------------------
    //
    // Private helper methods
    //
    //-------------------------------------------------------------------------
    private OrmProductUnitPackageSet getPackageSet() {
        // The package set is the parent's value under the "object" key. The query, the create
        // action and the new unit's owner and base unit all read it through here, so each reads it
        // at the moment it runs.
        return getParentValue("object");
    }

    //-------------------------------------------------------------------------
    //
    // Lifecycle Events
    //
    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter loads OrmProductUnit rows through the select statement set below, renders
        // them with the catalog view factory and filters them with the catalog search statement.
        OrmQueryRecyclerAdapter<OrmProductUnit> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductUnit.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductUnit>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnit>() {
            @Override
            public void onClick(OrmProductUnit object, View view, int position) {
                // A tap opens only plain elements in ProductUnitActivity, passing the tapped unit
                // under the "object" key; taps on any other element type do nothing.
                if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", object);
                    Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                    intent.putExtras(bundle);
                    // Here we use startActivity without expecting a result
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(OrmProductUnit object, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", object);
                Intent intent = null;
                // A long press opens elements in ProductUnitActivity and every other element type
                // in CatalogGroupDetailActivity, passing the object the same way as a tap.
                if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), ProductUnitActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                // Here we use startActivity without expecting a result
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductUnit, UUID>>() {
            @Override
            public QueryBuilder<OrmProductUnit, UUID> select(QueryBuilder<OrmProductUnit, UUID> builder) throws Exception {
                // Rows are limited to non-deleted elements whose owner_type equals the package
                // set's simple class name and whose owner_id equals its id, so groups and units of
                // other owners are left out.
                builder
                        .where()
                        .eq("deleted", false)
                        .and()
                        .eq("element_type", OrmCatalog.ElementType.ELEMENT)
                        .and()
                        .eq("owner_type", getPackageSet().getClass().getSimpleName())
                        .and()
                        .eq("owner_id", getPackageSet().getId());

                // Units sort by quantity_of_owner_unit_included_in_package divided by
                // quantity_of_package_included_in_owner_unit, then by search_name. nullif turns a
                // zero divisor into NULL, so that division yields NULL instead of dividing by
                // zero. For example, 6 over 1 gives 6 and 24 over 2 gives 12, so the first unit
                // sorts ahead, and equal ratios fall back to name order. The format string has
                // only %s fields, so the locale does not change it.
                builder.orderByRaw(String.format(Locale.getDefault(), "(%s / nullif(%s, 0)) ASC", "quantity_of_owner_unit_included_in_package", "quantity_of_package_included_in_owner_unit"));
                builder.orderBy("search_name", true);

                return builder;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());

        setAdapter(adapter);

        // This creates a message for empty data (information when no data is present)
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty state shows a 100 dp minus icon, with a title and subtitle built from
                // the package set catalog name, lower-cased in the subtitle.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.catalog_product_unit_package_set));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description,
                        getString(R.string.catalog_product_unit_package_set).toLowerCase());
            }
        });

        // If getting the DAO or its canCreate check throws SQLException, canCreate stays false and
        // no create action is added.
        boolean canCreate = false;
        try {
            canCreate = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class)).canCreate();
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

                    // While the package set is still new, no unit is created; instead the user is
                    // asked to save it first.
                    if (getPackageSet().isNew()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.msg_need_to_write_data);
                        builder.setPositiveButton(R.string.action_ok,
                                (dialog, which) -> {
                                    try {
                                        // After a successful save the action runs again, which
                                        // re-checks isNew and, once the set is no longer new, goes
                                        // on to create the unit. A failed save shows the error
                                        // message in a second dialog instead.
                                        getOrmActivity().save();
                                        onActionClicked();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                        builder1.setTitle(R.string.error);
                                        builder1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                                        builder1.setNeutralButton(R.string.action_ok, null);
                                        builder1.show();
                                    }
                                }
                        );
                        builder.setNegativeButton(R.string.action_cancel, null);
                        builder.show();
                    } else {
                        try {

                            // The new unit is a package whose parent is the grid's current parent,
                            // whose base unit is the package set's unit and whose owner is the
                            // package set itself.
                            OrmProductUnit unit = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class)).newElement();
                            OrmProductUnit parent = getCurrentParent();
                            unit.setParent(parent);
                            unit.setType(OrmProductUnitType.Package);
                            // With a current parent the package type is Compound; at the top
                            // level, where the parent is null, it is Final.
                            if (parent != null) {
                                unit.setPackageType(OrmProductUnitPackageType.Compound);
                            } else {
                                unit.setPackageType(OrmProductUnitPackageType.Final);
                            }
                            unit.setBaseUnit(getPackageSet().getUnit());
                            unit.setOwner(getPackageSet());

                            Bundle bundle = new Bundle();
                            BundleHelper.put(null, bundle, "object", unit);
                            Intent intent = new Intent(getContext(), ProductUnitActivity.class);
                            intent.putExtras(bundle);
                            // The unsaved unit goes to ProductUnitActivity under the "object" key.
                            // Starting it for a result lets onFragmentResult reload the list when
                            // it returns RESULT_OK. A SQLException while making the element is
                            // only printed, and nothing opens.
                            startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base grid view is placed inside the content_container of the fragment_list layout;
        // if the base returns null, the layout is returned without it.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        View listView = super.onCreateView(inflater, container, savedInstanceState);
        if (listView != null) {
            ((ViewGroup) view.findViewById(R.id.content_container)).addView(listView);
        }

        return view;
    }

    //-------------------------------------------------------------------------
    //
    // SyncService callback
    //
    //-------------------------------------------------------------------------
    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {

        // The list reloads only when the sync service reports result code 0 for an intent that
        // matches a GetCommand.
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
        // Only RESULT_OK for the create request reloads the list, so a cancelled create leaves it
        // as it was.
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
