/*
 * Shows one loyalty card, taken from the parent's "object" value, as a detail form whose views are
 * each bound to one named field of that card. onViewCreated finds the views and registers each one
 * with an observable and a formatter. It also fills the kind and status spinners once their list
 * adapters finish reloading, and wires the partner field to a selection screen or the partner's
 * own screen. onResume recomputes whether editing is allowed and enables or locks the views to
 * match. onFragmentResult takes the partner picked on the selection screen, or shows the error
 * that screen reported.
 */
package com.elderen.android.rmk.loyaltycards.loyaltycard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.partnerlist.PartnerListFragment;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class LoyaltyCardFragment extends OrmFragment {

    /**
     * Request code passed to startActivityForResult by the partner click listener and matched
     * again in onFragmentResult; both places must use this same value or the chosen partner is
     * dropped.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;

    private OrmEditTextView<String> etName;
    private OrmSpinnerView<OrmLoyaltyCardKind> spKind;
    private OrmSpinnerView<OrmLoyaltyCardStatus> spStatus;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmEditTextView<String> etCardNumber;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Every binding and handler reads the card through this method; if the parent's "object" value
     * is not an OrmLoyaltyCard, the cast throws ClassCastException.
     */
    public OrmLoyaltyCard getLoyaltyCard() {
        return (OrmLoyaltyCard)getParentValue("object");
    }

    /**
     * Defaults to false when no "readOnly" value is present, so a card is editable unless the
     * caller asks otherwise.
     */
    private boolean isReadOnly() {
        return getValue("readOnly", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty_card_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The generic types of these fields are not checked at runtime, so each id in the layout
        // inflated by onCreateView must hold a view whose bound value matches its field.
        etName = view.findViewById(R.id.et_name);
        spKind = view.findViewById(R.id.sp_kind);
        spStatus = view.findViewById(R.id.sp_status);
        etPartner = view.findViewById(R.id.et_partner);
        etCardNumber = view.findViewById(R.id.et_card_number);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);
        OrmLoyaltyCard loyaltyCard = getLoyaltyCard();
        // getDao, canEdit and all bindings share one try, so an SQLException stops every
        // registration after the failing call and leaves those views unbound.
        try {
            LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao)ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
            LoyaltyCardKindDao loyaltyCardKindDao = (LoyaltyCardKindDao)ProjectHelper.instance().getDao(OrmLoyaltyCardKind.class);
            // Computed from canEdit alone and captured once by the partner click listener; the
            // readOnly flag is applied only in onResume, through the enabled state.
            boolean editAvailable = loyaltyCardDao.canEdit(loyaltyCard);
            etName.register(new OrmModelObservable<>(loyaltyCard, "name"), null, new OrmStringFormatter());
            // Binds the kind spinner before its adapter exists, reading the card's owner as the
            // kind; an SQLException yields null, i.e. no selection. The binding is repeated once
            // the adapter has loaded.
            spKind.register(new OrmComputedObservable<OrmLoyaltyCardKind>() {
                @Override
                public OrmLoyaltyCardKind get() {
                    try {
                        return (OrmLoyaltyCardKind)loyaltyCard.getOwner();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, null, null);
            final OrmListSpinnerAdapter<OrmLoyaltyCardKind> adapterKinds = new OrmListSpinnerAdapter<>(getActivity(), OrmLoyaltyCardKind.class);
            // The current list is ignored; every reload queries the kinds that are not deleted and
            // have element_type ELEMENT, sorted ascending by search_name.
            adapterKinds.setSelectStatement(new OrmSelectStatement<List<OrmLoyaltyCardKind>>() {
                @Override
                public List<OrmLoyaltyCardKind> select(List<OrmLoyaltyCardKind> current) throws Exception {
                    QueryBuilder<OrmLoyaltyCardKind, ?> queryBuilder = loyaltyCardKindDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    return queryBuilder.query();
                }
            });
            adapterKinds.setViewFactory(new DefaultSpinnerViewFactory<OrmLoyaltyCardKind>());
            // Same object as loyaltyCard, so the second kind binding reads the owner of the card
            // shown by this fragment.
            final OrmLoyaltyCard localLoyaltyCard = loyaltyCard;
            // When the reload completes, the loaded list is wrapped in a nothing-selected adapter
            // and the spinner is registered again, so its value is resolved against the loaded
            // kinds.
            adapterKinds.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spKind.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapterKinds, getActivity(), OrmLoyaltyCardKind.class));
                    spKind.register(new OrmComputedObservable<OrmLoyaltyCardKind>() {
                        @Override
                        public OrmLoyaltyCardKind get() {
                            try {
                                return (OrmLoyaltyCardKind)localLoyaltyCard.getOwner();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }, null, null);
                }

                // Load errors are swallowed; the spinner then keeps only the first binding and has
                // no adapter.
                @Override
                public void onError(Throwable e) {

                }
            });
            final OrmListSpinnerAdapter<OrmLoyaltyCardStatus> adapterStatuses = new OrmListSpinnerAdapter<>(getActivity(), OrmLoyaltyCardStatus.class);
            // Statuses come from the values of the enumeration type, not from a database query, so
            // this select never touches the DAO.
            adapterStatuses.setSelectStatement(new OrmSelectStatement<List<OrmLoyaltyCardStatus>>() {
                @Override
                public List<OrmLoyaltyCardStatus> select(List<OrmLoyaltyCardStatus> current) {
                    return OrmEnumeration.enumListByType(OrmLoyaltyCardStatus.class);
                }
            });
            adapterStatuses.setViewFactory(new DefaultSpinnerViewFactory<OrmLoyaltyCardStatus>());
            adapterStatuses.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spStatus.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapterStatuses, getActivity(), OrmLoyaltyCardStatus.class));
                    // Status is bound only after its list loads, so until then the spinner shows
                    // no status.
                    spStatus.register(new OrmModelObservable<>(loyaltyCard, "status"), null, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });
            // No formatter is given, so the partner is displayed through whatever default the view
            // applies to an OrmPartner value.
            etPartner.register(new OrmModelObservable<>(loyaltyCard, "partner"), null, null);
            // When editing is allowed, a tap opens ContainerActivity hosting PartnerListFragment
            // in selection mode without pagination, passing the current partner under "object";
            // the pick returns through onFragmentResult. Otherwise the tap is forwarded to the
            // long-click handler below, which opens the partner's screen instead.
            etPartner.setOnClickListener(view1 -> {
                if (editAvailable) {
                    Bundle extras = new Bundle();
                    BundleHelper.put(getActivity(), extras, "object", loyaltyCard.getPartner());
                    BundleHelper.put(getActivity(), extras, "title", getString(R.string.msg_select_partner));
                    BundleHelper.put(getActivity(), extras, "pagination", false);
                    BundleHelper.put(getActivity(), extras, "selection", true);
                    BundleHelper.put(getActivity(), extras, "fragmentClasses", PartnerListFragment.class.getName());
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARTNER);
                } else {
                    etPartner.performLongClick();
                }
            });
            // Hides the soft keyboard first, even when there is no partner. Returning false with
            // no partner leaves the long click unconsumed; otherwise PartnerActivity opens for
            // that partner and the event is consumed.
            etPartner.setOnLongClickListener(view2 -> {
                if (getActivity() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                if (loyaltyCard.getPartner() == null) return false;
                else {
                    Bundle extras = new Bundle();
                    BundleHelper.put(getActivity(), extras, "object", loyaltyCard.getPartner());
                    Intent intent = new Intent(getActivity(), PartnerActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    return true;
                }
            });
            // Each remaining view is bound by the model's field name string, such as "card_number"
            // or "created_at"; the formatter chosen converts the stored type (text, sync state,
            // boolean, date-time, decimal) to display text.
            etCardNumber.register(new OrmModelObservable<>(loyaltyCard, "card_number"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(loyaltyCard, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(loyaltyCard, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<>(loyaltyCard, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(loyaltyCard, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<>(loyaltyCard, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first five views (name, kind, status, partner, card number) become fully editable or
     * locked with the flag. The last five always get no keyboard input and no focus or clicks, so
     * for them only the enabled look follows the flag. For example, with true the name accepts
     * typing while the priority stays display-only.
     */
    private void refreshUiAvailability(boolean editAvailable) {
        etName.setEnabled(editAvailable);
        etName.setFocusable(editAvailable);
        etName.setClickable(editAvailable);
        spKind.setEnabled(editAvailable);
        spKind.setFocusable(editAvailable);
        spKind.setClickable(editAvailable);
        spStatus.setEnabled(editAvailable);
        spStatus.setFocusable(editAvailable);
        spStatus.setClickable(editAvailable);
        // Disabling the partner field also prevents the tap and long-click handlers from opening
        // either partner screen while editing is off.
        etPartner.setEnabled(editAvailable);
        etPartner.setFocusable(editAvailable);
        etPartner.setClickable(editAvailable);
        etCardNumber.setEnabled(editAvailable);
        etCardNumber.setFocusable(editAvailable);
        etCardNumber.setClickable(editAvailable);
        etSyncState.setEnabled(editAvailable);
        // TYPE_NULL keeps the soft keyboard from opening for this field, so its text cannot be
        // typed over.
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(editAvailable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etCreatedAt.setEnabled(editAvailable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(editAvailable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
        etPriority.setEnabled(editAvailable);
        etPriority.setInputType(InputType.TYPE_NULL);
        etPriority.setFocusable(false);
        etPriority.setClickable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao)ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
            OrmLoyaltyCard loyaltyCard = getLoyaltyCard();
            boolean isReadOnly = isReadOnly();
            // Re-evaluated on every resume. When readOnly is true, the && short-circuits and
            // canEdit is not called, giving false. With readOnly false and canEdit true the form
            // is editable.
            boolean editAvailable = !isReadOnly && loyaltyCardDao.canEdit(loyaltyCard);
            // An SQLException from getDao or canEdit skips this call, so the views keep the
            // enabled state they had before.
            refreshUiAvailability(editAvailable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // An OK result from any other request code is ignored; only the partner selection is
        // handled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_REQUEST_SELECT_PARTNER) {
                // A null partner leaves the card unchanged, so the current partner is kept.
                OrmPartner partner = (OrmPartner)data.unsafeGet("object");
                if (partner != null) {
                    OrmLoyaltyCard loyaltyCard = getLoyaltyCard();
                    loyaltyCard.setPartner(partner);
                }
            }
        } else {
            // Any non-OK result is treated as a possible failure; if it carries no "exception"
            // value, such as a plain cancel, nothing happens.
            Throwable exception = (Throwable)data.unsafeGet("exception");
            if (exception != null) {
                OrmActivity ormActivity = getOrmActivity();
                // The dialog is shown only on an attached activity that is neither paused nor
                // finishing; otherwise the error is only printed to the log.
                if (ormActivity != null && !ormActivity.isPaused() && !ormActivity.isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);
                    dialogBuilder.setTitle(R.string.error);
                    // The error text comes from StaticHelper.localizeThrowable, so the dialog
                    // shows that localized message rather than the raw exception text.
                    dialogBuilder.setMessage(StaticHelper.localizeThrowable(exception));
                    dialogBuilder.setNeutralButton(R.string.action_ok, null);
                    dialogBuilder.show();
                } else {
                    exception.printStackTrace();
                }
            }
        }
    }
}
