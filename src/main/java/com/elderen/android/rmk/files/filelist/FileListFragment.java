/*
 * Shows files as a grid backed by an ORM query that lists only rows that are not deleted and have
 * no source_file, narrowed to one owner when the parent supplies one. Clicks arrive through the
 * view factory's observer: an element either opens the file screen or, in selection mode, is
 * handed back to the calling activity. When the file DAO allows creation, a create action opens a
 * new element under the current owner and parent. A successful return from that screen, or a
 * finished sync GetCommand, reloads the adapter.
 */
package com.elderen.android.rmk.files.filelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.files.file.FileActivity;
import com.elderen.android.rmk.files.shared.FileViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.UUID;

public class FileListFragment extends OrmGridFragment<OrmFile> {

    /**
     * Request code for the create screen; onFragmentResult matches it to decide whether to reload.
     */
    private final static int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Owner catalog passed down by the parent under "owner", or null when the list is not tied to
     * one; both the select statement and the create action read it.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private <T extends OrmCatalog> T getOwner() {
        return (T) getParentValue("owner");
    }

    /**
     * Selection flag from the parent, false when absent; it turns a tap on an element into
     * returning that element instead of opening it.
     */
    private boolean isSelection() {
        return getParentValue("selection", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmFile> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmFile.class);
        adapter.setViewFactory(new FileViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmFile>() {
            @Override
            public void onLongClick(@NonNull OrmFile obj, View v, int position) {
                final Bundle fragmentArgs = new Bundle();
                BundleHelper.put(null, fragmentArgs, "object", obj);

                final Intent intent;
                // A long press opens any row: elements go to the file screen, every other element
                // type to the generic group detail screen, each receiving the object under
                // "object".
                if (obj.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), FileActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(fragmentArgs);
                startActivity(intent);
            }

            @Override
            public void onClick(@NonNull OrmFile obj, View v, int position) {
                // A plain tap acts only on elements; taps on other element types do nothing here.
                if (obj.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    final Bundle fragmentArgs = new Bundle();
                    BundleHelper.put(null, fragmentArgs, "object", obj);

                    // The element goes back in the same "object" extra with RESULT_OK, and the
                    // hosting activity closes.
                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(fragmentArgs);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), FileActivity.class);
                        intent.putExtras(fragmentArgs);
                        startActivity(intent);
                    }
                }
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmFile, UUID>>() {
            @Override
            public QueryBuilder<OrmFile, UUID> select(@NonNull QueryBuilder<OrmFile, UUID> qb) throws Exception {
                final Where<OrmFile, UUID> where = qb.where();
                where.eq("deleted", false).and().isNull("source_file");

                // Without an owner the list spans all owners; with one, rows must match both its
                // simple class name and its id, e.g. a catalog of class Foo adds owner_type =
                // "Foo".
                final OrmCatalog catalog = getOwner();
                if (catalog != null) {
                    where.and().eq("owner_type", catalog.getClass().getSimpleName()).and().eq("owner_id", catalog.getId());
                }
                return qb;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
        
        // Groups are listed too, which is why the click handlers branch on element type.
        setShowGroups(true);
        setAdapter(adapter);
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
                // The empty-state title gets the list title as is; the subtitle below gets it
                // lowercased.
                return getString(R.string.format_empty_title, FileListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, FileListFragment.this.getTitle().toLowerCase());
            }
        });

        // If the DAO lookup throws, canCreate stays false and the create action is not added.
        boolean canCreate = false;
        try {
            canCreate = ((FileDao) ProjectHelper.instance().getDao(OrmFile.class)).canCreate();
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
                        final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                        // No save happens in this method; the new element carries the owner
                        // (possibly null) and the folder being browsed, and the file screen's
                        // RESULT_OK triggers the reload in onFragmentResult.
                        final OrmFile obj = dao.newElement();
                        obj.setOwner(getOwner());
                        obj.setParent(getCurrentParent());

                        final Bundle fragmentArgs = new Bundle();
                        BundleHelper.put(null, fragmentArgs, "object", obj);

                        final Intent intent = new Intent(getContext(), FileActivity.class);
                        intent.putExtras(fragmentArgs);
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
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The base grid view is placed inside content_container; if the base returns null, the
        // wrapper is returned empty.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        if (content != null) {
            ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(content);
        }
        return rootView;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_file_plural);
    }


    @Override
    public void onServiceCallback(int requestCode, @NonNull Intent intent, int resultCode, @NonNull Bundle resultData) {
        // Only result code 0 for a GetCommand reloads the list; other codes and commands are
        // ignored.
        if (resultCode == 0) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, @NonNull OrmMap<String, Object> resultData) {
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            // A cancelled create leaves the list as it is.
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
