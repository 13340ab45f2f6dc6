/*
 * Maps one row of the sale table, a period, the partner and product it concerns, a quantity and a
 * converted amount, to an object ORMLite reads and writes and Android passes in a Parcel. The two
 * references are foreign rows fetched in full when the row is read. Decimals travel in the Parcel
 * as plain strings, with null written for a null value, and the Parcel constructor reads fields
 * back in exactly the order writeToParcel writes them. Each setter reports its column name with
 * the old and new value to the inherited notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Продажи"
 */
@DatabaseTable(tableName = "sale", daoClass = SaleDao.class)
public class OrmSale extends OrmModel {
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_QUANTITY = "quantity";
    /**
     * Column name for amountConverted; like the others it is also the key sent with change
     * notifications.
     */
    public static final String FIELD_AMOUNT_CONVERTED = "amount_converted";

    public static final Parcelable.Creator<OrmSale> CREATOR = new Parcelable.Creator<OrmSale>() {
        @Override
        public OrmSale createFromParcel(Parcel in) {
            return new OrmSale(in);
        }

        @Override
        public OrmSale[] newArray(int size) {
            return new OrmSale[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * Stored as the partner's id; foreignAutoRefresh makes ORMLite load the full partner row when
     * a sale is read.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true) private OrmPartner partner;
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    /**
     * quantity and amountConverted start at ZERO for new rows, yet a setter or a Parcel carrying
     * null can leave them null, so readers should check.
     */
    @DatabaseField(columnName = FIELD_QUANTITY)                       private OrmDecimal quantity = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT_CONVERTED)               private OrmDecimal amountConverted = OrmDecimal.ZERO;

    public OrmSale() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmSale(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        String quantityValue = ParcelableHelper.readString(in);
        // Null text restores null; otherwise "3.000" becomes a decimal 3.000, keeping its scale
        // from the write side.
        quantity = quantityValue != null ? new OrmDecimal(new BigDecimal(quantityValue)) : null;
        String amountConvertedValue = ParcelableHelper.readString(in);
        // Read after quantity because writeToParcel writes quantity first; swapping either side
        // would load the quantity into amountConverted.
        amountConverted = amountConvertedValue != null ? new OrmDecimal(new BigDecimal(amountConvertedValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(partner, flags);
        dest.writeParcelable(product, flags);
        // A null decimal is sent as a null string so the reader can tell it apart from zero.
        ParcelableHelper.write(dest, quantity != null ? quantity.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountConverted != null ? amountConverted.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        OrmProduct oldValue = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal oldValue = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
    }

    public OrmDecimal getAmountConverted() {
        return amountConverted;
    }

    public void setAmountConverted(OrmDecimal amountConverted) {
        OrmDecimal oldValue = this.amountConverted;
        this.amountConverted = amountConverted;
        notifyFieldChanged(FIELD_AMOUNT_CONVERTED, oldValue, amountConverted);
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_sale);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural display name, read like getCanonicalName from a localized string resource.
        return ElderenPlatform.instance().getContext().getString(R.string.register_sale_plural);
    }
}
