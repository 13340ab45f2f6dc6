/*
 * Lists partners in a grid from an ORM query: non-deleted rows only, groups shown, and an optional
 * text filter on search_name. Tapping an element either returns it to the caller as an activity
 * result (selection mode, from the parent's "selection" value) or opens PartnerActivity for it.
 * When the partner DAO's canCreate allows it, two actions create a new element or group under the
 * current parent and open an editor for it. A RESULT_OK from that editor, or a GetCommand sync
 * callback with result code 0, reloads the adapter. The adapter, view factory, query statements
 * and empty-state adapter are all configured before super.onCreate runs.
 */
package com.elderen.android.rmk.partners.partnerlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.shared.PartnerViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmQuerySelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.UUID;

/**
 * <h4 class="tag">Fragment for data selection from list of {@link OrmPartner}.</h4>
 *
 */
public class PartnerListFragment extends OrmGridFragment<OrmPartner> {

    /**
     * Selection mode comes from the parent's "selection" value and defaults to false, so a host
     * that sets nothing gets browse mode.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    /**
     * Request code shared by both create actions; onFragmentResult matches results against it.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        final OrmQueryRecyclerAdapter<OrmPartner> adapter =
                new OrmQueryRecyclerAdapter<OrmPartner>(getActivity(), OrmPartner.class);
        adapter.setViewFactory(new PartnerViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPartner>() {
            @Override
            public void onClick(OrmPartner transaction, View view, int position) {
                // Only ELEMENT rows react to a tap in this handler; a tap on any other element
                // type does nothing here.
                if (transaction.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    final Bundle bundle = new Bundle();
                    // The tapped partner is stored under the "object" key, and that bundle is used
                    // in both branches below.
                    BundleHelper.put(null, bundle, "object", transaction);
                    if (isSelection()) {
                        Intent data = new Intent();
                        data.putExtras(bundle);
                        // In selection mode the partner goes back to the caller as RESULT_OK
                        // extras and the host activity closes.
                        getOrmActivity().setResult(Activity.RESULT_OK, data);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), PartnerActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmPartner transaction, View view, int position) {
                // Long-tap skips both the element-type check and selection mode, so it opens
                // PartnerActivity for any row, even while picking.
                final Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", transaction);
                Intent intent = new Intent(getActivity(), PartnerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Selection information.
        adapter.setSelectStatement(new OrmQuerySelectStatement<OrmPartner>() {
            @Override
            public QueryBuilder<OrmPartner, UUID> select(QueryBuilder<OrmPartner, UUID> builder) throws Exception {
                // Base filter for every query: only rows whose deleted column is false.
                builder.where().eq("deleted", false);
                return builder;
            }
        });

        // Searching
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmPartner>() {
            @Override
            public QueryBuilder<OrmPartner, UUID> search(QueryBuilder<OrmPartner, UUID> builder) throws Exception {
                // Null or empty search text leaves the builder untouched, so the unfiltered select
                // result is shown.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // Spaces become wildcards, so the words must appear in that order: "ab cd"
                    // gives "%ab%cd%", which matches "ab xx cd" but not "cd ab". SelectArg binds
                    // the pattern as a query parameter instead of placing it in the SQL text.
                    String item = "%" + conditions.text().replace(" ", "%") + "%";
                    builder.where().like("search_name", new SelectArg(item));
                }
                return builder;
            }
        });

        // Groups are shown alongside elements; tapping a group row is not handled by the click
        // observer above.
        setShowGroups(true);
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_account_multiple)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // Title and subtitle both reuse this fragment's title; the subtitle lowercases it
                // to fit inside the sentence.
                return PartnerListFragment.this.getString(R.string.format_empty_title, PartnerListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return PartnerListFragment.this.getString(R.string.format_msg_empty_description, PartnerListFragment.this.getTitle().toLowerCase());
            }
        });
        // The base onCreate runs only after the adapter and empty adapter above are in place.
        super.onCreate(savedInstanceState);

        // Add actions for creating new partners.
        boolean canCreate = false;
        // A SQLException from the DAO is only printed; canCreate stays false and no create actions
        // are added.
        try {
            canCreate = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (canCreate) {
            // Add single element.
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // Create object and show details.
                        final OrmPartner partner = ((PartnerDao) ProjectHelper.instance()
                                .getDao(OrmPartner.class)).newElement();
                        // The new element is attached to the group the grid currently shows.
                        partner.setParent(getCurrentParent());

                        final Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", partner);
                        Intent intent = new Intent(getContext(), PartnerActivity.class);
                        intent.putExtras(bundle);
                        // Uses ACTIVITY_REQUEST_CREATE so onFragmentResult can reload the list
                        // when the editor returns RESULT_OK.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Add group.
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // Create object and show details.
                        final OrmPartner partner = ((PartnerDao) ProjectHelper.instance()
                                .getDao(OrmPartner.class)).newGroup();
                        // Same parent rule as for elements: the new group sits under the currently
                        // shown group.
                        partner.setParent(getCurrentParent());

                        final Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", partner);
                        // Groups are edited in the shared catalog group screen rather than
                        // PartnerActivity, under the same request code.
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This fragment's own layout wraps the view built by the base class, which is inserted
        // into content_container.
        final View root = inflater.inflate(com.elderen.android.rmk.R.layout.fragment_list, container, false);

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class returns no view, the wrapper layout is returned with an empty
        // container.
        if (view != null) {
            final ViewGroup content = root.findViewById(R.id.content_container);
            content.addView(view);
        }
        return root;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_partner_list);
    }

    @Override
    public void onServiceCallback(int id, Intent intent, int resultCode, Bundle data) {
        // Only a result code of 0 from a GetCommand reloads the list; other commands and codes are
        // ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onFragmentResult(int id, int resultCode, OrmMap<String, Object> data) {
        // Only ACTIVITY_REQUEST_CREATE is handled; other request ids, and non-OK results, leave
        // the list as it is.
        switch (id) {
            case ACTIVITY_REQUEST_CREATE: {
                if (resultCode == Activity.RESULT_OK) {
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }

                break;
            }
        }
    }
}
