/*
 * Shows a one-column list of price types that are not deleted, and returns the tapped element to
 * the calling activity as its result. onCreate builds the query adapter with a view factory, a
 * click observer, and select, sort and search statements, then hands it to the grid fragment.
 * onCreateView nests the card grid layout inside the table layout. onServiceCallback reloads the
 * list when a sync Get command reports back.
 */
package com.elderen.android.rmk.pricetypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmQuerySortStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.UUID;

public class PriceTypeSelectionFragment extends OrmGridFragment<OrmPriceType>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The title and the group setting are applied before super.onCreate, so they are already
        // in place when the base class's creation runs.
        setToolbarTitle(ElderenPlatform.instance().getContext().getString(R.string.price_type_selection_activity_title));
        setShowGroups(false);

        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmPriceType> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmPriceType.class);

        adapter.setViewFactory(new TableViewFactory<OrmPriceType>()
        {
            @Override
            public String getColumnValue(Context context, OrmPriceType tableObject, int column)
            {
                // Only column 0 has a value, built by StringHelper from the object with
                // R.string.unavailable as the other argument; any other index yields null.
                switch (column)
                {
                    case 0:
                        return StringHelper.toString(tableObject, R.string.unavailable);

                    default:
                        return null;
                }
            }

            @Override
            public int getColumnCount()
            {
                // Must match the single column handled in getColumnValue above.
                return 1;
            }
        });

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPriceType>()
        {
            @Override
            public void onClick(OrmPriceType tableObject, View view, int position)
            {
                // Only rows of type ELEMENT can be picked; clicks on any other element type do
                // nothing.
                if (tableObject.getElementType() == OrmCatalog.ElementType.ELEMENT)
                {
                    OrmActivity activity = getOrmActivity();

                    // When no OrmActivity is available, the click is dropped and nothing is
                    // returned.
                    if (activity != null)
                    {
                        Bundle extras = new Bundle();
                        // The chosen price type goes under the key "object", which is where the
                        // caller finds it in the result extras.
                        BundleHelper.put(null, extras, "object", tableObject);

                        Intent intent = new Intent();
                        intent.putExtras(extras);

                        // RESULT_OK is set before finish so the caller receives the selection when
                        // this picker closes.
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmPriceType, UUID>>()
        {
            @Override
            public QueryBuilder<OrmPriceType, UUID> select(QueryBuilder<OrmPriceType, UUID> queryBuilder)
                    throws Exception
            {
                // Select non deleted price types only.
                queryBuilder
                        .where()
                        .eq("deleted", false);
                // The builder is returned with only the deleted = false filter; sorting and
                // searching are supplied by the other statements.
                return queryBuilder;
            }
        });

        adapter.setSortingStatement(new OrmQuerySortStatement<OrmPriceType>()
        {
            @Override
            public QueryBuilder<OrmPriceType, UUID> sort(QueryBuilder<OrmPriceType, UUID> queryBuilder)
                    throws Exception
            {
                // With no sort conditions, the list falls back to column 0 ascending; for example,
                // null conditions give orderBy("search_name", true).
                int column = conditions != null ? conditions.index() : 0;
                boolean order = conditions != null ? conditions.ascending() : true;
                switch (column)
                {
                    case 0:
                        queryBuilder.orderBy("search_name", order);
                        break;

                    default:
                        // Any column other than 0 throws, so sort indexes must stay below
                        // getColumnCount, which is 1.
                        throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
                }
                return queryBuilder;
            }

            @Override
            public int getColumnCount()
            {
                return 1;
            }

            @Override
            public String getColumnName(int index)
            {
                switch (index)
                {
                    case 0:
                        // Header label for the single sortable column, which orders by
                        // search_name.
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_name);

                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            }
        });

        // Search uses the shared catalog search statement for OrmPriceType.
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<OrmPriceType>());

        // The adapter is handed to the fragment only after all its statements and the view factory
        // are set.
        setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both layouts are inflated with attachToRoot false; the card grid is then added by hand
        // inside the table layout's content_container.
        View fragment = inflater.inflate(R.layout.fragment_table, container, false);
        View placeView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        // The grid's enabled state follows the fragment's isEnabled at creation time.
        placeView.setEnabled(isEnabled());

        ViewGroup contentContainer = (ViewGroup) fragment.findViewById(R.id.content_container);
        contentContainer.addView(placeView);

        return fragment;
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data)
    {
        // The base handling runs first, then this fragment reacts only to sync results.
        super.onServiceCallback(requestCode, intent, resultCode, data);

        SyncService service = SyncService.instance();
        // Only a callback for a GetCommand triggers a reload; the reload is subscribed with a
        // DisposableReloadObserver, and any other sync result leaves the list as it is.
        if (service.check(intent, GetCommand.class))
            getAdapter()
                    .reload()
                    .subscribe(new DisposableReloadObserver());
    }
}
