/*
 * Maps one row of the serial_number_in_stock table: at a period, a serial number of a product at a
 * warehouse, with an in-stock quantity. ORMLite stores the three references by id and reloads each
 * referenced row in full when this row is read. The object also crosses Android Parcels:
 * writeToParcel writes the base OrmModel state, then period, product, serial number, warehouse and
 * the quantity as plain text, and the Parcel constructor reads them back in that order. Setters
 * keep the previous value, assign the new one and pass both to the inherited notifyFieldChanged
 * under the column name.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SerialNumberInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Серийные номера на складах"
 */
@DatabaseTable(tableName = "serial_number_in_stock", daoClass = SerialNumberInStockDao.class)
public class OrmSerialNumberInStock extends OrmModel {
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_IN_STOCK = "in_stock";

    /**
     * Used by Android to rebuild instances from a Parcel and to size arrays of them; the field
     * must keep the name CREATOR.
     */
    public static final Parcelable.Creator<OrmSerialNumberInStock> CREATOR = new Parcelable.Creator<OrmSerialNumberInStock>() {
        @Override
        public OrmSerialNumberInStock createFromParcel(Parcel in) {
            return new OrmSerialNumberInStock(in);
        }

        @Override
        public OrmSerialNumberInStock[] newArray(int size) {
            return new OrmSerialNumberInStock[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    /**
     * The column holds the serial number row's id; with foreignAutoRefresh the whole
     * OrmSerialNumber is queried when this row loads.
     */
    @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber serialNumber;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouse;
    /**
     * ZERO for a new row; it can still become null through setInStock or a Parcel that carried
     * null.
     */
    @DatabaseField(columnName = FIELD_IN_STOCK)                       private OrmDecimal inStock = OrmDecimal.ZERO;

    public OrmSerialNumberInStock() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmSerialNumberInStock(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        serialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
        // Each readParcelable returns null where writeParcelable was given null, so missing
        // references survive the round trip.
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        String inStockValue = ParcelableHelper.readString(in);
        // A written value such as "2" comes back as the decimal 2; a null string leaves inStock
        // null instead of ZERO.
        inStock = inStockValue != null ? new OrmDecimal(new BigDecimal(inStockValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(serialNumber, flags);
        dest.writeParcelable(warehouse, flags);
        // The plain string form has no exponent, so the text read back always parses with new
        // BigDecimal.
        ParcelableHelper.write(dest, inStock != null ? inStock.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        OrmProduct oldValue = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
    }

    public OrmSerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(OrmSerialNumber serialNumber) {
        OrmSerialNumber oldValue = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        // The old value is captured first, since assignment would overwrite it before the
        // notification.
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmDecimal getInStock() {
        return inStock;
    }

    public void setInStock(OrmDecimal inStock) {
        OrmDecimal oldValue = this.inStock;
        this.inStock = inStock;
        notifyFieldChanged(FIELD_IN_STOCK, oldValue, inStock);
    }

    @Override
    public String getCanonicalName() {
        // The name text is a localized string resource fetched via the platform's context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_serial_number_in_stock);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_serial_number_in_stock_plural);
    }
}
