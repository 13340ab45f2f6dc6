/*
 * Shows the package units (type Package) of an owner, such as a product or a package set. The user
 * can open one, return it in selection mode, or create a new package bound to that owner. onCreate
 * wires an OrmQueryRecyclerAdapter with click handlers, an owner-filtered select, catalog search,
 * an empty-list view and, if the DAO permits, a create action. The owner and the selection flag
 * come from the parent values "owner" and "selection" and are read again each time they are
 * needed. A successful create result or a sync GET callback reloads the list.
 */
package com.elderen.android.rmk.productunits.productunitlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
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
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

/**
 * Фрагмент отображающий список упаковок единицы измерения
 */
public class ProductPackageUnitListFragment extends OrmGridFragment<OrmProductUnit> {
    /**
     * Request code given to startActivityForResult by the create action; onFragmentResult checks
     * it before reloading.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_package_unit_plural);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This adapter is registered with setAdapter below, and every later getAdapter().reload()
        // reruns its select statement.
        OrmQueryRecyclerAdapter<OrmProductUnit> adapter = new OrmQueryRecyclerAdapter<>(getActivity(),
                OrmProductUnit.class);

        adapter.setViewFactory(new CatalogViewFactory<>());

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnit>() {
            @Override
            public void onClick(OrmProductUnit model, View view, int adapterPosition) {
                // Only ELEMENT rows react to a tap; any other element type is ignored.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle activityBundle = new Bundle();
                    // The unit travels under the key "object", the same key this fragment uses for
                    // every launch and result.
                    BundleHelper.put(null, activityBundle, "object", model);
                    // In selection mode the tapped package is returned to the caller with
                    // RESULT_OK and the host activity finishes; otherwise it opens in
                    // ProductUnitActivity.
                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(activityBundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                        intent.putExtras(activityBundle);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProductUnit model, View view, int adapterPosition) {
                Bundle activityBundle = new Bundle();
                BundleHelper.put(null, activityBundle, "object", model);
                Intent intent;
                // Long click ignores selection mode: elements open in ProductUnitActivity, any
                // other element type in CatalogGroupDetailActivity.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
                    intent = new Intent(getActivity(), ProductUnitActivity.class);
                else
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);

                intent.putExtras(activityBundle);
                startActivity(intent);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductUnit, UUID>>() {
            @Override
            public QueryBuilder<OrmProductUnit, UUID> select(QueryBuilder<OrmProductUnit, UUID> queryBuilder)
                    throws Exception {
                // Only non-deleted ELEMENT rows whose type is Package are listed, whatever units
                // the parent screen would otherwise allow.
                Where<OrmProductUnit, UUID> where = queryBuilder.where();
                where.eq("deleted", false)
                        .and().eq("element_type", OrmCatalog.ElementType.ELEMENT)
                        .and().eq("type", OrmProductUnitType.Package);
                // With an owner, rows are narrowed to that owner by simple class name and id; for
                // example, an OrmProduct owner matches owner_type "OrmProduct" and its id. Without
                // an owner, packages of every owner are listed.
                if (getOwner() != null)
                    where.and().eq("owner_type", getOwner().getClass().getSimpleName())
                            .and().eq("owner_id", getOwner().getId());
                // Packages sort by owner units per package over packages per owner unit,
                // ascending, with nullif keeping a zero divisor from failing. For example, a
                // package holding 6 owner units per 1 sorts before one holding 10 per 1.
                queryBuilder.orderByRaw(String.format(Locale.getDefault(), "(%s / nullif(%s, 0)) ASC",
                        "quantity_of_owner_unit_included_in_package",
                        "quantity_of_package_included_in_owner_unit"));
                // Equal ratios, including NULL ones, fall back to search_name ascending.
                queryBuilder.orderBy("search_name", true);
                return queryBuilder;
            }
        });

        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
        setAdapter(adapter);

        /*
          Стандартные действия при пустом списке
         */
        setEmptyAdapter(new DefaultEmptyAdapter() {
            // иконка
            @Override
            public Drawable getIcon() {
                // A 100dp minus icon tinted with getColor(), shown when the list has no rows.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            // заголовок
            @Override
            public String getTitle() {
                // Puts this list's title into format_empty_title for the empty view heading.
                return getString(R.string.format_empty_title, ProductPackageUnitListFragment.this.getTitle());
            }

            // подзаголовок
            @Override
            public String getSubtitle() {
                // The title is lowercased with the default locale to read naturally inside the
                // description.
                return getString(R.string.format_msg_empty_description,
                        ProductPackageUnitListFragment.this.getTitle().toLowerCase());
            }
        });

        /*
          Стандартные действия над списком только когда его можно создавать и редактировать
         */
        boolean canCreate = false;
        // If getting the DAO or checking it throws SQLException, canCreate stays false and no
        // create action is offered.
        try {
            canCreate = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class))
                    .canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (canCreate) {
            // создание новых элементов
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // A package cannot be created without an owner: a long snackbar explains
                        // this and the method returns before the DAO is used.
                        if (getOwner() == null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_only_with_owner, Snackbar.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // The DAO's newElement() supplies the unit, which is then shaped into a
                        // package below.
                        OrmProductUnit item = ((ProductUnitDao) ProjectHelper
                                .instance().getDao(OrmProductUnit.class)).newElement();
                        // The new unit goes under the current group and is forced to type Package.
                        // Inside a group it becomes a Compound package; with no current group it
                        // is Final.
                        OrmProductUnit currentGroup = getCurrentParent();
                        item.setParent(currentGroup);
                        item.setType(OrmProductUnitType.Package);
                        if (currentGroup != null)
                            item.setPackageType(OrmProductUnitPackageType.Compound);
                        else
                            item.setPackageType(OrmProductUnitPackageType.Final);

                        // The base unit is copied from the owner's unit only when the owner is an
                        // OrmProduct or an OrmProductUnitPackageSet; other owner types leave it as
                        // newElement() set it. The owner is then attached so the package belongs
                        // to the owner whose list is shown.
                        OrmCatalog owner = getOwner();
                        if (owner instanceof OrmProduct) {
                            item.setBaseUnit(((OrmProduct) owner).getUnit());
                        } else if (owner instanceof OrmProductUnitPackageSet) {
                            item.setBaseUnit(((OrmProductUnitPackageSet) owner).getUnit());
                        }
                        item.setOwner(owner);

                        // The prepared package is passed under "object" and the editor is started
                        // for a result, so saving it with RESULT_OK reloads the list. A
                        // SQLException is only logged, and nothing opens.
                        Bundle activityBundle = new Bundle();
                        BundleHelper.put(null, activityBundle, "object", item);
                        Intent intent = new Intent(getContext(), ProductUnitActivity.class);
                        intent.putExtras(activityBundle);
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
        // Inflates the frame without attaching it, then nests the base grid view in
        // content_container; a null base view leaves the frame empty.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
            ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(view);
        return rootView;
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle serviceCommandBundle) {
        // Reloads only for resultCode 0 together with a GetCommand result recognised by
        // SyncService; every other callback is ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(data, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> dataMap) {
        // Only a create request that ends with RESULT_OK triggers a reload; cancelled editors and
        // other request codes leave the list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK)
            getAdapter().reload().subscribe(new DisposableReloadObserver());
    }

    // возвращает владельца упаковки
    private <T extends OrmCatalog> T getOwner() {
        // The type T is inferred at the call site; this fragment uses it as an OrmCatalog. A null
        // owner means no owner filter in the query and a refusal in the create action.
        return getParentValue("owner");
    }

    // только выбор значения
    private boolean isSelection() {
        // Reads "selection" from the parent values, defaulting to false, so taps open packages
        // unless the caller asks for a pick.
        return getParentValue("selection", false);
    }
}
