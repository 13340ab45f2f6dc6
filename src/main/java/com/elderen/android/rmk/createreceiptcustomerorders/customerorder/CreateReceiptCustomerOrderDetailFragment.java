/*
 * Shows and edits the header fields of a customer order that the parent supplies through its
 * "object" value, and fills empty fields of an editable order with defaults. onViewCreated binds
 * each view to a field of the order and fills the defaults from the current employee and the
 * partner's applicable contract. It then sets up chained change callbacks: organization leads to
 * the VAT flag and the contract list, partner or loyalty card leads to the contract, the contract
 * leads to the price type, and the price type can lead to re-pricing the product items. onResume
 * watches the product item list and every item in it so that amount, discount, VAT and total are
 * recomputed on any change. It also enables or disables controls from the DAO's edit check and a
 * read-only flag. onFragmentResult applies a picked partner or loyalty card, or shows the error a
 * picker returned.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.customerorder;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PaymentOptionDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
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
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Keeps no order of its own: every access goes back to the parent's payload through
 * getCustomerOrder, and the date picker and read-only flag live in the fragment's key/value store
 * rather than in fields.
 */
public class CreateReceiptCustomerOrderDetailFragment extends OrmFragment {

    /**
     * Request codes that onFragmentResult switches on to tell which picker returned; the two
     * values must stay distinct or one case would shadow the other.
     */
    private static final int FRAGMENT_REQUEST_PICK_PARTNER = 1;
    private static final int FRAGMENT_REQUEST_PICK_LOYALTY_CARD = 2;

    /**
     * All view fields are assigned in onViewCreated and are null before it runs, so
     * refreshUiAvailability, refreshVatAmount and onResume rely on the view having been created
     * first.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;

    private OrmSpinnerView<OrmCustomerOrderStatus> spStatus;
    private OrmSpinnerView<OrmOrganization> spOrganization;

    private OrmEditTextView<OrmPartner> etPartner;
    private OrmEditTextView<OrmLoyaltyCard> etLoyaltyCard;
    private OrmEditTextView<OrmCoupon> etCoupon;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;

    private OrmSpinnerView<OrmPriceType> spPriceType;
    private OrmSpinnerView<OrmWarehouse> spWarehouse;
    private OrmSpinnerView<OrmPaymentOption> spPaymentOption;

    /**
     * The four currency fields below are bound to computed values, not to order fields, and are
     * recomputed together whenever the product items change.
     */
    private OrmEditTextView<OrmCurrencyNumber> etAmount;

    private OrmEditTextView<OrmCurrencyNumber> etDiscount;

    /**
     * Label of the VAT amount field; its text and visibility are set by refreshVatAmount instead
     * of by a binding.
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_receipt_customer_order_detail, container, false);
    }

    /**
     * Casts the parent's "object" value to the repository's result payload; a value of any other
     * type makes this throw ClassCastException.
     */
    private CustomerOrderRepository.ResultPayloadOutput getOutput() {
        return (CustomerOrderRepository.ResultPayloadOutput) this.getParentValue("object");
    }

    /**
     * Returns null when the parent holds no payload yet; otherwise it returns the order carried
     * inside the payload, read fresh on each call.
     */
    private OrmCustomerOrder getCustomerOrder() {
        OrmCustomerOrder customerOrder = null;
        CustomerOrderRepository.ResultPayloadOutput output = this.getOutput();
        if (output != null) {
            customerOrder = output.getCustomerOrder();
        }
        return customerOrder;
    }

