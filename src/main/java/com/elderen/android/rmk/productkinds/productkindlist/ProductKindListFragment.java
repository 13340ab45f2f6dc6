/*
 * Shows the product kind catalog as a grid of entries whose deleted flag is false, with groups
 * shown, catalog search and an empty-state placeholder. A short click on an element either hands
 * it back to the calling activity, when the parent marks the screen as a selection, or opens its
 * detail activity. A long click opens the detail screen of an element or a group. When the DAO
 * allows creation, two actions build a new element or group under the current parent and open it
 * for a result. A successful create result, or a finished get command from the sync service,
 * reloads the adapter.
 */
package com.elderen.android.rmk.productkinds.productkindlist;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productkinds.productkind.ProductKindActivity;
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

/**
 * ProductKind list fragment.
 */
public class ProductKindListFragment extends OrmGridFragment<OrmProductKind> {

    /**
     * Request code shared by both create actions, so onFragmentResult reloads after an element or
     * a group is created alike.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Reads the "selection" flag from the parent's values and falls back to false when it is
     * absent; it decides whether a clicked element is returned or opened.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gets its view factory, click observer, filter and search statement before
        // setAdapter hands it to the grid.
        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductKind.class);
        adapter.setViewFactory(new CatalogViewFactory<OrmProductKind>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductKind>() {
            @Override
            public void onClick(OrmProductKind item, View view, int position) {
                // Only elements react to a short click; this observer ignores a short click on a
                // group.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

                    Bundle args = new Bundle();
                    // The item travels under the "object" key, the same key used by the long click
                    // and both create actions.
                    BundleHelper.put(null, args, "object", item);

                    if (isSelection()) {
                        // In selection mode the chosen element goes back in the result intent with
                        // RESULT_OK and the host activity finishes, so the caller receives it.
                        Intent intent = new Intent();
                        intent.putExtras(args);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        Intent detailIntent = new Intent(getActivity(), ProductKindActivity.class);
                        detailIntent.putExtras(args);
                        startActivity(detailIntent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProductKind item, View view, int position) {
                Bundle args = new Bundle();
                BundleHelper.put(null, args, "object", item);

                Intent intent;

                // Unlike the short click, a long click also handles groups, sending them to the
                // generic catalog group detail screen.
                if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), ProductKindActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }

                intent.putExtras(args);
                startActivity(intent);
            }
        });
        // FILTER
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductKind, UUID>>() {
            @Override
            public QueryBuilder<OrmProductKind, UUID> select(QueryBuilder<OrmProductKind, UUID> builder) throws Exception {
                // The filter keeps only rows whose deleted column is false and applies to every
                // load of this adapter, including reloads.
                Where<OrmProductKind, UUID> where = builder.where();
                where.eq("deleted",
                        false);
                return builder;
            }
        });
        // SEARCH
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmProductKind>());

        setShowGroups(true);
        setAdapter(adapter);

        // Placeholder used when the adapter has no rows; its title and subtitle are built from
        // this fragment's title, the subtitle in lower case.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return ProductKindListFragment.this.getString(R.string.format_empty_title, ProductKindListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return ProductKindListFragment.this.getString(R.string.format_msg_empty_description, ProductKindListFragment.this.getTitle().toLowerCase());
            }
        });

        // Starts false so that a DAO failure leaves the create actions out instead of breaking the
        // screen.
        boolean canCreate = false;
        try {
            ProductKindDao dao = ProjectHelper.instance().getDao(OrmProductKind.class);
            canCreate = dao.canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return ProductKindListFragment.this.getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        ProductKindDao dao = ProjectHelper.instance().getDao(OrmProductKind.class);
                        OrmProductKind item = dao.newElement();
                        // The new element is parented to the group currently open, so it belongs
                        // to the level the user is viewing.
                        item.setParent(getCurrentParent());
                        Bundle args = new Bundle();
                        BundleHelper.put(null, args, "object", item);
                        Intent intent = new Intent(getContext(), ProductKindActivity.class);
                        intent.putExtras(args);
                        // Started for a result so that onFragmentResult can reload the list once
                        // the new item comes back with RESULT_OK.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return ProductKindListFragment.this.getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked() {
                    try {
                        ProductKindDao dao = ProjectHelper.instance().getDao(OrmProductKind.class);
                        // Same flow as the element action, but builds a group and opens the group
                        // detail screen.
                        OrmProductKind item = dao.newGroup();
                        item.setParent(getCurrentParent());
                        Bundle args = new Bundle();
                        BundleHelper.put(null, args, "object", item);
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Inflates the list layout and places the grid content into its container.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        // The grid content from the superclass is placed inside the layout's container; when it is
        // null the bare layout is returned.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView != null) {
            ViewGroup contentContainer = root.findViewById(R.id.content_container);
            contentContainer.addView(contentView);
        }
        return root;
    }

    @Override
    public String getTitle() {
        // Also feeds the empty-state title and subtitle.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_kind_plural);
    }

    /**
     * Reloads the list when a get command of the sync service has finished.
     */
    @Override
    public void onServiceCallback(final int requestCode, final Intent intent, final int resultCode, final Bundle resultState) {
        // Reloads only when the result code is zero and the intent belongs to a GetCommand; other
        // commands and other result codes are ignored.
        if (resultCode == 0 && SyncService.instance().check(intent, GetCommand.class))
            getAdapter().reload()
                    .subscribe(new DisposableReloadObserver());
    }

    /**
     * Responds to fragment resulting activities.
     */
    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> args) {
        // A cancelled create, or any other request code, leaves the list as it is.
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
            getAdapter().reload()
                    .subscribe(new DisposableReloadObserver());
        }
    }
}
