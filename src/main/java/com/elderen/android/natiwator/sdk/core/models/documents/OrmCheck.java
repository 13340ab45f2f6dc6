/*
 * Models a check document stored with ORMLite: a header row with catalog references, amounts and
 * flags, plus six item tables that point back to it through their owner_id column. Every setter
 * reports the old and new value under its column name to notifyFieldChanged. The header and each
 * item class also travel through Android Parcels, and the check restores its items' owner links
 * after reading them. Links to other documents (owner, seller, a prepay's order) are kept as a
 * simple class name plus an id and are looked up lazily through ProjectHelper. Static item helpers
 * total, filter and find lines, and prepay totals convert currencies through CurrencyRateDao.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Документ "Чек"
 */
@DatabaseTable(tableName = "check", daoClass = CheckDao.class)
public class OrmCheck extends OrmDocument {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_CLOSED = "closed";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_ARCHIVED = "archived";
    public static final String FIELD_DISCOUNTS_CALCULATED = "discounts_calculated";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CASH_REGISTER_SHIFT = "cash_register_shift";
    public static final String FIELD_LOYALTY_CARD = "loyalty_card";
    public static final String FIELD_COUPON = "coupon";
    public static final String FIELD_CUSTOMER_ORDER = "customer_order";
    /**
     * The owner is a polymorphic link: the type column holds a model's simple class name and the
     * id column its UUID. ProjectHelper.findModel turns the pair back into an object.
     */
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_SELLER_TYPE = "seller_type";
    public static final String FIELD_SELLER_ID = "seller_id";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_BONUS_POINT_REFUND = "bonus_point_refund";
    public static final String FIELD_BONUS_POINT_REFUND_CONVERTED = "bonus_point_refund_converted";

    /**
     * Android rebuilds checks through this creator. It calls the Parcel constructor, which must
     * read fields in the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<OrmCheck> CREATOR = new Parcelable.Creator<OrmCheck>() {
        @Override
        public OrmCheck createFromParcel(Parcel in) {
            return new OrmCheck(in);
        }

        @Override
        public OrmCheck[] newArray(int size) {
            return new OrmCheck[size];
        }
    };

    @DatabaseField(columnName = FIELD_TYPE)                           private OrmCheckType type;
    @DatabaseField(columnName = FIELD_STATUS)                         private OrmCheckStatus status;
    /**
     * Set through setClosed, which also stamps closedAt the first time the check is closed.
     */
    @DatabaseField(columnName = FIELD_CLOSED)                         private boolean closed;
    @DatabaseField(columnName = FIELD_CLOSED_AT)                      private DateTime closedAt;
    @DatabaseField(columnName = FIELD_ARCHIVED)                       private boolean archived;
    @DatabaseField(columnName = FIELD_DISCOUNTS_CALCULATED)           private boolean discountsCalculated;
    /**
     * With foreignAutoRefresh, ORMLite loads each referenced row in its own query whenever a check
     * is read. Reading one check can therefore run up to eleven extra queries for these
     * references.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true) private OrmPartner partner;
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true) private OrmPartnerContract contract;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true) private OrmPriceType priceType;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouse;
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true) private OrmCurrency currency;
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true) private OrmCashRegister cashRegister;
    @DatabaseField(columnName = FIELD_CASH_REGISTER_SHIFT, foreign = true, foreignAutoRefresh = true) private OrmCashRegisterShift cashRegisterShift;
    @DatabaseField(columnName = FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true) private OrmLoyaltyCard loyaltyCard;
    @DatabaseField(columnName = FIELD_COUPON, foreign = true, foreignAutoRefresh = true) private OrmCoupon coupon;
    @DatabaseField(columnName = FIELD_CUSTOMER_ORDER, foreign = true, foreignAutoRefresh = true) private OrmCustomerOrder customerOrder;
    /**
     * Filled by setOwner with the owner's getClass().getSimpleName(), so it depends on the runtime
     * class name of the model passed in.
     */
    @DatabaseField(columnName = FIELD_OWNER_TYPE)                     private String ownerType;
    @DatabaseField(columnName = FIELD_OWNER_ID)                       private UUID ownerId;
    /**
     * A lookup cache, not a column, and not written to the parcel: only the type and id pair is.
     * setOwner(String, UUID) clears it so the next getOwner reads the model for the new pair.
     */
    private transient OrmDocument owner;
    @DatabaseField(columnName = FIELD_SELLER_TYPE)                    private String sellerType;
    @DatabaseField(columnName = FIELD_SELLER_ID)                      private UUID sellerId;
    /**
     * A cache for the seller that works like owner. It holds an OrmModel rather than a document,
     * so any model type can be referenced.
     */
    private transient OrmModel seller;
    /**
     * New checks start at ZERO. After unparcelling, the value is null if null was written.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)             private boolean amountIncludeVat;
    @DatabaseField(columnName = FIELD_NOTE)                           private String note;
    @DatabaseField(columnName = FIELD_BONUS_POINT_REFUND)             private OrmCurrencyNumber bonusPointRefund = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_BONUS_POINT_REFUND_CONVERTED)   private OrmCurrencyNumber bonusPointRefundConverted = OrmCurrencyNumber.ZERO;
    /**
     * ownerColumn names the column in the item table that points back to this check. It matches
     * the FIELD_OWNER value, owner_id, declared by each item class below.
     */
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmProductItem> productItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmPaymentItem> paymentItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmPrepayItem> prepayItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList = new OrmCollection<>();

