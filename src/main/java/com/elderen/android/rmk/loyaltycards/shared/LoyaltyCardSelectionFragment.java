/*
 * Lists non-deleted loyalty cards, with groups, and hands the chosen card back to the calling
 * activity as RESULT_OK with the card under "object" in the result extras. A card can be chosen by
 * tapping an element row, by a scanner or camera barcode that matches a card number, or by an OK
 * fragment result carrying FRAGMENT_REQUEST_CREATE. A long press opens LoyaltyCardActivity and
 * leaves the selection open. The search text matches partner names, partner contact information or
 * card numbers, and an optional "partner" value pre-fills it. Barcode events are received only
 * between onResume and onPause, while the fragment is registered on the event bus.
 */
package com.elderen.android.rmk.loyaltycards.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.loyaltycards.loyaltycard.LoyaltyCardActivity;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

public class LoyaltyCardSelectionFragment
        extends OrmGridFragment<OrmLoyaltyCard> {
    /**
     * onFragmentResult compares against this request code before it accepts a newly created card.
     */
    private static final int FRAGMENT_REQUEST_CREATE = 1;

    /**
     * This value is optional. When it is present, onCreate puts the partner's text into the search
     * query so the list opens already filtered.
     */
    private OrmPartner getPartner() {
        return getValue("partner");
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        setToolbarTitle(ElderenPlatform.instance().getContext().getString(R.string.msg_check_loyalty_card_selection));
        // Because groups are shown, both click handlers check for ELEMENT and ignore taps on group
        // rows.
        setShowGroups(true);

        super.onCreate(savedInstanceState);

        final OrmQueryRecyclerAdapter<OrmLoyaltyCard> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmLoyaltyCard.class);
        adapter.setViewFactory(new LoyaltyCardViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmLoyaltyCard>() {
            @Override
            public void onClick(final OrmLoyaltyCard item, View view, int viewType) {
                // Only element rows end the activity. The card goes back in the result extras, and
                // nothing happens if the fragment has no OrmActivity.
                if(item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                    OrmActivity activity = getOrmActivity();
                    if(activity!=null) {
                        Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", item);
                        Intent result = new Intent();
                        result.putExtras(extras);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onLongClick(final OrmLoyaltyCard item, View view, int viewType) {
                // A long press opens the card's own screen and keeps this selection activity
                // running, so the user can still pick a card afterwards.
                if(item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                    Bundle extras = new Bundle();
                    BundleHelper.put(getActivity(), extras, "object", item);
                    Intent input = new Intent(getContext(), LoyaltyCardActivity.class);
                    input.putExtras(extras);
                    startActivity(input);
                }
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmLoyaltyCard, UUID>>() {
            @Override
            public QueryBuilder<OrmLoyaltyCard, UUID> select(QueryBuilder<OrmLoyaltyCard, UUID> builder) throws Exception{
                // The base query keeps rows with deleted = false, and the search statement adds
                // its conditions to the same builder.
                Where<OrmLoyaltyCard, UUID> where = builder.where();
                where.eq("deleted", false);
                return builder;
            }
        });
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmLoyaltyCard>() {
            @Override
            public QueryBuilder<OrmLoyaltyCard, UUID> search(QueryBuilder<OrmLoyaltyCard, UUID> builder) throws Exception {
                // A null or empty search text leaves the builder untouched, so every non-deleted
                // card is listed in the adapter's default order.
                if (conditions != null) {
                    if (conditions.text() != null) {
                        if (!conditions.text().isEmpty()) {
                            ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);

                            PartnerDao partnerDao = (PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class);

                            // Cards match by partner name, partner contact information or card number
                            QueryBuilder<OrmPartner, UUID> subpartnerBuilder = partnerDao.queryBuilder();
                            // Spaces become % wildcards, so "ivan pet" becomes "%ivan%pet%" and
                            // matches a search_name such as "ivan petrov". SelectArg binds the
                            // pattern as a parameter instead of splicing it into the SQL.
                            subpartnerBuilder.selectRaw("id").where().like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                            QueryBuilder<OrmContactInformation, UUID> subcontactsBuilder = contactInformationDao.queryBuilder();
                            // This subquery yields the owner_id of contact information rows owned
                            // by partners whose search_view matches the same pattern. A card
                            // therefore matches when its partner's phone or other contact text
                            // matches.
                            subcontactsBuilder.selectRaw("owner_id").where().eq("owner_type", "OrmPartner").and().like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                            Where<OrmLoyaltyCard, UUID> where = builder.where(false);
                            // When the where already holds clauses, the new condition is joined to
                            // them with AND. That condition requires an element row whose partner
                            // is in either subquery, or whose card_number matches the pattern, so
                            // group rows drop out while searching.
                            if(where.getClauseStackLevel()>0) {
                                where.and();
                            }
                            where.and(where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                                    where.or(
                                            where.in("partner", subpartnerBuilder),
                                            where.in("partner", subcontactsBuilder),
                                            where.like("card_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"))));
                            // Sorting by search_name ascending applies only while search text is
                            // present.
                            builder.orderBy("search_name", true);
                        }
                    }
                }

                return builder;
            }
        });

        // Calls getPartner twice. Both calls read the same stored value, so the null check covers
        // the second call.
        if(getPartner()!=null) {
            setSearchQuery(StringHelper.toString(getPartner()));
        }

        setAdapter(adapter);

        // The toolbar action opens the create dialog.
        addAction(new OrmAction(){
            @Override
            public void onActionClicked() {
                LoyaltyCardCreateDialog dialog = LoyaltyCardCreateDialog.newInstance();
                showDialog(dialog);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is placed inside fragment_list's content_container. If the base
        // returns null, only the empty shell is shown.
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        View fragmentContainer = super.onCreateView(inflater, container, savedInstanceState);
        if(fragmentContainer!=null) {
            ViewGroup content_container = root.findViewById(R.id.content_container);
            content_container.addView(fragmentContainer);
        }

        return root;
    }


    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        super.onServiceCallback(requestCode, intent, resultCode, resultData);

        // The list reloads only when the finished service intent belongs to a GetCommand, so
        // freshly downloaded cards appear. Other sync callbacks are left to the base class.
        SyncService syncService = SyncService.instance();
        if (syncService.check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }





    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps scans from being handled, and from
        // finishing the activity, while it is in the background.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        // Camera scans are wrapped in the same OnDataReceived event that the hardware scanner
        // produces, so both follow one lookup path.
        onBarcodeScanned(new ScannerEquipment.OnDataReceived(null, event.getBarcode()));
    }

    @Subscribe
    public void onBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // A null message shows an error toast. Otherwise the text is looked up as an exact card
        // number through getByCardNumber, and an unknown number shows a toast that includes that
        // number.
        String card_number = event.getMessage();
        if(card_number==null) {
            Toast.makeText(getActivity(), "Не удалось прочитать штрихкод!", Toast.LENGTH_LONG).show();
        } else {
            try {
                LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class);

                OrmLoyaltyCard loyaltyCard = loyaltyCardDao.getByCardNumber(card_number);

                if(loyaltyCard==null) {
                    Toast.makeText(getActivity(), "Карта " + card_number + " не найдена!", Toast.LENGTH_LONG).show();
                } else {
                    OrmActivity activity = getOrmActivity();
                    if(activity!=null) {
                        Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", loyaltyCard);
                        Intent result = new Intent();
                        result.putExtras(extras);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                }
            } catch (SQLException e) {
                // A database failure is only printed. No toast is shown and the activity stays
                // open.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // A created card is returned exactly as a tapped card would be. A missing "object" or a
        // different request code does nothing.
        if(resultCode== Activity.RESULT_OK) {
            if(requestCode==FRAGMENT_REQUEST_CREATE) {
                OrmLoyaltyCard loyaltyCard = (OrmLoyaltyCard)result.unsafeGet("object");
                if(loyaltyCard!=null) {
                    OrmActivity activity = getOrmActivity();
                    if(activity!=null) {
                        Bundle extras = new Bundle();
                        BundleHelper.put(null, extras, "object", loyaltyCard);
                        Intent res = new Intent();
                        res.putExtras(extras);
                        activity.setResult(Activity.RESULT_OK, res);
                        activity.finish();
                    }
                }
            }
        } else {
            // On any result other than OK, an "exception" entry, if present, is reported.
            Throwable exception = (Throwable)result.unsafeGet("exception");
            if(exception!=null) {
                // The error dialog is shown only when there is a live activity that is neither
                // paused nor finishing. Otherwise the stack trace is printed so no dialog is
                // attached to a dead window.
                if(getOrmActivity()==null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                    exception.printStackTrace();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        }
    }
}
