/*
 * Models a cash order document as an ORMLite row in cash_register_cash_order and as an Android
 * Parcelable. Every setter records the old value, assigns the new one and passes both to
 * notifyFieldChanged under the column name, so changes should go through setters rather than the
 * fields. The seller is kept as a type name plus UUID and resolved on demand into a cached model.
 * Parceling writes the superclass state first and then each field in one fixed order, which the
 * Parcel constructor reads back in the same order.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Документ "Кассовый ордер"
 */
@DatabaseTable(tableName = "cash_register_cash_order", daoClass = CashRegisterCashOrderDao.class)
public class OrmCashRegisterCashOrder extends OrmDocument {
    /**
     * These names are used both as column names in the field annotations and as the keys handed to
     * notifyFieldChanged, so renaming one changes both.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CASH_REGISTER_SHIFT = "cash_register_shift";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_SELLER_TYPE = "seller_type";
    public static final String FIELD_SELLER_ID = "seller_id";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_CLOSED = "closed";

    /**
     * Android uses this creator to rebuild single orders and arrays of orders from a Parcel.
     */
    public static final Parcelable.Creator<OrmCashRegisterCashOrder> CREATOR = new Parcelable.Creator<OrmCashRegisterCashOrder>() {
        @Override
        public OrmCashRegisterCashOrder createFromParcel(Parcel in) {
            return new OrmCashRegisterCashOrder(in);
        }

        @Override
        public OrmCashRegisterCashOrder[] newArray(int size) {
            return new OrmCashRegisterCashOrder[size];
        }
    };

    @DatabaseField(columnName = FIELD_TYPE)                           private OrmCashRegisterCashOrderType type;
    /**
     * foreignAutoRefresh makes ORMLite load each referenced row together with this order, not only
     * its id.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true) private OrmCashRegister cashRegister;
    @DatabaseField(columnName = FIELD_CASH_REGISTER_SHIFT, foreign = true, foreignAutoRefresh = true) private OrmCashRegisterShift cashRegisterShift;
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true) private OrmCurrency currency;
    /**
     * The seller may be a model of any class, so it is stored as the class's simple name plus its
     * UUID instead of as a foreign key.
     */
    @DatabaseField(columnName = FIELD_SELLER_TYPE)                    private String sellerType;
    @DatabaseField(columnName = FIELD_SELLER_ID)                      private UUID sellerId;
    /**
     * Cache of the resolved seller; it has no column and is transient, so it is neither stored nor
     * serialized by Gson.
     */
    private transient OrmModel seller;
    /**
     * Starts at ZERO so a new order has an amount before one is set; a Parcel that carried null
     * still restores null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_CLOSED)                         private boolean closed;

    public OrmCashRegisterCashOrder() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCashRegisterCashOrder(Parcel in) {
        super(in);
        // The enum travels as its getValue string and is matched back through
        // OrmEnumeration.valueOf.
        type = OrmEnumeration.valueOf(OrmCashRegisterCashOrderType.class, ParcelableHelper.readString(in));
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        cashRegisterShift = in.readParcelable(OrmCashRegisterShift.class.getClassLoader());
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        sellerType = ParcelableHelper.readString(in);
        String sellerIdValue = ParcelableHelper.readString(in);
        // An absent id was written as null and stays null; any other text is what UUID.toString
        // produced on the writing side.
        sellerId = sellerIdValue != null ? UUID.fromString(sellerIdValue) : null;
        String amountValue = ParcelableHelper.readString(in);
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
        closed = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Null references are written as null strings, so the reader's null checks line up with
        // these writes.
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(cashRegister, flags);
        dest.writeParcelable(cashRegisterShift, flags);
        dest.writeParcelable(currency, flags);
        ParcelableHelper.write(dest, sellerType);
        ParcelableHelper.write(dest, sellerId != null ? sellerId.toString() : null);
        // toPlainString keeps exponent form out of the Parcel, so a BigDecimal such as 1.5E+3 is
        // written as 1500 and parses back with new BigDecimal.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, closed);
    }

    public OrmCashRegisterCashOrderType getType() {
        return type;
    }

    public void setType(OrmCashRegisterCashOrderType type) {
        // Keeping the old value lets notifyFieldChanged receive both sides of the change; every
        // setter below repeats these three steps.
        OrmCashRegisterCashOrderType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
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

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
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
    public OrmModel getSeller() {
        // Only a non-null result is cached, so while findModel finds nothing, each call queries
        // again.
        if (seller == null) {
            try {
                seller = ProjectHelper.instance().findModel(sellerType, sellerId);
            } catch (SQLException e) {
                // The checked SQLException is wrapped so this getter needs no throws clause; the
                // original exception is kept as the cause.
                throw new IllegalStateException(e);
            }
        }
        return seller;
    }

    public void setSeller(OrmModel seller) {
        // The stored type is the class's simple name without its package; a null seller clears
        // both the type and the id.
        setSeller(seller != null ? seller.getClass().getSimpleName() : null, seller != null ? seller.getId() : null);
        // Assigned after the call because setSeller(type, id) resets the cache; this spares a
        // lookup for an object already at hand.
        this.seller = seller;
    }

    /** Points at a model by its simple class name and id. */
    public void setSeller(String type, UUID id) {
        String oldType = this.sellerType;
        UUID oldId = this.sellerId;
        this.sellerType = type;
        this.sellerId = id;
        // Dropping the cache makes the next getSeller resolve the new type and id instead of
        // returning the previous model.
        this.seller = null;
        notifyFieldChanged(FIELD_SELLER_TYPE, oldType, type);
        // Two notifications fire, one per column, type first and then id.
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

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        boolean oldValue = this.closed;
        this.closed = closed;
        notifyFieldChanged(FIELD_CLOSED, oldValue, closed);
    }

    @Override
    public String getCanonicalName() {
        // The display name is a string resource read through the platform's context, so it follows
        // the device locale.
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_cash_order_plural);
    }
}
