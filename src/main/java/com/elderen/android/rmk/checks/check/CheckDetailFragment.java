/*
 * Shows and edits the header of one check document: each field of the check is bound to a view,
 * and the money totals stay in step with its product items. onViewCreated looks up the DAOs and
 * fills empty organization, price type, warehouse, currency and contract values from the current
 * employee or the partner. It then binds every control to an observable on the check, and each
 * spinner is bound only after its adapter finishes loading. Selection listeners pass changes along
 * a chain: organization to the VAT flag and the contract list, contract to the price type, and
 * price type to an optional price recalculation. onResume watches the item list and its items so
 * totals are recomputed, then enables or locks controls, and onFragmentResult applies a picked
 * partner or shows an error.
 */
package com.elderen.android.rmk.checks.check;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Keeps no document state of its own apart from the view references. The check is always read
 * through getCheck, so every edit here changes that shared object directly.
 */
public class CheckDetailFragment extends OrmFragment {

    /* Activity Request Codes */
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;

    /* Controls */
    private OrmEditTextView<String> etSequenceNumber;
    /**
     * Period field; clicking it opens the date-time picker set up in onViewCreated instead of
     * typing.
     */
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmSpinnerView<OrmCheckType> spType;
    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<OrmCashRegisterShift> etCashRegisterShift;
    /**
     * Caption for the customer order field, hidden together with it when the check has no customer
     * order.
     */
    private TextView tvCustomerOrder;
    private OrmEditTextView<OrmCustomerOrder> etCustomerOrder;
    private OrmEditTextView<Boolean> etArchived;
    private OrmSpinnerView<OrmOrganization> spOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmEditTextView<OrmLoyaltyCard> etLoyaltyCard;
    private OrmEditTextView<OrmCoupon> etCoupon;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;
    private OrmSpinnerView<OrmPriceType> spPriceType;
    private OrmSpinnerView<OrmWarehouse> spWarehouse;
    private OrmEditTextView<String> etSeller;
    private OrmEditTextView<DateTime> etClosedAt;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private OrmEditTextView<OrmCurrencyNumber> etDiscount;
    /**
     * Caption whose text switches between "VAT included" and "VAT not included" in
     * refreshVatAmount; it is hidden along with etVatAmount when the organization does not use
     * VAT.
     */
    private TextView tvVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etTotal;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    /* Dialogs */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        // The picker is kept in the fragment's value store under "datePickerDialog", so later
        // clicks reuse the same dialog instance.
        return getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        // Called after every click on the period field, so the stored dialog is the one last
        // shown.
        setValue("datePickerDialog", datePickerDialog);
    }

    /* Data */
    private OrmCheck getCheck() {
        // Every method calls this instead of keeping a field, so each of them works on the same
        // check object held under the key "object".
        return getParentValue("object");
    }

    private boolean isReadOnly() {
        // Returns false when no "readOnly" value is stored, so the screen is editable unless told
        // otherwise; checkDao.canEdit can still lock it.
        return getValue("readOnly", false);
    }

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /* Inflate layout */
        return inflater.inflate(R.layout.fragment_check_detail, container, false);
    }

    /**
     * Binds views in a fixed order: defaults are filled before any control is registered, so the
     * first display already shows them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class must run first, before any view lookup or registration below.
        super.onViewCreated(view, savedInstanceState);

        /* Setup views */
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        // Each control is looked up once and kept in a field, because onResume,
        // refreshUiAvailability and refreshVatAmount all use these references later.
        etPeriodAt = view.findViewById(R.id.et_period_at);
        spType = view.findViewById(R.id.sp_type);
        etOwner = view.findViewById(R.id.et_owner);
        etCashRegisterShift = view.findViewById(R.id.et_cash_register_shift);
        tvCustomerOrder = view.findViewById(R.id.tv_customer_order);
        etCustomerOrder = view.findViewById(R.id.et_customer_order);
        etArchived = view.findViewById(R.id.et_archived);
        spOrganization = view.findViewById(R.id.sp_organization);
        etPartner = view.findViewById(R.id.et_partner);
        etLoyaltyCard = view.findViewById(R.id.et_loyalty_card);
        etCoupon = view.findViewById(R.id.et_coupon);
        spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        spPriceType = view.findViewById(R.id.sp_price_type);
        spWarehouse = view.findViewById(R.id.sp_warehouse);
        etSeller = view.findViewById(R.id.et_seller);
        etClosedAt = view.findViewById(R.id.et_closed_at);
        etAmount = view.findViewById(R.id.et_amount);
        etDiscount = view.findViewById(R.id.et_discount);
        tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        etVatAmount = view.findViewById(R.id.et_vat_amount);
        etTotal = view.findViewById(R.id.et_total);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        // Fetched once and captured by every listener below, so the listeners all change this one
        // check.
        final OrmCheck check = getCheck();

        /* Setup content values */
        try {
            // Get items
            final ProjectHelper projectHelper = ProjectHelper.instance();
            // getDao can throw SQLException. That jumps to the catch at the end, and every control
            // not yet registered stays unbound.
            final CheckDao checkDao = (CheckDao) projectHelper.getDao(OrmCheck.class);
            final OrganizationDao organizationDao = (OrganizationDao) projectHelper.getDao(OrmOrganization.class);
            final PriceTypeDao priceTypeDao = (PriceTypeDao) projectHelper.getDao(OrmPriceType.class);
            final WarehouseDao warehouseDao = (WarehouseDao) projectHelper.getDao(OrmWarehouse.class);
            final PartnerContractDao partnerContractDao = (PartnerContractDao) projectHelper.getDao(OrmPartnerContract.class);
            final ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);

            // Get default values
            final boolean isEditable = !isReadOnly() && checkDao.canEdit(check);
            // May be null, and then none of the four employee defaults below are applied.
            final OrmEmployee employee = ((EmployeeDao) projectHelper.getDao(OrmEmployee.class)).fetchEmployee();

            // Defaults are set only when the check is editable and the field is still empty, so an
            // existing value is never overwritten. A read-only check is never changed here.
            if (isEditable && employee != null && check.getOrganization() == null) {
                check.setOrganization(employee.getOrganization());
            }

            // Same rule as the organization default: an empty price type on an editable check is
            // taken from the employee.
            if (isEditable && employee != null && check.getPriceType() == null) {
                check.setPriceType(employee.getPriceType());
            }

            // Warehouse default, under the same rule of editable and still empty.
            if (isEditable && employee != null && check.getWarehouse() == null) {
                check.setWarehouse(employee.getWarehouse());
            }

            // The currency default also matters for display: every total formatter below reads the
            // check's currency.
            if (isEditable && employee != null && check.getCurrency() == null) {
                check.setCurrency(employee.getCurrency());
            }

            // Looks for a contract only when a partner is set and no contract is chosen yet. The
            // organization passed in may be the one just taken from the employee, or null if
            // neither had one.
            if (isEditable && check.getContract() == null && check.getPartner() != null) {
                // Restricted to contract types valid for customers. The result can be null when
                // nothing matches, and then the check stays without a contract.
                OrmPartnerContract contract = partnerContractDao.fetchApplicableContract(check.getPartner(),
                        check.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);

                // Without a match, the check keeps no contract and its organization stays
                // unchanged.
                if (contract != null) {
                    // The contract's organization is used only when the check still has none, so
                    // organization and contract agree.
                    if (check.getOrganization() == null) {
                        check.setOrganization(contract.getOrganization());
                    }

                    // Set after the organization, so the check never holds a contract while its
                    // organization is still empty.
                    check.setContract(contract);
                }
            }

            // Prepare views
            etSequenceNumber.register(new OrmModelObservable<>(check, "sequence_number"),
                    null, new OrmStringFormatter());

            // Create date time editor
            etPeriodAt.register(new OrmModelObservable<>(check, "period_at"),
                    null, new OrmDateTimeFormatter());

            // Clicking the period field opens a date-time picker in place of keyboard input.
            etPeriodAt.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                // The dialog is created only on the first click; later clicks reuse the one stored
                // by setDatePickerDialog below.
                if (dialog == null) {
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                }
                // Always opens on the calendar view, even if the previous use ended on another
                // page.
                dialog.startAtCalendarView();

                DateTime value = check.getPeriodAt();
                // Starts at the check's current period; when the period is null it starts at the
                // current moment.
                dialog.setDefaultDateTime((value != null ? value : DateTime.now()).toDate());
                // The listener is replaced on every click, so the reused dialog always writes to
                // the check captured here.
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK stores the chosen moment as the period.
                        check.setPeriodAt(new DateTime(date));
                    }

                    // Cancel leaves the period unchanged.
                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    // The neutral button, labelled with the clear action, resets the period to
                    // null.
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clearing leaves the field empty, and a later click then opens the picker
                        // at the current moment.
                        check.setPeriodAt(null);
                    }
                });

                // Stored before showing, so the next click finds this instance.
                setDatePickerDialog(dialog);
                // Shown through the child fragment manager under a fixed tag.
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Create adapter
            final OrmListSpinnerAdapter<OrmCheckType> typeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmCheckType.class);

            // Set query
            typeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmCheckType>>() {
                @Override
                public List<OrmCheckType> select(List<OrmCheckType> result) throws Exception {
                    // Check types come from the enum values rather than a database query, so this
                    // list does not depend on stored data.
                    return OrmCheckType.enumListByType(OrmCheckType.class);
                }
            });

            // Set view factory
            typeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // Reload data
            typeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The nothing-selected wrapper lets the spinner show an empty choice, and the
                    // binding to "type" is added only after the list has loaded.
                    spType.setAdapter(new OrmNothingSelectedSpinnerAdapter(typeAdapter, getActivity(), OrmCheckType.class));
                    spType.register(new OrmModelObservable<>(check, "type"),
                            null, null);
                }

                // A load failure is ignored: the type spinner then has no adapter and no binding.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Owner is shown as computed text because the field cannot be set directly here. It is
            // recomputed when the control refreshes.
            etOwner.register(new OrmComputedObservable<String>() {
                @Override
                public String get() {
                    try {
                        // R.string.unavailable is passed as the fallback text. When the owner
                        // lookup throws SQLException, the field gets null instead.
                        return StringHelper.toString(check.getOwner(), R.string.unavailable);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, null, new OrmStringFormatter());

            // A long press opens the owner document in its own screen.
            etOwner.setOnLongClickListener(v -> {
                OrmActivity activity = getOrmActivity();
                if (activity != null) {
                    // Hides the soft keyboard and drops focus from the amount field before leaving
                    // the screen.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                etAmount.clearFocus();

                try {
                    // Reading the owner may query the database, which is why this is wrapped in a
                    // try for SQLException.
                    OrmDocument owner = check.getOwner();

                    if (owner != null) {
                        Bundle ownerBundle = new Bundle();
                        Intent i = null;
                        // Only an owner that is itself a check gets an intent. For any other kind
                        // of owner, i stays null and nothing opens.
                        if (owner instanceof OrmCheck) {
                            i = new Intent(getActivity(), CheckActivity.class);
                        }

                        if (i != null) {
                            // The owner is put into the extras under "object", the same key this
                            // screen reads its own check from.
                            BundleHelper.put(getActivity(), ownerBundle, "object", owner);
                            i.putExtras(ownerBundle);
                            startActivity(i);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Returns true in every case, so the long press is consumed even when no screen
                // was opened.
                return true;
            });

            // Shift and customer order use the control's default display, with no formatter and no
            // change listener.
            etCashRegisterShift.register(
                    new OrmModelObservable<>(check, "cash_register_shift"), null, null);

            etCustomerOrder.register(
                    new OrmModelObservable<>(check, "customer_order"), null, null);

            // Archived is shown through the boolean formatter; refreshUiAvailability decides
            // whether it can be edited.
            etArchived.register(new OrmModelObservable<>(check, "archived"),
                    null, new OrmBooleanFormatter());

            // Create adapter
            final OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);

            // Set query
            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public List<OrmOrganization> select(List<OrmOrganization> result) throws Exception {
                    // Lists organizations that are not deleted and whose element type is ELEMENT,
                    // sorted by search name in ascending order.
                    QueryBuilder qb = organizationDao.queryBuilder();
                    qb.where()
                            .eq("deleted", false)
                            .and()
                            .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    // The true argument makes the sort ascending.
                    qb.orderBy("search_name", true);
                    return qb.query();
                }
            });

            // Set view factory
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // Reload data
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Bound only after loading, so the binding runs against the filled list of
                    // organizations.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class));
                    spOrganization.register(new OrmModelObservable<>(check, "organization"),
                            (oldValue, newValue) -> {
                                // The VAT-included flag follows the new organization; choosing
                                // none sets it to false. Totals are computed with this flag, so
                                // they are refreshed next.
                                check.setAmountIncludeVat(newValue != null && newValue.isAmountIncludeVat());
                                // Updates the VAT caption and its visibility for the new
                                // organization.
                                refreshVatAmount();
                                // concatArray runs the four refreshes one after another, amount
                                // first and total last.
                                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(),
                                        etVatAmount.refresh(), etTotal.refresh())
                                        .subscribe(new DisposableReloadObserver());
                                // The contract list depends on the organization, as the contract
                                // query below shows, so it is reloaded.
                                spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
                            }, null);

                    // Sets the flag once after loading without running the listener. This runs
                    // even on a read-only check.
                    check.setAmountIncludeVat(check.getOrganization() != null && check.getOrganization().isAmountIncludeVat());
                }

                // On a load failure the organization spinner stays unbound, and the VAT flag is
                // not set here.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Partner is also set in onFragmentResult when a partner picker returns OK.
            etPartner.register(new OrmModelObservable<>(check, "partner"),
                    null, null);

            // Loyalty card and coupon are plain bindings, with no formatter and no listener.
            etLoyaltyCard.register(
                    new OrmModelObservable<>(check, "loyalty_card"), null, null);

            // Coupon binding, the same as the loyalty card binding.
            etCoupon.register(
                    new OrmModelObservable<>(check, "coupon"), null, null);

            // Create adapter
            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);

            // Set query
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
                // Runs on every reload, including the one after an organization change, so the
                // choices always match the current partner and organization.
                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> result) throws Exception {
                    OrmPartner partner = check.getPartner();
                    // When the check has no organization yet, the one selected in the spinner is
                    // used instead.
                    OrmOrganization organization = check.getOrganization() != null
                            ? check.getOrganization() : (OrmOrganization) spOrganization.getSelectedItem();

                    // Both partner and organization are required. If either is missing, the list
                    // is empty and only the nothing-selected choice is shown.
                    if (partner != null && organization != null) {
                        return partnerContractDao.fetchAvailableContracts(partner, organization, true,
                                partnerContractDao.getContractTypeListForCustomer(), null);
                    } else {
                        // A new empty list, not null, so the adapter still loads.
                        return new ArrayList<>();
                    }
                }
            });

            // Set view factory
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // Reload data
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The spinner is bound to "contract" only after its choices are loaded.
                    spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    spPartnerContract.register(new OrmModelObservable<>(check, "contract"),
                            (oldValue, newValue) -> {
                                // A contract that carries a price type sets it on the check.
                                if (newValue != null && newValue.getPriceType() != null) {
                                    check.setPriceType(newValue.getPriceType());
                                } else {
                                    // When there is no contract, or it has no price type, the
                                    // price type spinner is only refreshed and the current price
                                    // type stays.
                                    spPriceType.refresh().subscribe(new DisposableReloadObserver());
                                }
                            }, null);
                }

                // A load failure leaves the contract spinner unbound, so contract changes never
                // reach the price type.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Create adapter
            final OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);

            // Set query
            priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                @Override
                public List<OrmPriceType> select(List<OrmPriceType> result) throws Exception {
                    // Same filter and order as organizations: not deleted, ELEMENT only, ascending
                    // by search name.
                    QueryBuilder qb = priceTypeDao.queryBuilder();
                    qb.where()
                            .eq("deleted", false)
                            .and()
                            .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    qb.orderBy("search_name", true);
                    return qb.query();
                }
            });

            // Set view factory
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // Reload data
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Registered after loading, like the other catalog spinners.
                    spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class));
                    spPriceType.register(new OrmModelObservable<>(check, "price_type"),
                            (oldValue, newValue) -> {
                                // The recalculation prompt appears only when there are items to
                                // reprice and the fragment still has an activity.
                                if (getOrmActivity() != null && !check.getProductItemList().isEmpty()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    // Cancelable, so leaving the dialog keeps the old item prices,
                                    // the same as choosing No.
                                    builder.setCancelable(true);
                                    builder.setTitle(R.string.msg_attention);
                                    builder.setMessage(R.string.msg_question_recalculate_prices);

                                    builder.setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                                        try {
                                            // For each item, the new price type is set, its price
                                            // is looked up again, and its amount is recomputed
                                            // with the check's VAT flag. If SQLException stops the
                                            // loop, the items already done keep their new prices.
                                            for (OrmCheck.OrmProductItem item : check.getProductItemList()) {
                                                item.setPriceType(newValue);
                                                // The price lookup uses both the check and the item,
                                                // so it reads the price type just set on the line
                                                // above.
                                                item.setPrice(productPriceDao.fetchPrice(check, item));
                                                // Uses the check's current VAT flag, so after an
                                                // organization change the items are repriced under
                                                // the new flag.
                                                OrmCheck.OrmProductItem.updateProductItemAmount(item, check.isAmountIncludeVat());
                                            }
                                            // Totals are refreshed once, after all items are done,
                                            // not after each item.
                                            Completable.concatArray(etAmount.refresh(), etDiscount.refresh(),
                                                    etVatAmount.refresh(), etTotal.refresh())
                                                    .subscribe(new DisposableReloadObserver());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    });

                                    // No keeps the old item prices while the check keeps the new
                                    // price type.
                                    builder.setNegativeButton(R.string.action_no, null);
                                    builder.show();
                                }
                            }, null);
                }

                // A load failure leaves the price type spinner without an adapter or binding.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Create adapter
            final OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);

            // Set query
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> result) throws Exception {
                    // Same filter and order as the other catalog spinners.
                    QueryBuilder qb = warehouseDao.queryBuilder();
                    qb.where()
                            .eq("deleted", false)
                            .and()
                            .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    qb.orderBy("search_name", true);
                    return qb.query();
                }
            });

            // Set view factory
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // Reload data
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Warehouse is a plain binding with no change listener.
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));
                    spWarehouse.register(new OrmModelObservable<>(check, "warehouse"),
                            null, null);
                }

                // Load errors are ignored here as well.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Seller works like owner: computed text, the same fallback resource, and null when
            // SQLException is thrown.
            etSeller.register(new OrmComputedObservable<String>() {
                @Override
                public String get() {
                    try {
                        return StringHelper.toString(check.getSeller(), R.string.unavailable);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }, null, new OrmStringFormatter());

            // Closed-at uses the date-time formatter but has no picker; whether it is editable is
            // decided in refreshUiAvailability.
            etClosedAt.register(new OrmModelObservable<>(check, "closed_at"),
                    null, new OrmDateTimeFormatter());

            // Amount is never stored on the check. It is recomputed from the items and the VAT
            // flag each time the control refreshes.
            etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCheck.OrmProductItem.fetchAmount(check.getProductItemList(), check.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    // The currency is read through getCheck on each formatting, so a later
                    // currency change shows up at the next refresh.
                    return getCheck().getCurrency();
                }
            });

            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // Discount is summed from the items the same way, using the same VAT flag.
                    return OrmCheck.OrmProductItem.fetchDiscount(check.getProductItemList(), check.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            etVatAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // VAT amount from the items. Its row is hidden, not zeroed, when the
                    // organization does not use VAT.
                    return OrmCheck.OrmProductItem.fetchVatAmount(check.getProductItemList(), check.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            etTotal.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // Total is the items' amount with VAT; the VAT flag tells the helper whether
                    // item amounts already contain it.
                    return OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(), check.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCheck().getCurrency();
                }
            });

            // Note is the only free-text field bound directly to the check.
            etNote.register(new OrmModelObservable<>(check, "note"),
                    null, new OrmStringFormatter());

            // Sync state and the fields below are shown only; refreshUiAvailability makes them
            // unfocusable.
            etSyncState.register(new OrmModelObservable<>(check, "sync_state"),
                    null, new OrmSyncStateFormatter());

            etDeleted.register(new OrmModelObservable<>(check, "deleted"),
                    null, new OrmBooleanFormatter());

            etPosted.register(new OrmModelObservable<>(check, "posted"),
                    null, new OrmBooleanFormatter());

            // Posting time is shown only and cannot be picked.
            etPostedAt.register(new OrmModelObservable<>(check, "posted_at"),
                    null, new OrmDateTimeFormatter());

            // Created and updated timestamps are display-only, formatted as date-time.
            etCreatedAt.register(new OrmModelObservable<>(check, "created_at"),
                    null, new OrmDateTimeFormatter());

            etUpdatedAt.register(new OrmModelObservable<>(check, "updated_at"),
                    null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            // Any SQLException during setup ends up here. The controls bound before it keep
            // working, and the rest stay empty.
            e.printStackTrace();
        }
    }

    /**
     * Called from onResume with the same editability rule as onViewCreated. Several fields stay
     * locked whatever the value of available.
     */
    private void refreshUiAvailability(boolean available) {
        /* General */

        // Sequence Number
        etSequenceNumber.setEnabled(available);
        // Sequence number is never typed in: no input type, not focusable and not clickable.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        // Period At
        etPeriodAt.setEnabled(available);
        // Focus and click follow available, so a locked check cannot open the period picker.
        etPeriodAt.setFocusable(available);
        etPeriodAt.setClickable(available);

        // Type
        spType.setEnabled(available);
        spType.setFocusable(available);
        spType.setClickable(available);

        // Owner
        etOwner.setEnabled(available);
        etOwner.setFocusable(available);
        etOwner.setClickable(available);

        // Cash Register Shift
        etCashRegisterShift.setEnabled(available);
        etCashRegisterShift.setFocusable(available);
        etCashRegisterShift.setClickable(available);

        // Customer Order
        etCustomerOrder.setEnabled(available);
        etCustomerOrder.setFocusable(available);
        etCustomerOrder.setClickable(available);

        // Visibility depends only on whether a customer order is set, not on available. It is
        // recalculated on each resume.
        tvCustomerOrder.setVisibility(getCheck().getCustomerOrder() != null ? View.VISIBLE : View.GONE);
        // The field and its caption are shown or hidden together.
        etCustomerOrder.setVisibility(getCheck().getCustomerOrder() != null ? View.VISIBLE : View.GONE);

        // Archived
        etArchived.setEnabled(available);
        etArchived.setFocusable(available);
        etArchived.setClickable(available);

        // Organization
        spOrganization.setEnabled(available);
        spOrganization.setFocusable(available);
        spOrganization.setClickable(available);

        // Partner
        etPartner.setEnabled(available);
        etPartner.setFocusable(available);
        etPartner.setClickable(available);

        // Partner Contract
        spPartnerContract.setEnabled(available);
        spPartnerContract.setFocusable(available);
        spPartnerContract.setClickable(available);

        // Loyalty Card
        etLoyaltyCard.setEnabled(available);
        etLoyaltyCard.setFocusable(available);
        etLoyaltyCard.setClickable(available);

        // Coupon
        etCoupon.setEnabled(available);
        etCoupon.setFocusable(available);
        etCoupon.setClickable(available);

        // Price Type
        spPriceType.setEnabled(available && OrmPreferences.AllowProductItemChangePriceType.get());
        spPriceType.setFocusable(available && OrmPreferences.AllowProductItemChangePriceType.get());
        spPriceType.setClickable(available && OrmPreferences.AllowProductItemChangePriceType.get());

        // Warehouse
        spWarehouse.setEnabled(available);
        spWarehouse.setFocusable(available);
        spWarehouse.setClickable(available);

        // Seller
        etSeller.setEnabled(available);
        etSeller.setFocusable(available);
        etSeller.setClickable(available);

        // Closed At
        etClosedAt.setEnabled(available);
        etClosedAt.setFocusable(available);
        etClosedAt.setClickable(available);

        // Amount
        etAmount.setEnabled(false);
        etAmount.setInputType(InputType.TYPE_NULL);
        etAmount.setFocusable(false);
        etAmount.setClickable(false);

        // Discount
        etDiscount.setEnabled(false);
        etDiscount.setInputType(InputType.TYPE_NULL);
        etDiscount.setFocusable(false);
        etDiscount.setClickable(false);

        // VAT Amount
        etVatAmount.setEnabled(false);
        etVatAmount.setInputType(InputType.TYPE_NULL);
        etVatAmount.setFocusable(false);
        etVatAmount.setClickable(false);

        // Also called from the organization listener; calling it here makes the VAT row correct
        // whenever the screen resumes.
        refreshVatAmount();

        // Total
        etTotal.setEnabled(false);
        etTotal.setInputType(InputType.TYPE_NULL);
        etTotal.setFocusable(false);
        etTotal.setClickable(false);

        // Note
        etNote.setEnabled(available);
        etNote.setFocusable(available);
        etNote.setClickable(available);

        // Sync State
        etSyncState.setEnabled(available);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        // Deleted
        etDeleted.setEnabled(available);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        // Posted
        etPosted.setEnabled(available);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);

        // Posted At
        etPostedAt.setEnabled(available);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);

        // Created At
        etCreatedAt.setEnabled(available);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        // Updated At
        etUpdatedAt.setEnabled(available);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    /**
     * Two separate inputs: the caption text follows the check's VAT-included flag, while
     * visibility follows whether the organization uses VAT.
     */
    private void refreshVatAmount() {
        // The organization can be null, for example before defaults are filled; the result decides
        // whether the VAT row is shown at all.
        boolean isUseVat = VatRateHelper.isUseVat(getCheck().getOrganization());
        int isUseVatVisibility = isUseVat ? View.VISIBLE : View.GONE;
        boolean amountIncludeVat = getCheck().isAmountIncludeVat();

        if (amountIncludeVat) {
            tvVatAmount.setText(R.string.field_vat_include);
        } else {
            tvVatAmount.setText(R.string.field_vat_not_include);
        }

        // Caption and value share one visibility, so they are never shown one without the other.
        tvVatAmount.setVisibility(isUseVatVisibility);
        etVatAmount.setVisibility(isUseVatVisibility);
    }

    /**
     * Runs on every resume: the observers are registered, availability is reapplied and totals are
     * recomputed.
     */
    @Override
    public void onResume() {
        super.onResume();

        final OrmCheck check = getCheck();
        // A single observer instance, shared by all items, so onRemove can unregister the exact
        // object added for each item.
        final OrmKeyValueObserver<OrmDocumentItem, Object> fieldObserver = new OrmKeyValueObserver<OrmDocumentItem, Object>() {
            @Override
            public void onChange(OrmDocumentItem value, String key, Object oldValue, Object newValue) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(),
                        etTotal.refresh())
                        .subscribe(new DisposableReloadObserver());
            }
        };

        /* Register Observers */
        registerObserver((List) getCheck().getProductItemList(), fieldObserver);
        // Reacts to the item list itself: any change, insert or remove recomputes the four totals.
        registerObserver((Observable) getCheck().getProductItemList(), new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(),
                        etTotal.refresh())
                        .subscribe(new DisposableReloadObserver());
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(),
                        etTotal.refresh())
                        .subscribe(new DisposableReloadObserver());

                // New items get the field observer, so later edits to their fields also update the
                // totals.
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    registerObserver(change.value, fieldObserver);
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(),
                        etTotal.refresh())
                        .subscribe(new DisposableReloadObserver());

                // Removed items lose the field observer, so they no longer cause refreshes.
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    unregisterObserver(change.value, fieldObserver);
                }
            }
        });

        /* Refresh UI availability */
        try {
            // Editability is checked again on each resume, so a check that has become uneditable
            // gets locked. The totals refresh below runs even when this throws.
            CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
            refreshUiAvailability(!isReadOnly() && checkDao.canEdit(check));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /* Get new values */
        Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(),
                etTotal.refresh())
                .subscribe(new DisposableReloadObserver());
    }

    /**
     * Handles results from screens started for a result. Only ACTIVITY_REQUEST_SELECT_PARTNER is
     * acted on when the result is OK.
     */
    @Override
    public void onFragmentResult(final int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Any result other than OK is treated as possibly carrying an error.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_SELECT_PARTNER:
                    // The picked partner comes under "object". A null value leaves the current
                    // partner unchanged.
                    final OrmPartner partner = (OrmPartner) data.unsafeGet("object");
                    if (partner != null) {
                        getCheck().setPartner(partner);
                    }
                    break;

                // Other request codes with an OK result are ignored.
                default:
                    break;
            }
        } else {
            // On a non-OK result, an exception under "exception" is reported; with no exception,
            // nothing happens.
            final Throwable exception = (Throwable) data.unsafeGet("exception");
            if (exception != null) {
                final OrmActivity activity = getOrmActivity();
                // The dialog is shown only when the activity exists and is neither paused nor
                // finishing; otherwise the error goes to the stack trace.
                if (activity != null && !activity.isPaused() && !activity.isFinishing()) {
                    // Setup dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    // The exception is turned into readable text by
                    // StaticHelper.localizeThrowable.
                    builder.setMessage(StaticHelper.localizeThrowable(exception));

                    // Setup buttons
                    builder.setNeutralButton(R.string.action_ok, null);

                    // Show dialog
                    builder.show();
                } else {
                    exception.printStackTrace();
                }
            }
        }
    }
}