    /**
     * The no-argument constructor is the one ORMLite uses to build objects when it reads rows.
     */
    public OrmCheck() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCheck(Parcel in) {
        super(in);
        // Enumerations travel as their getValue strings and are mapped back through
        // OrmEnumeration.valueOf.
        type = OrmEnumeration.valueOf(OrmCheckType.class, ParcelableHelper.readString(in));
        status = OrmEnumeration.valueOf(OrmCheckStatus.class, ParcelableHelper.readString(in));
        closed = ParcelableHelper.readBoolean(in);
        closedAt = ParcelableHelper.readDateTime(in);
        archived = ParcelableHelper.readBoolean(in);
        discountsCalculated = ParcelableHelper.readBoolean(in);
        // Each referenced catalog object is parcelled whole through its own Parcelable code. A
        // null written by writeParcelable reads back as null.
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        contract = in.readParcelable(OrmPartnerContract.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        cashRegisterShift = in.readParcelable(OrmCashRegisterShift.class.getClassLoader());
        loyaltyCard = in.readParcelable(OrmLoyaltyCard.class.getClassLoader());
        coupon = in.readParcelable(OrmCoupon.class.getClassLoader());
        customerOrder = in.readParcelable(OrmCustomerOrder.class.getClassLoader());
        ownerType = ParcelableHelper.readString(in);
        // UUIDs travel as strings. A null id is written as a null string and read back as null
        // rather than passed to UUID.fromString.
        String ownerIdValue = ParcelableHelper.readString(in);
        ownerId = ownerIdValue != null ? UUID.fromString(ownerIdValue) : null;
        sellerType = ParcelableHelper.readString(in);
        String sellerIdValue = ParcelableHelper.readString(in);
        sellerId = sellerIdValue != null ? UUID.fromString(sellerIdValue) : null;
        String amountValue = ParcelableHelper.readString(in);
        // Money values travel as plain decimal strings, so "12.50" becomes a BigDecimal of 12.50
        // with its scale of two kept.
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
        amountIncludeVat = ParcelableHelper.readBoolean(in);
        note = ParcelableHelper.readString(in);
        String bonusPointRefundValue = ParcelableHelper.readString(in);
        bonusPointRefund = bonusPointRefundValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointRefundValue)) : null;
        String bonusPointRefundConvertedValue = ParcelableHelper.readString(in);
        bonusPointRefundConverted = bonusPointRefundConvertedValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointRefundConvertedValue)) : null;
        // Item lists are rebuilt through each item class's CREATOR. Owners are not in the parcel,
        // so each item's private owner field is then set to this check. Assigning the field
        // directly, rather than calling setOwner, raises no change notifications while reading.
        productItemList = new OrmCollection<>(in.createTypedArrayList(OrmProductItem.CREATOR));
        for (OrmProductItem item : productItemList)
            item.owner = this;
        paymentItemList = new OrmCollection<>(in.createTypedArrayList(OrmPaymentItem.CREATOR));
        for (OrmPaymentItem item : paymentItemList)
            item.owner = this;
        prepayItemList = new OrmCollection<>(in.createTypedArrayList(OrmPrepayItem.CREATOR));
        for (OrmPrepayItem item : prepayItemList)
            item.owner = this;
        packageBarcodeItemList = new OrmCollection<>(in.createTypedArrayList(OrmPackageBarcodeItem.CREATOR));
        for (OrmPackageBarcodeItem item : packageBarcodeItemList)
            item.owner = this;
        loyaltyPolicyItemList = new OrmCollection<>(in.createTypedArrayList(OrmLoyaltyPolicyItem.CREATOR));
        for (OrmLoyaltyPolicyItem item : loyaltyPolicyItemList)
            item.owner = this;
        bonusPointIncomeItemList = new OrmCollection<>(in.createTypedArrayList(OrmBonusPointIncomeItem.CREATOR));
        for (OrmBonusPointIncomeItem item : bonusPointIncomeItemList)
            item.owner = this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass state goes first, matching super(in) as the first step of the Parcel
        // constructor. Every later write has a read at the same position there.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        ParcelableHelper.write(dest, status != null ? status.getValue() : null);
        ParcelableHelper.write(dest, closed);
        ParcelableHelper.write(dest, closedAt);
        ParcelableHelper.write(dest, archived);
        ParcelableHelper.write(dest, discountsCalculated);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(partner, flags);
        dest.writeParcelable(contract, flags);
        dest.writeParcelable(priceType, flags);
        dest.writeParcelable(warehouse, flags);
        dest.writeParcelable(currency, flags);
        dest.writeParcelable(cashRegister, flags);
        dest.writeParcelable(cashRegisterShift, flags);
        dest.writeParcelable(loyaltyCard, flags);
        dest.writeParcelable(coupon, flags);
        dest.writeParcelable(customerOrder, flags);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
        ParcelableHelper.write(dest, sellerType);
        ParcelableHelper.write(dest, sellerId != null ? sellerId.toString() : null);
        // toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000" and the
        // BigDecimal parser on the reading side gets a plain number.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, note);
        ParcelableHelper.write(dest, bonusPointRefund != null ? bonusPointRefund.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, bonusPointRefundConverted != null ? bonusPointRefundConverted.toBigDecimal().toPlainString() : null);
        // Each item is written by its own writeToParcel, in list order. The six lists must keep
        // this order to match the reading side.
        dest.writeTypedList(productItemList);
        dest.writeTypedList(paymentItemList);
        dest.writeTypedList(prepayItemList);
        dest.writeTypedList(packageBarcodeItemList);
        dest.writeTypedList(loyaltyPolicyItemList);
        dest.writeTypedList(bonusPointIncomeItemList);
    }

    public OrmCheckType getType() {
        return type;
    }

    /**
     * Setters save the old value before assigning, so notifyFieldChanged receives both under the
     * column name. The other setters of this class follow the same pattern.
     */
    public void setType(OrmCheckType type) {
        OrmCheckType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmCheckStatus getStatus() {
        return status;
    }

    public void setStatus(OrmCheckStatus status) {
        OrmCheckStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public boolean isClosed() {
        return closed;
    }

    public DateTime getClosedAt() {
        return closedAt;
    }

    /**
     * Also called by setClosed when a check is closed without a closing time.
     */
    public void setClosedAt(DateTime closedAt) {
        DateTime oldValue = this.closedAt;
        this.closedAt = closedAt;
        notifyFieldChanged(FIELD_CLOSED_AT, oldValue, closedAt);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        boolean oldValue = this.archived;
        this.archived = archived;
        notifyFieldChanged(FIELD_ARCHIVED, oldValue, archived);
    }

    public boolean isDiscountsCalculated() {
        return discountsCalculated;
    }

    /**
     * A plain stored flag. Nothing in this class sets or clears it except this setter and the
     * parcel and database reads.
     */
    public void setDiscountsCalculated(boolean discountsCalculated) {
        boolean oldValue = this.discountsCalculated;
        this.discountsCalculated = discountsCalculated;
        notifyFieldChanged(FIELD_DISCOUNTS_CALCULATED, oldValue, discountsCalculated);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmPartnerContract getContract() {
        return contract;
    }

    public void setContract(OrmPartnerContract contract) {
        OrmPartnerContract oldValue = this.contract;
        this.contract = contract;
        notifyFieldChanged(FIELD_CONTRACT, oldValue, contract);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    /**
     * Only the field changes here. PrepayItem totals take the target currency as a parameter, so
     * callers pass the current value themselves.
     */
    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public OrmCashRegisterShift getCashRegisterShift() {
        return cashRegisterShift;
    }

    public void setCashRegisterShift(OrmCashRegisterShift cashRegisterShift) {
        OrmCashRegisterShift oldValue = this.cashRegisterShift;
        this.cashRegisterShift = cashRegisterShift;
        notifyFieldChanged(FIELD_CASH_REGISTER_SHIFT, oldValue, cashRegisterShift);
    }

    public OrmLoyaltyCard getLoyaltyCard() {
        return loyaltyCard;
    }

    public void setLoyaltyCard(OrmLoyaltyCard loyaltyCard) {
        OrmLoyaltyCard oldValue = this.loyaltyCard;
        this.loyaltyCard = loyaltyCard;
        notifyFieldChanged(FIELD_LOYALTY_CARD, oldValue, loyaltyCard);
    }

    public OrmCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(OrmCoupon coupon) {
        OrmCoupon oldValue = this.coupon;
        this.coupon = coupon;
        notifyFieldChanged(FIELD_COUPON, oldValue, coupon);
    }

    public OrmCustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(OrmCustomerOrder customerOrder) {
        OrmCustomerOrder oldValue = this.customerOrder;
        this.customerOrder = customerOrder;
        notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
    }

    public String getOwnerType() {
        return ownerType;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    /**
     * The owner, read by its model type and id from the open account's database; null when
     * there is none.
     */
    public OrmDocument getOwner() throws SQLException {
        if (owner == null) {
            owner = ProjectHelper.instance().findModel(ownerType, ownerId);
        }
        return owner;
    }

    /**
     * The pair is set first, which clears the cache, and only then is the cache filled. Reversing
     * the two steps would leave the cache empty and force an extra lookup.
     */
    public void setOwner(OrmDocument owner) {
        setOwner(owner != null ? owner.getClass().getSimpleName() : null, owner != null ? owner.getId() : null);
        this.owner = owner;
    }

    /** Points at a model by its simple class name and id. */
    public void setOwner(String type, UUID id) {
        // The old values are captured first so that both notifications, type then id, carry them.
        // Clearing the cache keeps getOwner from returning a model that no longer matches the
        // pair.
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        this.ownerType = type;
        this.ownerId = id;
        this.owner = null;
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, type);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, id);
    }

    public String getSellerType() {
        return sellerType;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    /**
     * The seller, read by its model type and id from the open account's database; null when
     * there is none.
     */
    public OrmModel getSeller() throws SQLException {
        if (seller == null) {
            seller = ProjectHelper.instance().findModel(sellerType, sellerId);
        }
        return seller;
    }

    /**
     * As with setOwner, the cache is filled only after the pair setter has cleared it.
     */
    public void setSeller(OrmModel seller) {
        setSeller(seller != null ? seller.getClass().getSimpleName() : null, seller != null ? seller.getId() : null);
        this.seller = seller;
    }

    /** Points at a model by its simple class name and id. */
    public void setSeller(String type, UUID id) {
        String oldType = this.sellerType;
        UUID oldId = this.sellerId;
        this.sellerType = type;
        this.sellerId = id;
        this.seller = null;
        notifyFieldChanged(FIELD_SELLER_TYPE, oldType, type);
        notifyFieldChanged(FIELD_SELLER_ID, oldId, id);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        String oldValue = this.note;
        this.note = note;
        notifyFieldChanged(FIELD_NOTE, oldValue, note);
    }

    public OrmCurrencyNumber getBonusPointRefund() {
        return bonusPointRefund;
    }

    public void setBonusPointRefund(OrmCurrencyNumber bonusPointRefund) {
        OrmCurrencyNumber oldValue = this.bonusPointRefund;
        this.bonusPointRefund = bonusPointRefund;
        notifyFieldChanged(FIELD_BONUS_POINT_REFUND, oldValue, bonusPointRefund);
    }

    public OrmCurrencyNumber getBonusPointRefundConverted() {
        return bonusPointRefundConverted;
    }

    public void setBonusPointRefundConverted(OrmCurrencyNumber bonusPointRefundConverted) {
        OrmCurrencyNumber oldValue = this.bonusPointRefundConverted;
        this.bonusPointRefundConverted = bonusPointRefundConverted;
        notifyFieldChanged(FIELD_BONUS_POINT_REFUND_CONVERTED, oldValue, bonusPointRefundConverted);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        return productItemList;
    }

    /**
     * The list is swapped with no change notification, and the owner fields of its items are left
     * as they are. The other list setters below behave the same way.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    public OrmCollection<OrmPaymentItem> getPaymentItemList() {
        return paymentItemList;
    }

    public void setPaymentItemList(OrmCollection<OrmPaymentItem> paymentItemList) {
        this.paymentItemList = paymentItemList;
    }

    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        return prepayItemList;
    }

    public void setPrepayItemList(OrmCollection<OrmPrepayItem> prepayItemList) {
        this.prepayItemList = prepayItemList;
    }

    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList() {
        return packageBarcodeItemList;
    }

    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList) {
        this.packageBarcodeItemList = packageBarcodeItemList;
    }

    public OrmCollection<OrmLoyaltyPolicyItem> getLoyaltyPolicyItemList() {
        return loyaltyPolicyItemList;
    }

    public void setLoyaltyPolicyItemList(OrmCollection<OrmLoyaltyPolicyItem> loyaltyPolicyItemList) {
        this.loyaltyPolicyItemList = loyaltyPolicyItemList;
    }

    public OrmCollection<OrmBonusPointIncomeItem> getBonusPointIncomeItemList() {
        return bonusPointIncomeItemList;
    }

    public void setBonusPointIncomeItemList(OrmCollection<OrmBonusPointIncomeItem> bonusPointIncomeItemList) {
        this.bonusPointIncomeItemList = bonusPointIncomeItemList;
    }

    /** Closing stamps the time of closing when the check has none. */
    public void setClosed(boolean closed) {
        // The closed flag is reported before closedAt is stamped, so listeners see two separate
        // changes.
        boolean oldValue = this.closed;
        this.closed = closed;
        notifyFieldChanged(FIELD_CLOSED, oldValue, closed);
        // Example: closing a check with no closedAt sets it to now. Closing again, or reopening
        // with false, keeps the stamp already set.
        if (closed && closedAt == null)
            setClosedAt(DateTime.now());
    }

    @Override
    public String getCanonicalName() {
        // The display name is a localized string resource, resolved on every call through the
        // platform's context.
        return ElderenPlatform.instance().getContext().getString(R.string.document_check);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_check_plural);
    }

    /**
     * Строка товаров чека
     */
    @DatabaseTable(tableName = "check_product_item", daoClass = CheckProductItemDao.class)
    public static class OrmProductItem extends AbstractProductItem {
        /**
         * The owner column name equals the ownerColumn given in OrmCheck's DatabaseRelation
         * annotations, which is how the item rows are matched to their check.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_CUSTOMER_ORDER = "customer_order";
        public static final String FIELD_TAXATION_TYPE = "taxation_type";
        public static final String FIELD_BONUS_POINT_INCOME_CONVERTED = "bonus_point_income_converted";
        public static final String FIELD_BONUS_POINT_OUTCOME = "bonus_point_outcome";
        public static final String FIELD_BONUS_POINT_OUTCOME_CONVERTED = "bonus_point_outcome_converted";
        public static final String FIELD_BONUS_POINT_OUTCOME_RESERVE = "bonus_point_outcome_reserve";
        public static final String FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED = "bonus_point_outcome_reserve_converted";

        /**
         * OrmCheck's Parcel constructor uses this creator through createTypedArrayList to rebuild
         * productItemList.
         */
        public static final Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
            @Override
            public OrmProductItem createFromParcel(Parcel in) {
                return new OrmProductItem(in);
            }

            @Override
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        /**
         * Without foreignAutoRefresh, ORMLite fills only the id of the check it loads here.
         * transient keeps the back-reference out of Java serialization and default Gson output,
         * where check to item to check would loop.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        @DatabaseField(columnName = FIELD_CUSTOMER_ORDER, foreign = true, foreignAutoRefresh = true) private OrmCustomerOrder customerOrder;
        @DatabaseField(columnName = FIELD_TAXATION_TYPE)                  private OrmTaxationType taxationType;
        /**
         * The bonus point amounts start at ZERO for new lines. The parcel may turn any of them
         * into null if null was written.
         */
        @DatabaseField(columnName = FIELD_BONUS_POINT_INCOME_CONVERTED)   private OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME)            private OrmCurrencyNumber bonusPointOutcome = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_CONVERTED)  private OrmCurrencyNumber bonusPointOutcomeConverted = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_RESERVE)    private OrmCurrencyNumber bonusPointOutcomeReserve = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED) private OrmCurrencyNumber bonusPointOutcomeReserveConverted = OrmCurrencyNumber.ZERO;

        public OrmProductItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmProductItem(Parcel in) {
            super(in);
            // Reads continue after the state restored by AbstractProductItem's Parcel constructor.
            // The owner is skipped.
            customerOrder = in.readParcelable(OrmCustomerOrder.class.getClassLoader());
            taxationType = OrmEnumeration.valueOf(OrmTaxationType.class, ParcelableHelper.readString(in));
            String bonusPointIncomeConvertedValue = ParcelableHelper.readString(in);
            bonusPointIncomeConverted = bonusPointIncomeConvertedValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointIncomeConvertedValue)) : null;
            String bonusPointOutcomeValue = ParcelableHelper.readString(in);
            bonusPointOutcome = bonusPointOutcomeValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointOutcomeValue)) : null;
            String bonusPointOutcomeConvertedValue = ParcelableHelper.readString(in);
            bonusPointOutcomeConverted = bonusPointOutcomeConvertedValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointOutcomeConvertedValue)) : null;
            String bonusPointOutcomeReserveValue = ParcelableHelper.readString(in);
            bonusPointOutcomeReserve = bonusPointOutcomeReserveValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointOutcomeReserveValue)) : null;
            String bonusPointOutcomeReserveConvertedValue = ParcelableHelper.readString(in);
            bonusPointOutcomeReserveConverted = bonusPointOutcomeReserveConvertedValue != null ? new OrmCurrencyNumber(new BigDecimal(bonusPointOutcomeReserveConvertedValue)) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the reads in the Parcel constructor, one to one.
            super.writeToParcel(dest, flags);
            dest.writeParcelable(customerOrder, flags);
            ParcelableHelper.write(dest, taxationType != null ? taxationType.getValue() : null);
            ParcelableHelper.write(dest, bonusPointIncomeConverted != null ? bonusPointIncomeConverted.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, bonusPointOutcome != null ? bonusPointOutcome.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, bonusPointOutcomeConverted != null ? bonusPointOutcomeConverted.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, bonusPointOutcomeReserve != null ? bonusPointOutcomeReserve.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, bonusPointOutcomeReserveConverted != null ? bonusPointOutcomeReserveConverted.toBigDecimal().toPlainString() : null);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        /**
         * Unlike the direct field assignment in OrmCheck's Parcel constructor, this setter reports
         * the change.
         */
        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmCustomerOrder getCustomerOrder() {
            return customerOrder;
        }

        public void setCustomerOrder(OrmCustomerOrder customerOrder) {
            OrmCustomerOrder oldValue = this.customerOrder;
            this.customerOrder = customerOrder;
            notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
        }

        public OrmTaxationType getTaxationType() {
            return taxationType;
        }

        public void setTaxationType(OrmTaxationType taxationType) {
            OrmTaxationType oldValue = this.taxationType;
            this.taxationType = taxationType;
            notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
        }

        public OrmCurrencyNumber getBonusPointIncomeConverted() {
            return bonusPointIncomeConverted;
        }

        public void setBonusPointIncomeConverted(OrmCurrencyNumber bonusPointIncomeConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointIncomeConverted;
            this.bonusPointIncomeConverted = bonusPointIncomeConverted;
            notifyFieldChanged(FIELD_BONUS_POINT_INCOME_CONVERTED, oldValue, bonusPointIncomeConverted);
        }

        public OrmCurrencyNumber getBonusPointOutcome() {
            return bonusPointOutcome;
        }

        public void setBonusPointOutcome(OrmCurrencyNumber bonusPointOutcome) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcome;
            this.bonusPointOutcome = bonusPointOutcome;
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME, oldValue, bonusPointOutcome);
        }

        public OrmCurrencyNumber getBonusPointOutcomeConverted() {
            return bonusPointOutcomeConverted;
        }

        public void setBonusPointOutcomeConverted(OrmCurrencyNumber bonusPointOutcomeConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeConverted;
            this.bonusPointOutcomeConverted = bonusPointOutcomeConverted;
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_CONVERTED, oldValue, bonusPointOutcomeConverted);
        }

        public OrmCurrencyNumber getBonusPointOutcomeReserve() {
            return bonusPointOutcomeReserve;
        }

        public void setBonusPointOutcomeReserve(OrmCurrencyNumber bonusPointOutcomeReserve) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeReserve;
            this.bonusPointOutcomeReserve = bonusPointOutcomeReserve;
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_RESERVE, oldValue, bonusPointOutcomeReserve);
        }

        public OrmCurrencyNumber getBonusPointOutcomeReserveConverted() {
            return bonusPointOutcomeReserveConverted;
        }

        public void setBonusPointOutcomeReserveConverted(OrmCurrencyNumber bonusPointOutcomeReserveConverted) {
            OrmCurrencyNumber oldValue = this.bonusPointOutcomeReserveConverted;
            this.bonusPointOutcomeReserveConverted = bonusPointOutcomeReserveConverted;
            notifyFieldChanged(FIELD_BONUS_POINT_OUTCOME_RESERVE_CONVERTED, oldValue, bonusPointOutcomeReserveConverted);
        }

        /** Bonus points spent on the line, in money, come off its amount. */
        @Override
        protected OrmCurrencyNumber getExtraDiscountAmount() {
            return getBonusPointOutcomeConverted();
        }

        /** Bonus points the lines earn, in money. */
        public static OrmCurrencyNumber fetchBonusPointIncomeConverted(List<OrmProductItem> list) {
            // Sums the lines in list order, starting from ZERO, so an empty list gives ZERO.
            // Example: lines with 10, 0 and 5.5 give 15.5.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list)
                result = result.add(item.getBonusPointIncomeConverted());
            return result;
        }
    }

    /**
     * Строка оплат чека
     */
    @DatabaseTable(tableName = "check_payment_item", daoClass = CheckPaymentItemDao.class)
    public static class OrmPaymentItem extends OrmDocumentItem {
        /**
         * Same owner_id column as the other item tables, so OrmCheck's paymentItemList relation
         * finds these rows.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_PAYMENT_OPTION_TYPE = "payment_option_type";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_GIFT_CARD = "gift_card";
        public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
        public static final String FIELD_GIFT_CARD_AMOUNT = "gift_card_amount";
        public static final String FIELD_GIFT_CARD_AMOUNT_RESERVE = "gift_card_amount_reserve";

        public static final Parcelable.Creator<OrmPaymentItem> CREATOR = new Parcelable.Creator<OrmPaymentItem>() {
            @Override
            public OrmPaymentItem createFromParcel(Parcel in) {
                return new OrmPaymentItem(in);
            }

            @Override
            public OrmPaymentItem[] newArray(int size) {
                return new OrmPaymentItem[size];
            }
        };

        /**
         * Only the id of the check is filled when ORMLite reads a payment row, because this
         * foreign field is not auto-refreshed.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        @DatabaseField(columnName = FIELD_PAYMENT_OPTION_TYPE)            private OrmPaymentOptionType paymentOptionType;
        @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true) private OrmProduct giftCard;
        @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber giftCardSerialNumber;
        /**
         * Stored beside amount. The totals in fetchAmountByPaymentOptionType read this field
         * instead of amount when summing by the GiftCard type.
         */
        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT)               private OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_GIFT_CARD_AMOUNT_RESERVE)       private OrmCurrencyNumber giftCardAmountReserve = OrmCurrencyNumber.ZERO;

        public OrmPaymentItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmPaymentItem(Parcel in) {
            super(in);
            // Reads follow the OrmDocumentItem state in the order writeToParcel writes them:
            // payment type, amount, gift card, serial number, then the two gift card amounts.
            paymentOptionType = OrmEnumeration.valueOf(OrmPaymentOptionType.class, ParcelableHelper.readString(in));
            String amountValue = ParcelableHelper.readString(in);
            amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
            giftCard = in.readParcelable(OrmProduct.class.getClassLoader());
            giftCardSerialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
            String giftCardAmountValue = ParcelableHelper.readString(in);
            giftCardAmount = giftCardAmountValue != null ? new OrmCurrencyNumber(new BigDecimal(giftCardAmountValue)) : null;
            String giftCardAmountReserveValue = ParcelableHelper.readString(in);
            giftCardAmountReserve = giftCardAmountReserveValue != null ? new OrmCurrencyNumber(new BigDecimal(giftCardAmountReserveValue)) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The gift card and its serial number are parcelled as whole objects. The amounts are
            // parcelled as plain decimal strings.
            ParcelableHelper.write(dest, paymentOptionType != null ? paymentOptionType.getValue() : null);
            ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
            dest.writeParcelable(giftCard, flags);
            dest.writeParcelable(giftCardSerialNumber, flags);
            ParcelableHelper.write(dest, giftCardAmount != null ? giftCardAmount.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, giftCardAmountReserve != null ? giftCardAmountReserve.toBigDecimal().toPlainString() : null);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmPaymentOptionType getPaymentOptionType() {
            return paymentOptionType;
        }

        public void setPaymentOptionType(OrmPaymentOptionType paymentOptionType) {
            OrmPaymentOptionType oldValue = this.paymentOptionType;
            this.paymentOptionType = paymentOptionType;
            notifyFieldChanged(FIELD_PAYMENT_OPTION_TYPE, oldValue, paymentOptionType);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount;
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }

        public OrmProduct getGiftCard() {
            return giftCard;
        }

        public void setGiftCard(OrmProduct giftCard) {
            OrmProduct oldValue = this.giftCard;
            this.giftCard = giftCard;
            notifyFieldChanged(FIELD_GIFT_CARD, oldValue, giftCard);
        }

        public OrmSerialNumber getGiftCardSerialNumber() {
            return giftCardSerialNumber;
        }

        public void setGiftCardSerialNumber(OrmSerialNumber giftCardSerialNumber) {
            OrmSerialNumber oldValue = this.giftCardSerialNumber;
            this.giftCardSerialNumber = giftCardSerialNumber;
            notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, giftCardSerialNumber);
        }

        public OrmCurrencyNumber getGiftCardAmount() {
            return giftCardAmount;
        }

        public void setGiftCardAmount(OrmCurrencyNumber giftCardAmount) {
            OrmCurrencyNumber oldValue = this.giftCardAmount;
            this.giftCardAmount = giftCardAmount;
            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT, oldValue, giftCardAmount);
        }

        public OrmCurrencyNumber getGiftCardAmountReserve() {
            return giftCardAmountReserve;
        }

        public void setGiftCardAmountReserve(OrmCurrencyNumber giftCardAmountReserve) {
            OrmCurrencyNumber oldValue = this.giftCardAmountReserve;
            this.giftCardAmountReserve = giftCardAmountReserve;
            notifyFieldChanged(FIELD_GIFT_CARD_AMOUNT_RESERVE, oldValue, giftCardAmountReserve);
        }

        /**
         * Adds every line's amount whatever its payment type. Example: 100 cash and 50 by card
         * give 150, and an empty list gives ZERO.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmPaymentItem> list) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            for (OrmPaymentItem item : list)
                result = result.add(item.getAmount());
            return result;
        }

        /** The sum paid by the type: a gift card's payment counts its gift card amount, any other its amount. */
        public static OrmCurrencyNumber fetchAmountByPaymentOptionType(List<OrmPaymentItem> list, OrmPaymentOptionType paymentOptionType) {
            // Matching uses Objects.equals, so asking for a null type sums the lines with no type.
            // Example: cash lines of 100 and 50 give 150 for the cash type. A gift card line with
            // amount 300 and gift card amount 200 adds 200 when GiftCard is asked for.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            for (OrmPaymentItem item : list)
                if (Objects.equals(item.getPaymentOptionType(), paymentOptionType))
                    result = result.add(paymentOptionType == OrmPaymentOptionType.GiftCard ? item.getGiftCardAmount() : item.getAmount());
            return result;
        }

        /** The first payment of the type with the gift card and its serial number (null matches only null). */
        public static OrmPaymentItem findPaymentItem(List<OrmPaymentItem> list, OrmPaymentOptionType paymentOptionType, OrmProduct giftCard,
                                                     OrmSerialNumber giftCardSerialNumber) {
            // Lines are scanned in list order and the first match wins, so later duplicates are
            // never returned. A null gift card or serial number only matches lines holding null
            // there.
            for (OrmPaymentItem item : list)
                if (Objects.equals(item.getPaymentOptionType(), paymentOptionType) && Objects.equals(item.getGiftCard(), giftCard)
                        && Objects.equals(item.getGiftCardSerialNumber(), giftCardSerialNumber))
                    return item;
            return null;
        }

        @Override
        public String getCanonicalName() {
            // Resolved on each call from string resources through the platform's context.
            return ElderenPlatform.instance().getContext().getString(R.string.document_check_payment_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_check_payment_item_plural);
        }
    }

    /**
     * Строка предоплат чека
     */
    @DatabaseTable(tableName = "check_prepay_item", daoClass = CheckPrepayItemDao.class)
    public static class OrmPrepayItem extends AbstractPrepayItem {
        /**
         * The order reference is a polymorphic pair, a type name and an id, like the check's owner
         * and seller.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_ORDER_TYPE = "order_type";
        public static final String FIELD_ORDER_ID = "order_id";

        public static final Parcelable.Creator<OrmPrepayItem> CREATOR = new Parcelable.Creator<OrmPrepayItem>() {
            @Override
            public OrmPrepayItem createFromParcel(Parcel in) {
                return new OrmPrepayItem(in);
            }

            @Override
            public OrmPrepayItem[] newArray(int size) {
                return new OrmPrepayItem[size];
            }
        };

        /**
         * Only the id of the check is filled on a database read. The check's Parcel constructor
         * assigns it after unparcelling.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        /**
         * Filled by setOrder with the order's simple class name. findModel reads it back together
         * with orderId.
         */
        @DatabaseField(columnName = FIELD_ORDER_TYPE)                     private String orderType;
        @DatabaseField(columnName = FIELD_ORDER_ID)                       private UUID orderId;
        /**
         * A lookup cache, neither a column nor parcelled. setOrder(String, UUID) clears it.
         */
        private transient OrmDocument order;

        public OrmPrepayItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmPrepayItem(Parcel in) {
            // Only the order pair is added after the AbstractPrepayItem state. The cached order is
            // looked up again after unparcelling.
            super(in);
            orderType = ParcelableHelper.readString(in);
            String orderIdValue = ParcelableHelper.readString(in);
            orderId = orderIdValue != null ? UUID.fromString(orderIdValue) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, orderType);
            ParcelableHelper.write(dest, orderId != null ? orderId.toString() : null);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public String getOrderType() {
            return orderType;
        }

        public UUID getOrderId() {
            return orderId;
        }

        /**
         * The order, read by its model type and id from the open account's database; null when
         * there is none.
         */
        public OrmDocument getOrder() {
            // A SQLException from the lookup is rethrown as an unchecked IllegalStateException, so
            // the static totals below need no throws clause. A null result is not cached, so the
            // lookup is repeated.
            if (order == null) {
                try {
                    order = ProjectHelper.instance().findModel(orderType, orderId);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            return order;
        }

        public void setOrder(OrmDocument order) {
            // The pair is set first, which clears the cache, and then the cache is filled with the
            // order passed in.
            setOrder(order != null ? order.getClass().getSimpleName() : null, order != null ? order.getId() : null);
            this.order = order;
        }

        /** Points at a model by its simple class name and id. */
        public void setOrder(String type, UUID id) {
            // Both old values are captured before assignment so the two notifications, type then
            // id, report them.
            String oldType = this.orderType;
            UUID oldId = this.orderId;
            this.orderType = type;
            this.orderId = id;
            this.order = null;
            notifyFieldChanged(FIELD_ORDER_TYPE, oldType, type);
            notifyFieldChanged(FIELD_ORDER_ID, oldId, id);
        }

        /** The prepaid amounts, in the check's currency at its date. */
        public static OrmCurrencyNumber fetchAmount(List<OrmPrepayItem> list, DateTime periodAt, OrmCurrency currency) {
            // Each line is converted on its own, and the results are summed from ZERO. An empty
            // list gives ZERO. Example: two lines of 50 with no conversion needed give 100.
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            for (OrmPrepayItem item : list)
                result = result.add(item.fetchAmountConverted(periodAt, currency));
            return result;
        }

        /**
         * The prepaid amounts whose order was paid in the way of that type (the payment option of
         * the customer order), in the check's currency at its date.
         */
        public static OrmCurrencyNumber fetchAmountByPaymentOptionType(List<OrmPrepayItem> list, OrmPaymentOptionType paymentOptionType,
                                                                       DateTime periodAt, OrmCurrency currency) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            for (OrmPrepayItem item : list) {
                // The order of each line may be loaded here, running one query per line whose
                // cache is empty.
                OrmDocument order = item.getOrder();
                OrmPaymentOption paymentOption = order instanceof OrmCustomerOrder ? ((OrmCustomerOrder) order).getPaymentOption() : null;
                // Lines whose order is not an OrmCustomerOrder, or whose customer order has no
                // payment option, are left out of the total for every type.
                if (paymentOption != null && Objects.equals(paymentOption.getType(), paymentOptionType))
                    result = result.add(item.fetchAmountConverted(periodAt, currency));
            }
            return result;
        }

        /** The amount, in the currency of its customer order, turned into the currency at the date. */
        private OrmCurrencyNumber fetchAmountConverted(DateTime periodAt, OrmCurrency currency) {
            OrmDocument order = getOrder();
            try {
                // The DAO registered for OrmCurrencyRate must be a CurrencyRateDao for this cast
                // to succeed. When the order is not a customer order, the source currency equals
                // the target, so convert returns the amount unchanged. Example: 100 from an order
                // whose currency has rate 90, into a check currency with rate 60, gives 150.
                return ((CurrencyRateDao) ProjectHelper.instance().getDao(OrmCurrencyRate.class)).convert(getAmount(),
                        order instanceof OrmCustomerOrder ? ((OrmCustomerOrder) order).getCurrency() : currency, currency, periodAt);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Строка кодов маркировки чека
     */
    @DatabaseTable(tableName = "check_package_barcode_item", daoClass = CheckPackageBarcodeItemDao.class)
    public static class OrmPackageBarcodeItem extends OrmDocumentItem {
        /**
         * Same owner_id column as the other item tables. The binding key column links a code to a
         * product line by that line's id.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_BINDING_KEY = "binding_key";
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_BARCODE = "barcode";
        public static final String FIELD_GTIN = "gtin";
        public static final String FIELD_SERIAL = "serial";
        public static final String FIELD_IMC_PARAMS = "imc_params";
        public static final String FIELD_INFO_CHECK_RESULT = "info_check_result";

        public static final Parcelable.Creator<OrmPackageBarcodeItem> CREATOR = new Parcelable.Creator<OrmPackageBarcodeItem>() {
            @Override
            public OrmPackageBarcodeItem createFromParcel(Parcel in) {
                return new OrmPackageBarcodeItem(in);
            }

            @Override
            public OrmPackageBarcodeItem[] newArray(int size) {
                return new OrmPackageBarcodeItem[size];
            }
        };

        /**
         * Only the id of the check is filled on a database read. The check's Parcel constructor
         * restores the object after unparcelling.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        /**
         * Holds the id of the OrmProductItem the code belongs to. The static helpers below match
         * on it.
         */
        @DatabaseField(columnName = FIELD_BINDING_KEY)                    private UUID bindingKey;
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;
        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true) private OrmProductSeries series;
        @DatabaseField(columnName = FIELD_BARCODE)                        private String barcode;
        @DatabaseField(columnName = FIELD_GTIN)                           private String gtin;
        @DatabaseField(columnName = FIELD_SERIAL)                         private String serial;
        /**
         * Both values are stored in the database through JsonPersister and in parcels as Gson JSON
         * strings.
         */
        @DatabaseField(columnName = FIELD_IMC_PARAMS, persisterClass = JsonPersister.class) private ImcParams imcParams;
        @DatabaseField(columnName = FIELD_INFO_CHECK_RESULT, persisterClass = JsonPersister.class) private InfoCheckResult infoCheckResult;

        public OrmPackageBarcodeItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmPackageBarcodeItem(Parcel in) {
            super(in);
            // The binding key travels as a string. A null string keeps the key null instead of
            // reaching UUID.fromString.
            String bindingKeyValue = ParcelableHelper.readString(in);
            bindingKey = bindingKeyValue != null ? UUID.fromString(bindingKeyValue) : null;
            product = in.readParcelable(OrmProduct.class.getClassLoader());
            feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
            unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
            series = in.readParcelable(OrmProductSeries.class.getClassLoader());
            barcode = ParcelableHelper.readString(in);
            gtin = ParcelableHelper.readString(in);
            serial = ParcelableHelper.readString(in);
            String imcParamsValue = ParcelableHelper.readString(in);
            // A new Gson instance handles each value. A null string leaves the field null.
            imcParams = imcParamsValue != null ? new Gson().fromJson(imcParamsValue, ImcParams.class) : null;
            String infoCheckResultValue = ParcelableHelper.readString(in);
            infoCheckResult = infoCheckResultValue != null ? new Gson().fromJson(infoCheckResultValue, InfoCheckResult.class) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The order here must match the reads in the Parcel constructor, ending with the two
            // JSON strings.
            ParcelableHelper.write(dest, bindingKey != null ? bindingKey.toString() : null);
            dest.writeParcelable(product, flags);
            dest.writeParcelable(feature, flags);
            dest.writeParcelable(unit, flags);
            dest.writeParcelable(series, flags);
            ParcelableHelper.write(dest, barcode);
            ParcelableHelper.write(dest, gtin);
            ParcelableHelper.write(dest, serial);
            ParcelableHelper.write(dest, imcParams != null ? new Gson().toJson(imcParams) : null);
            ParcelableHelper.write(dest, infoCheckResult != null ? new Gson().toJson(infoCheckResult) : null);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public UUID getBindingKey() {
            return bindingKey;
        }

        public void setBindingKey(UUID bindingKey) {
            UUID oldValue = this.bindingKey;
            this.bindingKey = bindingKey;
            notifyFieldChanged(FIELD_BINDING_KEY, oldValue, bindingKey);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
            OrmProduct oldValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature oldValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit oldValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries oldValue = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            String oldValue = this.barcode;
            this.barcode = barcode;
            notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);
        }

        public String getGtin() {
            return gtin;
        }

        public void setGtin(String gtin) {
            String oldValue = this.gtin;
            this.gtin = gtin;
            notifyFieldChanged(FIELD_GTIN, oldValue, gtin);
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            String oldValue = this.serial;
            this.serial = serial;
            notifyFieldChanged(FIELD_SERIAL, oldValue, serial);
        }

        public ImcParams getImcParams() {
            return imcParams;
        }

        public void setImcParams(ImcParams imcParams) {
            ImcParams oldValue = this.imcParams;
            this.imcParams = imcParams;
            notifyFieldChanged(FIELD_IMC_PARAMS, oldValue, imcParams);
        }

        public InfoCheckResult getInfoCheckResult() {
            return infoCheckResult;
        }

        public void setInfoCheckResult(InfoCheckResult infoCheckResult) {
            InfoCheckResult oldValue = this.infoCheckResult;
            this.infoCheckResult = infoCheckResult;
            notifyFieldChanged(FIELD_INFO_CHECK_RESULT, oldValue, infoCheckResult);
        }

        /** Binds the code to the product line it was scanned for. */
        public void setBindingKey(OrmProductItem productItem) {
            // A null product line clears the binding key.
            setBindingKey(productItem != null ? productItem.getId() : null);
        }

        /** The codes bound to the product line. */
        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            // The result is a new collection in the order of the input list. Codes with no binding
            // key are skipped. The product line is dereferenced for its id, so it must not be
            // null, and a line with a null id matches nothing.
            OrmCollection<OrmPackageBarcodeItem> result = new OrmCollection<>();
            for (OrmPackageBarcodeItem item : list)
                if (item.getBindingKey() != null && item.getBindingKey().equals(productItem.getId()))
                    result.add(item);
            return result;
        }

        /** Whether the product line has a code for each unit of its quantity. */
        public static boolean isAllPackageBarcodeItemListed(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            // The number of bound codes is compared with the line's quantity. Example: quantity 3
            // with 2 codes gives false, with 3 or more gives true. Quantity 2.5 with 3 codes also
            // gives true.
            return OrmDecimal.valueOf(findPackageBarcodeItemList(list, productItem).size()).compareTo(productItem.getQuantity()) >= 0;
        }

        /** Removes the codes bound to the product line. */
        public static void removePackageBarcodeItemList(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            // Collects the bound codes first, then removes them from the given list in one call.
            // The list passed in is changed in place.
            list.removeAll(findPackageBarcodeItemList(list, productItem));
        }

        /** The code at the index among those bound to the product line, or null. */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(List<OrmPackageBarcodeItem> list, OrmProductItem productItem, int index) {
            OrmCollection<OrmPackageBarcodeItem> found = findPackageBarcodeItemList(list, productItem);
            // The index counts only the codes bound to the line, in list order. Example: with 2
            // bound codes, index 1 gives the second code and index 2 gives null, as does a
            // negative index.
            return index >= 0 && index < found.size() ? found.get(index) : null;
        }

        /** The code with the marking code's GTIN and serial, or null. */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(List<OrmPackageBarcodeItem> list, MarkingCode markingCode) {
            // Both GTIN and serial must match through Objects.equals, so null matches only null.
            // The first match in list order is returned.
            for (OrmPackageBarcodeItem item : list)
                if (Objects.equals(item.getGtin(), markingCode.getGtin()) && Objects.equals(item.getSerial(), markingCode.getSerial()))
                    return item;
            return null;
        }
    }

    /**
     * Строка правил лояльности чека
     */
    @DatabaseTable(tableName = "check_loyalty_policy_item", daoClass = CheckLoyaltyPolicyItemDao.class)
    public static class OrmLoyaltyPolicyItem extends OrmDocumentItem {
        /**
         * Same owner_id column as the other item tables, so the check's loyaltyPolicyItemList
         * relation finds these rows.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_LOYALTY_POLICY = "loyalty_policy";

        public static final Parcelable.Creator<OrmLoyaltyPolicyItem> CREATOR = new Parcelable.Creator<OrmLoyaltyPolicyItem>() {
            @Override
            public OrmLoyaltyPolicyItem createFromParcel(Parcel in) {
                return new OrmLoyaltyPolicyItem(in);
            }

            @Override
            public OrmLoyaltyPolicyItem[] newArray(int size) {
                return new OrmLoyaltyPolicyItem[size];
            }
        };

        /**
         * Only the id of the check is filled on a database read. Parcels restore the object
         * through the check's Parcel constructor.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        @DatabaseField(columnName = FIELD_LOYALTY_POLICY, foreign = true, foreignAutoRefresh = true) private OrmLoyaltyPolicy loyaltyPolicy;

        public OrmLoyaltyPolicyItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmLoyaltyPolicyItem(Parcel in) {
            super(in);
            // Only the loyalty policy is parcelled after the OrmDocumentItem state.
            loyaltyPolicy = in.readParcelable(OrmLoyaltyPolicy.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Must stay the single write after the superclass state, matching the one read in the
            // Parcel constructor.
            dest.writeParcelable(loyaltyPolicy, flags);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmLoyaltyPolicy getLoyaltyPolicy() {
            return loyaltyPolicy;
        }

        public void setLoyaltyPolicy(OrmLoyaltyPolicy loyaltyPolicy) {
            OrmLoyaltyPolicy oldValue = this.loyaltyPolicy;
            this.loyaltyPolicy = loyaltyPolicy;
            notifyFieldChanged(FIELD_LOYALTY_POLICY, oldValue, loyaltyPolicy);
        }
    }

    /**
     * Строка начислений бонусов чека
     */
    @DatabaseTable(tableName = "check_bonus_point_income_item", daoClass = CheckBonusPointIncomeItemDao.class)
    public static class OrmBonusPointIncomeItem extends OrmDocumentItem {
        /**
         * Same owner_id column as the other item tables, so the check's bonusPointIncomeItemList
         * relation finds these rows.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_STARTED_AT = "started_at";
        public static final String FIELD_EXPIRED_AT = "expired_at";

        public static final Parcelable.Creator<OrmBonusPointIncomeItem> CREATOR = new Parcelable.Creator<OrmBonusPointIncomeItem>() {
            @Override
            public OrmBonusPointIncomeItem createFromParcel(Parcel in) {
                return new OrmBonusPointIncomeItem(in);
            }

            @Override
            public OrmBonusPointIncomeItem[] newArray(int size) {
                return new OrmBonusPointIncomeItem[size];
            }
        };

        /**
         * Only the id of the check is filled on a database read. The check's Parcel constructor
         * sets the object after unparcelling.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCheck owner;
        @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true) private OrmLoyaltyProgram loyaltyProgram;
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;
        /**
         * Starts at ZERO for new lines. It becomes null after unparcelling if null was written.
         */
        @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_STARTED_AT)                     private DateTime startedAt;
        @DatabaseField(columnName = FIELD_EXPIRED_AT)                     private DateTime expiredAt;

        public OrmBonusPointIncomeItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmBonusPointIncomeItem(Parcel in) {
            super(in);
            // Reads follow the OrmDocumentItem state: four catalog objects, the amount as a plain
            // decimal string, then the two dates.
            loyaltyProgram = in.readParcelable(OrmLoyaltyProgram.class.getClassLoader());
            product = in.readParcelable(OrmProduct.class.getClassLoader());
            feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
            unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
            String amountValue = ParcelableHelper.readString(in);
            amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
            startedAt = ParcelableHelper.readDateTime(in);
            expiredAt = ParcelableHelper.readDateTime(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Write order must match the Parcel constructor: program, product, feature, unit,
            // amount, start date, expiry date.
            dest.writeParcelable(loyaltyProgram, flags);
            dest.writeParcelable(product, flags);
            dest.writeParcelable(feature, flags);
            dest.writeParcelable(unit, flags);
            ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
            ParcelableHelper.write(dest, startedAt);
            ParcelableHelper.write(dest, expiredAt);
        }

        public OrmCheck getOwner() {
            return owner;
        }

        /**
         * Reports the change under owner_id, unlike the direct field assignment the check makes
         * when unparcelling.
         */
        public void setOwner(OrmCheck owner) {
            OrmCheck oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
            OrmLoyaltyProgram oldValue = this.loyaltyProgram;
            this.loyaltyProgram = loyaltyProgram;
            notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, loyaltyProgram);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
            OrmProduct oldValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature oldValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit oldValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            OrmCurrencyNumber oldValue = this.amount;
            this.amount = amount;
            notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
        }
    
        public DateTime getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(DateTime startedAt) {
            DateTime oldValue = this.startedAt;
            this.startedAt = startedAt;
            notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
        }

        public DateTime getExpiredAt() {
            return expiredAt;
        }

        public void setExpiredAt(DateTime expiredAt) {
            DateTime oldValue = this.expiredAt;
            this.expiredAt = expiredAt;
            notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
        }
    }
}
