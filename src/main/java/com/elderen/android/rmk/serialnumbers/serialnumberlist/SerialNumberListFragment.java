/*
 * Shows serial-number records in a two-column grid (owner, serial number) through an ORM query
 * adapter. When the parent supplies an "owner" catalog, the adapter limits rows to that owner's
 * class simple name and id. Tapping a row opens SerialNumberActivity with the record in the
 * "object" extra. A create action is offered only when the DAO allows creation; it opens the same
 * activity with a new element assigned to the owner. While the fragment is resumed, barcodes
 * arriving on the platform event bus are looked up by serial number. Creation results and
 * successful sync Get commands trigger an adapter reload.
 */
package com.elderen.android.rmk.serialnumbers.serialnumberlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.serialnumbers.serialnumber.SerialNumberActivity;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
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
import java.util.List;
import java.util.UUID;

public class SerialNumberListFragment extends OrmGridFragment<OrmSerialNumber>
{
    /**
     * Request code used with startActivityForResult both for creating a record and for opening a
     * scanned match; onFragmentResult reloads the list when either returns RESULT_OK.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Casts the parent value "owner" to whatever catalog type the caller infers. The cast is
     * unchecked, so a value of another type fails only where it is used as that subtype. Callers
     * treat a null result as "no owner filter".
     */
    @SuppressWarnings("unchecked")
    private <T extends OrmCatalog> T getOwner()
    {
        return (T)this.getParentValue("owner");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view factory, click observer, and select, search and sort statements are all
        // attached to the adapter before it is handed to the fragment with setAdapter.
        final OrmQueryRecyclerAdapter<OrmSerialNumber> adapter = new OrmQueryRecyclerAdapter<>(this.getActivity(), OrmSerialNumber.class);
        adapter.setViewFactory(new TableViewFactory<OrmSerialNumber>()
        {
            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public String getColumnValue(final Context context, final OrmSerialNumber orm_serial_number, final int column_index)
            {
                // Column 0 shows the owner and column 1 the serial number; any other index returns
                // null, which matches getColumnCount of 2.
                switch (column_index)
                {
                    case 0:
                    {
                        // The fallback is assigned first so that an SQLException while loading the
                        // owner still leaves the cell showing the unavailable text rather than
                        // null.
                        String value = SerialNumberListFragment.this.getString(R.string.unavailable);

                        try
                        {
                            // Loading the owner can throw SQLException, so it may touch the
                            // database; StringHelper is given the unavailable resource as its
                            // fallback.
                            value = StringHelper.toString(orm_serial_number.getOwner(), R.string.unavailable);
                        }
                        catch (final SQLException exception)
                        {
                            exception.printStackTrace();
                        }

                        return value;
                    }

                    case 1:
                    {
                        return StringHelper.toString(orm_serial_number.getSerialNumber(), R.string.unavailable);
                    }
                }

                return null;
            }
        });
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSerialNumber>()
        {
            @Override
            public void onClick(final OrmSerialNumber object, final View view, final int position)
            {
                final Bundle extras = new Bundle();
                // The tapped record travels in the "object" extra, the same key used for
                // SerialNumberActivity in the create and scan paths.
                BundleHelper.put(null, extras, "object", object);

                final Intent intent = new Intent(SerialNumberListFragment.this.getActivity(), SerialNumberActivity.class);
                intent.putExtras(extras);
                // Uses plain startActivity, so returning from an opened row does not reach
                // onFragmentResult and does not reload the list from here.
                SerialNumberListFragment.this.startActivity(intent);
            }

            @Override
            public void onLongClick(final OrmSerialNumber object, final View view, final int position)
            {
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSerialNumber, UUID>>()
        {
            @Override
            public QueryBuilder<OrmSerialNumber, UUID> select(final QueryBuilder<OrmSerialNumber, UUID> query) throws Exception
            {
                // Adds the owner condition to the adapter's base query. If clauses are already on
                // the Where stack, and() joins them first so the owner conditions are ANDed with
                // them. For example, an owner of class Foo with id X gives owner_type = 'Foo' AND
                // owner_id = X.
                final Where<OrmSerialNumber, UUID> where = query.where();
                final OrmCatalog owner = SerialNumberListFragment.this.getOwner();

                if (owner != null)
                {
                    if (where.getClauseStackLevel() > 0)
                    {
                        where.and();
                    }

                    where.eq("owner_type", owner.getClass().getSimpleName());
                    where.and();
                    where.eq("owner_id", owner.getId());
                }

                return query;
            }
        });
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmSerialNumber>()
        {
            @Override
            public QueryBuilder<OrmSerialNumber, UUID> search(final QueryBuilder<OrmSerialNumber, UUID> query) throws Exception
            {
                // Only a non-empty search text changes the query. Spaces become SQL wildcards, so
                // "ab 12" yields LIKE '%ab%12%', which matches both parts in that order anywhere
                // in serial_number. SelectArg binds the pattern as a parameter instead of splicing
                // it into the SQL.
                if ((conditions != null) && (conditions.text() != null) && !conditions.text().isEmpty())
                {
                    final Where<OrmSerialNumber, UUID> where = query.where();
                    where.like("serial_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                    // The owner filter is kept while searching inside an owner.
                    final OrmCatalog owner = SerialNumberListFragment.this.getOwner();
                    if (owner != null) where.and().eq("owner_type", owner.getClass().getSimpleName()).and().eq("owner_id", owner.getId());
                    // Search results are ordered by serial number ascending; with no text the
                    // query is returned unchanged.
                    query.orderBy("serial_number", true);
                }

                return query;
            }
        });
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmSerialNumber, UUID>>()
        {
            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public String getColumnName(final int column_index)
            {
                switch (column_index)
                {
                    case 0:
                    {
                        return SerialNumberListFragment.this.getString(R.string.field_owner);
                    }

                    case 1:
                    {
                        return SerialNumberListFragment.this.getString(R.string.field_serial_number);
                    }
                }

                return null;
            }

            @Override
            public QueryBuilder<OrmSerialNumber, UUID> sort(final QueryBuilder<OrmSerialNumber, UUID> query) throws Exception
            {
                // The query is returned untouched and the statement is disabled just below, so the
                // two column names serve only as labels.
                return query;
            }
        });
        adapter.getSortingStatement().setEnabled(false);

        this.setAdapter(adapter);
        // Both empty-state texts are built from this fragment's getTitle; the subtitle inserts its
        // lower-case form into the format string.
        this.setEmptyAdapter(new DefaultEmptyAdapter()
        {
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_minus).color(this.getColor()).sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                return SerialNumberListFragment.this.getString(R.string.format_empty_title, SerialNumberListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle()
            {
                return SerialNumberListFragment.this.getString(R.string.format_msg_empty_description, SerialNumberListFragment.this.getTitle().toLowerCase());
            }
        });

        // Creation permission is checked once in onCreate. If the DAO lookup throws, can_create
        // stays false and no create action is added.
        boolean can_create = false;

        try
        {
            can_create = ProjectHelper.instance().<SerialNumberDao, OrmSerialNumber>getDao(OrmSerialNumber.class).canCreate();
        }
        catch (final SQLException exception)
        {
            exception.printStackTrace();
        }


        if (can_create)
        {
            this.addAction(new OrmAction()
            {
                @Override
                public String getTitle()
                {
                    return SerialNumberListFragment.this.getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked()
                {
                    try
                    {
                        // The record from newElement is not written here; it is handed to
                        // SerialNumberActivity, and the activity result decides whether the list
                        // reloads.
                        final OrmSerialNumber orm_serial_number = ProjectHelper.instance().<SerialNumberDao, OrmSerialNumber>getDao(OrmSerialNumber.class).newElement();
                        final OrmCatalog owner = SerialNumberListFragment.this.getOwner();

                        // With no parent owner, null is passed through as the owner.
                        orm_serial_number.setOwner(owner); // default owner

                        final Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", orm_serial_number);

                        final Intent intent = new Intent(SerialNumberListFragment.this.getContext(), SerialNumberActivity.class);
                        intent.putExtras(extras);
                        // Started for a result so that RESULT_OK reaches onFragmentResult and
                        // reloads the list.
                        SerialNumberListFragment.this.startActivityForResult(intent, SerialNumberListFragment.ACTIVITY_REQUEST_CREATE);
                    }
                    catch (final SQLException exception)
                    {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The base grid view is nested inside the content_container of fragment_list. If the base
        // returns null, the outer layout is shown without content.
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        final View content_view = super.onCreateView(inflater, container, savedInstanceState);
        if (content_view != null)
        {
            ((ViewGroup)view.findViewById(R.id.content_container)).addView(content_view);
        }

        return view;
    }

    @Override
    public String getTitle()
    {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_serial_number_plural);
    }

    @Override
    public void onServiceCallback(final int request_code, final Intent intent, final int result_code, final Bundle data)
    {
        // Only result code 0 on an intent that SyncService.check matches to GetCommand triggers a
        // reload; other commands or codes are ignored.
        if (result_code == 0 && SyncService.instance().check(intent, GetCommand.class))
        {
            this.getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(final int request_code, final int result_code, final OrmMap<String, Object> data)
    {
        if ((request_code == SerialNumberListFragment.ACTIVITY_REQUEST_CREATE) &&
            (result_code == Activity.RESULT_OK))
        {
            this.getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits barcode handling to the
        // resumed fragment. Guava's EventBus throws on unregistering an object that is not
        // registered, so the two calls must stay paired.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Hardware scanner data is wrapped as a camera-scan event so that both sources share one
     * lookup path.
     */
    @Subscribe
    public void onCameraBarcodeScanned(final ScannerEquipment.OnDataReceived event)
    {
        this.onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(final OnCameraBarcodeScanned event)
    {
        try
        {
            final String scanned_text = event.getBarcode();
            // The DAO is asked for records matching the scanned text; only the first match is
            // opened and any further matches are ignored.
            final List<OrmSerialNumber> serial_numbers = ProjectHelper.instance().<SerialNumberDao, OrmSerialNumber>getDao(OrmSerialNumber.class).fetchBySerialNumber(scanned_text);

            if ((serial_numbers != null) && !serial_numbers.isEmpty())
            {
                final Bundle extras = new Bundle();
                BundleHelper.put(null, extras, "object", serial_numbers.get(0));

                final Intent intent = new Intent(this.getContext(), SerialNumberActivity.class);
                intent.putExtras(extras);
                this.startActivityForResult(intent, SerialNumberListFragment.ACTIVITY_REQUEST_CREATE);
            }
            else
            {
                // A null or empty result shows a long snackbar quoting the scanned text.
                Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.format_msg_serial_number_not_found, scanned_text), Snackbar.LENGTH_LONG).show();
            }
        }
        catch (final SQLException exception)
        {
            exception.printStackTrace();
        }
    }
}