    /**
     * The dialog is kept in the fragment's value store so that later clicks on the period field
     * reuse the instance created by the first click.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) this.getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        this.setValue("datePickerDialog", datePickerDialog);
    }

    /**
     * Falls back to false when no "readOnly" value was stored; onResume combines it with the DAO's
     * canEdit check to decide which controls are enabled.
     */
    private boolean isReadOnly() {
        return this.getValue("readOnly", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        this.etPeriodAt = view.findViewById(R.id.et_period_at);
        this.spStatus = view.findViewById(R.id.sp_status);
        this.spOrganization = view.findViewById(R.id.sp_organization);
        this.etPartner = view.findViewById(R.id.et_partner);
        this.etLoyaltyCard = view.findViewById(R.id.et_loyalty_card);
        this.etCoupon = view.findViewById(R.id.et_coupon);
        this.spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        this.spPriceType = view.findViewById(R.id.sp_price_type);
        this.spWarehouse = view.findViewById(R.id.sp_warehouse);
        this.spPaymentOption = view.findViewById(R.id.sp_payment_option);

        this.etAmount = view.findViewById(R.id.et_amount);

        this.etDiscount = view.findViewById(R.id.et_discount);

        this.tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        this.etVatAmount = view.findViewById(R.id.et_vat_amount);

        this.etTotal = view.findViewById(R.id.et_total);

        this.etNote = view.findViewById(R.id.et_note);

        this.etSyncState = view.findViewById(R.id.et_sync_state);
        this.etDeleted = view.findViewById(R.id.et_deleted);
        this.etPosted = view.findViewById(R.id.et_posted);
        this.etPostedAt = view.findViewById(R.id.et_posted_at);
        this.etCreatedAt = view.findViewById(R.id.et_created_at);
        this.etUpdatedAt = view.findViewById(R.id.et_updated_at);

        // This single order instance is captured by every lambda and anonymous class below, so all
        // callbacks change the object that the parent holds.
        OrmCustomerOrder customerOrder = this.getCustomerOrder();
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
            OrganizationDao organizationDao = projectHelper.getDao(OrmOrganization.class);
            PriceTypeDao priceTypeDao = projectHelper.getDao(OrmPriceType.class);
            WarehouseDao warehouseDao = projectHelper.getDao(OrmWarehouse.class);
            PartnerContractDao partnerContractDao = projectHelper.getDao(OrmPartnerContract.class);
            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
            EmployeeDao employeeDao = projectHelper.getDao(OrmEmployee.class);
            // Every default below applies only when the DAO's canEdit reports the order as
            // editable; an order it rejects is shown exactly as stored.
            boolean isNewEntity = customerOrderDao.canEdit(customerOrder);
            // May be null, so each default that reads from the employee checks it first.
            OrmEmployee currentEmployee = employeeDao.fetchEmployee();
            // Fill empty fields of an editable order with the current employee's defaults
            if (isNewEntity) {
                // Only a missing organization is replaced, so a value already on the order always
                // wins over the employee's default.
                if (customerOrder.getOrganization() == null && currentEmployee != null) {
                    OrmOrganization defaultOrganization = currentEmployee.getOrganization();
                    customerOrder.setOrganization(defaultOrganization);
                }
            }
            // Runs after the organization default so that the contract lookup receives the
            // employee's organization; it needs a partner already on the order, otherwise no
            // contract is looked up.
            if (isNewEntity) {
                if (customerOrder.getContract() == null && customerOrder.getPartner() != null) {
                    OrmPartner partner = customerOrder.getPartner();
                    OrmOrganization organization = customerOrder.getOrganization();
                    // Uses the contract types that the DAO returns for customers, with the same
                    // arguments as the lookup done after a partner change.
                    OrmPartnerContract defaultPartnerContract = partnerContractDao.fetchApplicableContract(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                    if (defaultPartnerContract != null) {
                        OrmOrganization _organization = customerOrder.getOrganization();
                        // When the order still has no organization, it takes the organization of
                        // the found contract, so organization and contract stay consistent.
                        if (_organization == null) {
                            customerOrder.setOrganization(defaultPartnerContract.getOrganization());
                        }
                        customerOrder.setContract(defaultPartnerContract);
                    }
                }
            }
            if (isNewEntity) {
                // Price type, warehouse and currency follow the same pattern: the employee's value
                // fills the field only when the field is empty and an employee was found.
                if (customerOrder.getPriceType() == null && currentEmployee != null) {
                    OrmPriceType defaultPriceType = currentEmployee.getPriceType();
                    customerOrder.setPriceType(defaultPriceType);
                }
            }
            if (isNewEntity) {
                if (customerOrder.getWarehouse() == null && currentEmployee != null) {
                    OrmWarehouse defaultWarehouse = currentEmployee.getWarehouse();
                    customerOrder.setWarehouse(defaultWarehouse);
                }
            }
            if (isNewEntity) {
                // Currency falls back in two steps. Example: if the employee has no currency but
                // has a price type in currency X, the order gets X. If both are missing, the
                // order's currency is set to null.
                if (customerOrder.getCurrency() == null && currentEmployee != null) {
                    OrmCurrency defaultCurrency = currentEmployee.getCurrency();
                    if (defaultCurrency == null) {
                        OrmPriceType priceType = currentEmployee.getPriceType();
                        if (priceType != null) {
                            defaultCurrency = priceType.getCurrency();
                        }
                    }
                    customerOrder.setCurrency(defaultCurrency);
                }
            }


            // Sequence number is bound with no change callback; refreshUiAvailability keeps it
            // read-only.
            this.etSequenceNumber.register(new OrmModelObservable<>(customerOrder, "sequence_number"), null, new OrmStringFormatter());

            this.etPeriodAt.register(new OrmModelObservable<>(customerOrder, "period_at"), null, new OrmDateTimeFormatter());
            // A click opens the date picker for the period; the dialog writes straight into the
            // order, and the view shows the new value through its binding.
            this.etPeriodAt.setOnClickListener((buttonView) -> {
                SwitchDateTimeDialogFragment dialog = this.getDatePickerDialog();
                // The dialog is created only on the first click; later clicks reuse the stored
                // instance.
                if (dialog == null) {
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            this.getString(R.string.msg_pick_period),
                            this.getString(R.string.action_ok),
                            this.getString(R.string.action_cancel),
                            this.getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());

                }
                // Start view, default date and listener are set again on each click, so the picker
                // opens at the order's current period, or at now when the period is empty.
                dialog.startAtCalendarView();
                DateTime valueObject = customerOrder.getPeriodAt();
                if (valueObject == null) {
                    valueObject = DateTime.now();
                }
                dialog.setDefaultDateTime(valueObject.toDate());
                // Positive stores the chosen date, neutral (the clear button) empties the period,
                // and negative leaves the period unchanged.
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        customerOrder.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                        // Do nothing on cancel
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        customerOrder.setPeriodAt(null);
                    }
                });
                // Stored after it is configured, so the next click finds a dialog that already has
                // its listener.
                this.setDatePickerDialog(dialog);
                dialog.show(this.getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // The status list is built from all constants of OrmCustomerOrderStatus and ignores
            // the values passed to select; refreshUiAvailability keeps this spinner disabled at
            // all times.
            OrmListSpinnerAdapter statusAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmCustomerOrderStatus.class);
            statusAdapter.setSelectStatement(new OrmSelectStatement<List<OrmCustomerOrderStatus>>() {
                @Override
                public List<OrmCustomerOrderStatus> select(List<OrmCustomerOrderStatus> values) throws Exception {
                    return OrmCustomerOrderStatus.enumListByType(OrmCustomerOrderStatus.class);
                }
            });
            statusAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner is given its adapter and bound to the order only in onComplete, after
            // the list has loaded, so it can select the current value. On a load error the spinner
            // stays unbound. Each spinner below follows this pattern.
            statusAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spStatus.setAdapter(new OrmNothingSelectedSpinnerAdapter(statusAdapter, getActivity(), OrmCustomerOrderStatus.class));
                    spStatus.register(new OrmModelObservable<>(customerOrder, "status"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            OrmListSpinnerAdapter organizationAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmOrganization.class);
            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public List<OrmOrganization> select(List<OrmOrganization> values) throws Exception {
                    // Lists only non-deleted rows whose element_type is ELEMENT, sorted by
                    // search_name in ascending order.
                    QueryBuilder<OrmOrganization, UUID> queryBuilder = organizationDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    List<OrmOrganization> items = queryBuilder.query();
                    // When the query returns no rows, the order's own organization is offered as
                    // the only item so that the bound value still has an entry to select; the
                    // order is read from the parent when the query runs.
                    if (items.isEmpty()) {
                        OrmOrganization organization = getCustomerOrder().getOrganization();
                        if (organization != null) {
                            items.add(organization);
                        }
                    }
                    return items;
                }
            });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class));
                    // On a change of organization the amount-includes-VAT flag is copied from the
                    // new organization, and set to false when the organization is cleared. The
                    // contract list is then reloaded because it is filtered by organization.
                    spOrganization.register(new OrmModelObservable<>(customerOrder, "organization"), (oldValue, newValue) -> {
                        customerOrder.setAmountIncludeVat(newValue != null && newValue.isAmountIncludeVat());
                        // This done to refresh partner contract field's values
                        spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
                    }, null);
                    // Also set once at bind time so the flag matches the organization already on
                    // the order, such as one filled from the employee default earlier.
                    customerOrder.setAmountIncludeVat(customerOrder.getOrganization() != null && customerOrder.getOrganization().isAmountIncludeVat());
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            // Any partner change clears the loyalty card and the contract, and a contract of the
            // new partner is then looked up.
            this.etPartner.register(new OrmModelObservable<>(customerOrder, "partner"), (oldValue, newValue) -> {
                // Both the card and the contract are cleared before the lookup, so the check below
                // passes whenever a partner is now set.
                customerOrder.setLoyaltyCard(null);
                customerOrder.setContract(null);
                if (customerOrder.getContract() == null && customerOrder.getPartner() != null) {
                    try {
                        OrmPartner partner = customerOrder.getPartner();
                        OrmOrganization organization = customerOrder.getOrganization();
                        // Same lookup as the default in the editable-order path. A SQLException is
                        // only printed, and the order keeps the cleared contract.
                        OrmPartnerContract defaultPartnerContract = partnerContractDao.fetchApplicableContract(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                        if (defaultPartnerContract != null) {
                            OrmOrganization _organization = customerOrder.getOrganization();
                            if (_organization == null) {
                                customerOrder.setOrganization(defaultPartnerContract.getOrganization());
                            }
                            customerOrder.setContract(defaultPartnerContract);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Reloads the contract spinner even when no contract was found, so its list
                // reflects the new partner.
                this.spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
            }, null);

            this.etLoyaltyCard.register(new OrmModelObservable<>(customerOrder, "loyalty_card"), (oldValue, newValue) -> {
                // Clearing the card changes nothing else on the order.
                if (newValue == null) {
                    return;
                }
                try {
                    // The card's owner is cast to OrmLoyaltyCardKind. A personalized kind makes
                    // the card's partner the order's partner; any other kind clears the partner.
                    OrmLoyaltyCardKind loyaltyCardKind = (OrmLoyaltyCardKind) newValue.getOwner();
                    if (loyaltyCardKind.isPersonalized()) {
                        customerOrder.setPartner(newValue.getPartner());
                        OrmPartner partner = customerOrder.getPartner();
                        OrmOrganization organization = customerOrder.getOrganization();
                        // Unlike the partner path, this passes false as the third argument and
                        // sets the result directly, so the order's contract becomes null when no
                        // contract is found.
                        OrmPartnerContract defaultPartnerContract = partnerContractDao.fetchApplicableContract(partner, organization, false, partnerContractDao.getContractTypeListForCustomer(), null);
                        customerOrder.setContract(defaultPartnerContract);
                        // Each item's manual discount percent is reset to zero, and its amount is
                        // recomputed under the order's current VAT mode. Example: an item with a
                        // 10% manual discount drops to 0% and its amount is updated.
                        for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
                            productItem.setManualDiscountPercent(OrmDecimal.ZERO);
                            OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, customerOrder.isAmountIncludeVat());
                        }
                    } else {
                        customerOrder.setPartner(null);
                    }
                    // Runs for both card kinds and reloads the contract choices for whatever
                    // partner remains.
                    this.spPartnerContract.refresh().subscribe(new DisposableReloadObserver());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }, null);

            // Coupon is bound with no callback, so picking one has no effect on other fields here.
            this.etCoupon.register(new OrmModelObservable<>(customerOrder, "coupon"), null, null);

            OrmListSpinnerAdapter partnerContractAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmPartnerContract.class);
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> values) throws Exception {
                    // The organization comes from the order or, if the order has none, from the
                    // organization spinner's current selection.
                    OrmPartner partner = customerOrder.getPartner();
                    OrmOrganization organization = customerOrder.getOrganization() != null ? customerOrder.getOrganization() : (OrmOrganization) spOrganization.getSelectedItem();
                    List<OrmPartnerContract> items;
                    // Contracts are fetched only when both partner and organization are known;
                    // otherwise the list starts empty.
                    if (partner != null && organization != null) {
                        OrmPartner _partner = partner;
                        OrmOrganization _organization = organization;
                        items = partnerContractDao.fetchAvailableContracts(_partner, _organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                    } else {
                        items = new ArrayList<>();
                    }
                    // An empty result falls back to the order's current contract, so the spinner
                    // can still show it.
                    if (items.isEmpty()) {
                        OrmPartnerContract partnerContract = getCustomerOrder().getContract();
                        if (partnerContract != null) {
                            items.add(partnerContract);
                        }
                    }
                    return items;
                }
            });
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    // When the chosen contract carries a price type, that price type is copied
                    // onto the order. Otherwise, including a cleared contract, only the price type
                    // spinner is reloaded and the order's price type stays as it is.
                    spPartnerContract.register(new OrmModelObservable<>(customerOrder, "contract"), (oldValue, newValue) -> {
                        if (newValue != null && newValue.getPriceType() != null) {
                            customerOrder.setPriceType(newValue.getPriceType());
                        } else {
                            spPriceType.refresh().subscribe(new DisposableReloadObserver());
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            OrmListSpinnerAdapter priceTypeAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmPriceType.class);
            priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                @Override
                public List<OrmPriceType> select(List<OrmPriceType> values) throws Exception {
                    // Same filter and sort as the organization list, with the order's price type
                    // as the fallback entry.
                    QueryBuilder<OrmPriceType, UUID> queryBuilder = priceTypeDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    List<OrmPriceType> items = queryBuilder.query();
                    if (items.isEmpty()) {
                        OrmPriceType priceType = getCustomerOrder().getPriceType();
                        if (priceType != null) {
                            items.add(priceType);
                        }
                    }
                    return items;
                }
            });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class));
                    // A change of price type asks about re-pricing only when an activity is
                    // attached and the order has product items; with no items, or no activity, the
                    // new price type is kept without asking.
                    spPriceType.register(new OrmModelObservable<>(customerOrder, "price_type"), (oldValue, newValue) -> {
                        if (getOrmActivity() != null && !customerOrder.getProductItemList().isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.msg_attention);
                            builder.setMessage(R.string.msg_question_recalculate_prices);
                            // Yes sets each item's price type to the new value and fetches each
                            // item's price again for that item and order. A SQLException is
                            // printed and stops the loop, leaving the items already processed
                            // re-priced.
                            builder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                try {
                                    for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
                                        productItem.setPriceType(newValue);
                                        productItem.setPrice(productPriceDao.fetchPrice(customerOrder, productItem));
                                    }
                                    // concatArray runs the four refreshes one after another in
                                    // this order; all four displayed totals depend on the new item
                                    // prices.
                                    Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(), etTotal.refresh()).subscribe(new DisposableReloadObserver());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            });
                            // No keeps every item's price and price type, while the order's header
                            // price type stays changed.
                            builder.setNegativeButton(R.string.action_no, null);
                            builder.show();
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            OrmListSpinnerAdapter warehouseAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> values) throws Exception {
                    QueryBuilder<OrmWarehouse, UUID> queryBuilder = warehouseDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    List<OrmWarehouse> items = queryBuilder.query();
                    // Same fallback rule: the order's current warehouse is the only entry when no
                    // rows are found.
                    if (items.isEmpty()) {
                        OrmWarehouse warehouse = getCustomerOrder().getWarehouse();
                        if (warehouse != null) {
                            items.add(warehouse);
                        }
                    }
                    return items;
                }
            });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));
                    // A warehouse change, including clearing it to null, is copied onto every
                    // product item so the items follow the header.
                    spWarehouse.register(new OrmModelObservable<>(customerOrder, "warehouse"), (oldValue, newValue) -> {
                        for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
                            productItem.setWarehouse(newValue);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            OrmListSpinnerAdapter paymentOptionAdapter = new OrmListSpinnerAdapter<>(this.getActivity(), OrmPaymentOption.class);
            paymentOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPaymentOption>>() {
                @Override
                public List<OrmPaymentOption> select(List<OrmPaymentOption> values) throws Exception {
                    // The DAO is fetched inside select, so it is looked up again on each reload.
                    PaymentOptionDao paymentOptionDao = ProjectHelper.instance().getDao(OrmPaymentOption.class);
                    QueryBuilder<OrmPaymentOption, UUID> queryBuilder = paymentOptionDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    List<OrmPaymentOption> items = queryBuilder.query();
                    // Same fallback rule as the other catalog lists, using the order's payment
                    // option.
                    if (items.isEmpty()) {
                        OrmPaymentOption paymentOption = getCustomerOrder().getPaymentOption();
                        if (paymentOption != null) {
                            items.add(paymentOption);
                        }
                    }
                    return items;
                }
            });
            paymentOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            paymentOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPaymentOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(paymentOptionAdapter, getActivity(), OrmPaymentOption.class));
                    spPaymentOption.register(new OrmModelObservable<>(customerOrder, "payment_option"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                    // Do nothing on reload error
                }
            });

            // The amount is not stored on the order. On each refresh it is recomputed from the
            // current product items and the order's VAT flag, so it reflects a flag changed by the
            // organization callback.
            this.etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchAmount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                // The currency is read from the order each time a value is formatted, so a change
                // of currency shows on the next refresh without rebinding.
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // Discount, VAT amount and total use the same pattern: a computed value over all
            // product items plus a formatter that reads the order's currency.
            this.etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchDiscount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            this.etVatAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchVatAmount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            this.etTotal.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    // Total is the items' amount with VAT, computed under the same include-VAT
                    // flag as the amount above.
                    return OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // Note is bound with no callback; it is the one free-text field that
            // refreshUiAvailability enables in edit mode.
            this.etNote.register(new OrmModelObservable<>(customerOrder, "note"), null, new OrmStringFormatter());

            // The system fields from here on are display-only; refreshUiAvailability gives them
            // TYPE_NULL input and makes them not focusable and not clickable.
            this.etSyncState.register(new OrmModelObservable<>(customerOrder, "sync_state"), null, new OrmSyncStateFormatter());
            this.etDeleted.register(new OrmModelObservable<>(customerOrder, "deleted"), null, new OrmBooleanFormatter());
            this.etPosted.register(new OrmModelObservable<>(customerOrder, "posted"), null, new OrmBooleanFormatter());
            this.etPostedAt.register(new OrmModelObservable<>(customerOrder, "posted_at"), null, new OrmDateTimeFormatter());
            this.etCreatedAt.register(new OrmModelObservable<>(customerOrder, "created_at"), null, new OrmDateTimeFormatter());
            this.etUpdatedAt.register(new OrmModelObservable<>(customerOrder, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Editable controls follow the enabled flag. Status and the four computed totals are disabled
     * at all times. Sequence number and the system fields follow the flag for their enabled state,
     * but stay unfocusable with TYPE_NULL input, so they are never typed into.
     */
    @SuppressWarnings("Duplicates")
    private void refreshUiAvailability(boolean enabled) {
        this.etSequenceNumber.setEnabled(enabled);
        // TYPE_NULL together with non-focusable and non-clickable keeps the keyboard from opening
        // for a field that is only displayed.
        this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
        this.etSequenceNumber.setFocusable(false);
        this.etSequenceNumber.setClickable(false);

        this.etPeriodAt.setEnabled(enabled);
        // The period field stays clickable when enabled because editing goes through the date
        // picker opened by its click listener.
        this.etPeriodAt.setFocusable(enabled);
        this.etPeriodAt.setClickable(enabled);

        // Status is disabled regardless of the flag, so the status loaded with the order cannot be
        // changed here.
        this.spStatus.setEnabled(false);
        this.spStatus.setFocusable(false);
        this.spStatus.setClickable(false);

        this.spOrganization.setEnabled(enabled);
        this.spOrganization.setFocusable(enabled);
        this.spOrganization.setClickable(enabled);

        this.etPartner.setEnabled(enabled);
        this.etPartner.setFocusable(enabled);
        this.etPartner.setClickable(enabled);

        this.spPartnerContract.setEnabled(enabled);
        this.spPartnerContract.setFocusable(enabled);
        this.spPartnerContract.setClickable(enabled);

        this.etLoyaltyCard.setEnabled(enabled);
        this.etLoyaltyCard.setFocusable(enabled);
        this.etLoyaltyCard.setClickable(enabled);

        this.etCoupon.setEnabled(enabled);
        this.etCoupon.setFocusable(enabled);
        this.etCoupon.setClickable(enabled);

        this.spPaymentOption.setEnabled(enabled);
        this.spPaymentOption.setFocusable(enabled);
        this.spPaymentOption.setClickable(enabled);

        this.spPriceType.setEnabled(enabled);
        this.spPriceType.setFocusable(enabled);
        this.spPriceType.setClickable(enabled);

        this.spWarehouse.setEnabled(enabled);
        this.spWarehouse.setFocusable(enabled);
        this.spWarehouse.setClickable(enabled);

        this.etAmount.setEnabled(false);
        this.etAmount.setInputType(InputType.TYPE_NULL);
        this.etAmount.setFocusable(false);
        this.etAmount.setClickable(false);

        this.etDiscount.setEnabled(false);
        this.etDiscount.setInputType(InputType.TYPE_NULL);
        this.etDiscount.setFocusable(false);
        this.etDiscount.setClickable(false);

        this.etVatAmount.setEnabled(false);
        this.etVatAmount.setInputType(InputType.TYPE_NULL);
        this.etVatAmount.setFocusable(false);
        this.etVatAmount.setClickable(false);
        // VAT visibility is recomputed each time availability is set, so it follows the
        // organization on the order at that moment.
        this.refreshVatAmount();

        this.etTotal.setEnabled(false);
        this.etTotal.setInputType(InputType.TYPE_NULL);
        this.etTotal.setFocusable(false);
        this.etTotal.setClickable(false);

        this.etNote.setEnabled(enabled);
        this.etNote.setFocusable(enabled);
        this.etNote.setClickable(enabled);

        this.etSyncState.setEnabled(enabled);
        this.etSyncState.setInputType(InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);

        this.etDeleted.setEnabled(enabled);
        this.etDeleted.setInputType(InputType.TYPE_NULL);
        this.etDeleted.setFocusable(false);
        this.etDeleted.setClickable(false);

        this.etPosted.setEnabled(enabled);
        this.etPosted.setInputType(InputType.TYPE_NULL);
        this.etPosted.setFocusable(false);
        this.etPosted.setClickable(false);

        this.etPostedAt.setEnabled(enabled);
        this.etPostedAt.setInputType(InputType.TYPE_NULL);
        this.etPostedAt.setFocusable(false);
        this.etPostedAt.setClickable(false);

        this.etCreatedAt.setEnabled(enabled);
        this.etCreatedAt.setInputType(InputType.TYPE_NULL);
        this.etCreatedAt.setFocusable(false);
        this.etCreatedAt.setClickable(false);

        this.etUpdatedAt.setEnabled(enabled);
        this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
        this.etUpdatedAt.setFocusable(false);
        this.etUpdatedAt.setClickable(false);
    }

    @SuppressWarnings("Duplicates")
    private void refreshVatAmount() {
        // The VAT row is shown only when VatRateHelper reports VAT in use for the order's
        // organization; it is hidden with GONE, not INVISIBLE, so it takes up no space.
        boolean visible = VatRateHelper.isUseVat(this.getCustomerOrder().getOrganization());
        // The label text only reports the mode. Example: with amountIncludeVat true the label
        // shows field_vat_include, and with false it shows field_vat_not_include.
        boolean includeVat = this.getCustomerOrder().isAmountIncludeVat();
        if (includeVat) {
            this.tvVatAmount.setText(R.string.field_vat_include);
        } else {
            this.tvVatAmount.setText(R.string.field_vat_not_include);
        }
        this.tvVatAmount.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.etVatAmount.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // One observer is shared by all items: a change to any field of any item recomputes all
        // four totals.
        OrmKeyValueObserver<OrmDocumentItem, Object> fieldObserver = new OrmKeyValueObserver<OrmDocumentItem, Object>() {
            @Override
            public void onChange(OrmDocumentItem source, String section, Object oldValue, Object newValue) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(), etTotal.refresh()).subscribe(new DisposableReloadObserver());
            }
        };
        // Attaches the field observer to the items present now; items added later are attached in
        // onInsert below.
        this.registerObserver((List<OrmCustomerOrder.OrmProductItem>) this.getCustomerOrder().getProductItemList(), fieldObserver);

        // Watches the list itself. Changes, inserts and removals each recompute the totals, and
        // inserts and removals also keep the per-item field observer attached only to items that
        // are still in the list.
        ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem> listObserver = new ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(), etTotal.refresh()).subscribe(new DisposableReloadObserver());
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(), etTotal.refresh()).subscribe(new DisposableReloadObserver());
                // New items get the field observer, so edits inside them also update the totals.
                for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                    registerObserver(change.value, fieldObserver);
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
                Completable.concatArray(etAmount.refresh(), etDiscount.refresh(), etVatAmount.refresh(), etTotal.refresh()).subscribe(new DisposableReloadObserver());
                // Removed items lose the field observer, so a removed item no longer triggers
                // refreshes.
                for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                    unregisterObserver(change.value, fieldObserver);
                }
            }


        };
        // Registered with a cast to Observable so that the list-level observer is used, not the
        // per-item overload used for fieldObserver.
        this.registerObserver((Observable) this.getCustomerOrder().getProductItemList(), listObserver);

        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
            // Checked again on each resume, so the controls follow the order's current
            // editability.
            boolean newMode = customerOrderDao.canEdit(this.getCustomerOrder());
            // Controls are editable only when the order is not marked read-only and the DAO allows
            // editing; either condition alone disables them.
            this.refreshUiAvailability(!this.isReadOnly() && newMode);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        // Initial recomputation of the totals after the observers are in place, so the fields show
        // values even before any item changes.
        Completable.concatArray(this.etAmount.refresh(), this.etDiscount.refresh(), this.etVatAmount.refresh(), this.etTotal.refresh()).subscribe(new DisposableReloadObserver());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, @NonNull OrmMap<String, Object> data) {
        // On RESULT_OK the picked object is read from the "object" key. Any other result code is
        // treated as a failure that may carry an exception.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes other than the two pickers are ignored.
            switch (requestCode) {
                case FRAGMENT_REQUEST_PICK_PARTNER: {
                    // A null pick leaves the order's partner unchanged.
                    OrmPartner partner = (OrmPartner) data.unsafeGet("object");
                    if (partner != null) {
                        this.getCustomerOrder().setPartner(partner);
                    }
                    break;
                }
                // A picked card is stored on the order; a null pick leaves the current card in
                // place.
                case FRAGMENT_REQUEST_PICK_LOYALTY_CARD: {
                    OrmLoyaltyCard loyaltyCard = (OrmLoyaltyCard) data.unsafeGet("object");
                    if (loyaltyCard != null) {
                        this.getCustomerOrder().setLoyaltyCard(loyaltyCard);
                    }
                    break;
                }
            }
        } else {
            // A failure without an "exception" entry, such as a plain cancel, is ignored.
            Throwable exception = (Throwable) data.unsafeGet("exception");
            if (exception != null) {
                // The error is shown in a dialog only when an activity is attached; otherwise it
                // is only printed.
                OrmActivity activity = this.getOrmActivity();
                if (activity != null) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.DialogStyle);
                    dialog.setTitle(R.string.error);
                    // The message shown is the localized text that StaticHelper builds from the
                    // exception.
                    dialog.setMessage(StaticHelper.localizeThrowable(exception));
                    dialog.setNeutralButton(R.string.action_ok, null);
                    dialog.show();
                } else {
                    exception.printStackTrace();
                }
            }
        }
    }
}
