/*
 * Shows a list of product units that have no owner and lets the user open one in
 * ProductUnitActivity, return one to the calling screen in selection mode, or create a new one.
 * onCreate wires everything into one OrmQueryRecyclerAdapter: click handlers, the SQL select, a
 * catalog search statement, an empty-list view and, when the DAO allows it, a create action. The
 * parent values "selection" and "unitTypeList" control what a tap does and which unit types are
 * listed. The adapter is reloaded after a successful create result and after a sync GET callback.
 */
package com.elderen.android.rmk.productunits.productunitlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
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

/**
 * Класс отображающий список базовых единиц измерения
 */
public class ProductBaseUnitListFragment extends OrmGridFragment<OrmProductUnit> {
    /**
     * Request code passed to startActivityForResult by the create action; onFragmentResult matches
     * it to recognise the editor returning after a create.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_plural);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This adapter is handed to the base class by setAdapter below, so every later
        // getAdapter().reload() reruns this same query.
        OrmQueryRecyclerAdapter<OrmProductUnit> adapter = new OrmQueryRecyclerAdapter<>(getActivity(),
                OrmProductUnit.class);

        adapter.setViewFactory(new CatalogViewFactory<>());

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnit>() {
            @Override
            public void onClick(OrmProductUnit model, View view, int adapterPosition) {
                // Short clicks act only on ELEMENT rows; a tap on any other element type does
                // nothing.
                if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle activityBundle = new Bundle();
                    // The model is stored under the key "object", the same key used by every
                    // launch and result in this fragment.
                    BundleHelper.put(null, activityBundle, "object", model);
                    // In selection mode the tapped unit goes back to the caller as RESULT_OK
                    // extras and the host activity finishes; otherwise the unit opens in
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
                // Long click works in both modes: elements open in ProductUnitActivity, any other
                // element type in CatalogGroupDetailActivity, with the model under "object".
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
                // Base units are rows not marked deleted, of type ELEMENT, with both owner columns
                // null, so any unit tied to an owner is left out.
                Where<OrmProductUnit, UUID> where = queryBuilder.where();
                where.eq("deleted", false)
                        .and().eq("element_type", OrmCatalog.ElementType.ELEMENT)
                        .and().isNull("owner_type")
                        .and().isNull("owner_id");
                // The type filter is added only when the parent supplied a non-empty
                // "unitTypeList"; null or an empty array lists every type. For example, two types
                // add "AND type IN (a, b)".
                if (getUnitTypeList() != null && getUnitTypeList().length > 0)
                    where.and().in("type", (Object[]) getUnitTypeList());
                // Primary order is owner units per package divided by packages per owner unit,
                // ascending; nullif turns a zero divisor into NULL so the division cannot fail.
                // For example, a ratio of 6/1 = 6 sorts before 12/1 = 12.
                queryBuilder.orderByRaw(String.format(Locale.getDefault(), "(%s / nullif(%s, 0)) ASC",
                        "quantity_of_owner_unit_included_in_package",
                        "quantity_of_package_included_in_owner_unit"));
                // Rows with an equal ratio, including those where it is NULL, are ordered by
                // search_name ascending.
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
                // A 100dp minus icon tinted with getColor(), shown when the query returns no rows.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            // заголовок
            @Override
            public String getTitle() {
                // The fragment title is substituted into format_empty_title, so the empty view
                // names this list.
                return getString(R.string.format_empty_title, ProductBaseUnitListFragment.this.getTitle());
            }

            // подзаголовок
            @Override
            public String getSubtitle() {
                // The same title is lowercased with the default locale to fit inside the
                // description sentence.
                return getString(R.string.format_msg_empty_description,
                        ProductBaseUnitListFragment.this.getTitle().toLowerCase());
            }
        });

        /*
          Стандартные действия над списком только когда его можно создавать и редактировать
         */
        boolean canCreate = false;
        // canCreate starts false, so if getting the DAO or checking it throws SQLException, the
        // create action is simply not added.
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
                    OrmProductUnit item;
                    try {
                        // The DAO supplies the new unit, which is placed under whatever
                        // getCurrentParent() returns and then opened in ProductUnitActivity for
                        // editing.
                        item = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class))
                                .newElement();
                        OrmProductUnit currentGroup = getCurrentParent();
                        item.setParent(currentGroup);
                        Bundle activityBundle = new Bundle();
                        BundleHelper.put(null, activityBundle, "object", item);
                        Intent intent = new Intent(getContext(), ProductUnitActivity.class);
                        intent.putExtras(activityBundle);
                        // Started for a result so that onFragmentResult can reload the list when
                        // the editor returns RESULT_OK. A SQLException from the DAO is only
                        // logged, and no editor opens.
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
        // The layout is inflated without attaching it to the container, and the base grid view is
        // placed in its content_container. If the base class returns null, the empty frame is
        // still returned.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
            ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(view);
        return rootView;
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle serviceCommandBundle) {
        // Reloads only when resultCode is 0 and SyncService recognises the intent as a GetCommand
        // result, so other service callbacks leave the list unchanged.
        if (resultCode == 0) {
            if (SyncService.instance().check(data, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> dataMap) {
        switch (requestCode) {
            // After a create request returns RESULT_OK the query is rerun so the new unit appears;
            // cancelled edits and other request codes change nothing.
            case ACTIVITY_REQUEST_CREATE:
                if (resultCode == Activity.RESULT_OK) {
                    // обновим список
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }
                break;
            default:
                break;
        }
    }

    // только выбор значения
    private boolean isSelection() {
        // Reads "selection" from the parent values, defaulting to false, so by default taps open
        // units rather than return them.
        return getParentValue("selection", false);
    }

    // массив выбираемых типов единиц измерения
    private OrmProductUnitType[] getUnitTypeList() {
        // Unit types allowed by the parent; may be null, which the select statement treats as no
        // type filter.
        return getParentValue("unitTypeList");
    }
}
