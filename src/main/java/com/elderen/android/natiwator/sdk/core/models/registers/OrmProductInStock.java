/*
 * Holds one row of the product_in_stock table, mapped by ORMLite. Each row records, at a period,
 * the quantity in stock and the quantity in reserve for a product, an optional feature and a
 * warehouse. Quantities use OrmDecimal rather than the currency type used by the money registers.
 * Setters store the new value and pass the old and new values, with the column-name constant, to
 * notifyFieldChanged. The Parcel constructor and writeToParcel must read and write the same fields
 * in the same order, after the superclass state.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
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
 * Регистр "Остатки товаров"
 */
@DatabaseTable(tableName = "product_in_stock", daoClass = ProductInStockDao.class)
public class OrmProductInStock extends OrmModel {
    /**
     * Column names; the setters also use them as the change keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_IN_STOCK = "in_stock";
    public static final String FIELD_IN_RESERVE = "in_reserve";

    public static final Parcelable.Creator<OrmProductInStock> CREATOR = new Parcelable.Creator<OrmProductInStock>() {
        @Override
        public OrmProductInStock createFromParcel(Parcel in) {
            return new OrmProductInStock(in);
        }

        @Override
        public OrmProductInStock[] newArray(int size) {
            return new OrmProductInStock[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * With foreignAutoRefresh, ORMLite loads the product, feature and warehouse rows when a stock
     * row is read.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouse;
    /**
     * Both quantities start at ZERO for new instances. A parcel that carried null restores null,
     * so they may be null after unparcelling.
     */
    @DatabaseField(columnName = FIELD_IN_STOCK)                       private OrmDecimal inStock = OrmDecimal.ZERO;
    /**
     * The reserve is kept apart from inStock and set on its own; no code here derives one from the
     * other or checks that it stays within it.
     */
    @DatabaseField(columnName = FIELD_IN_RESERVE)                     private OrmDecimal inReserve = OrmDecimal.ZERO;

    public OrmProductInStock() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmProductInStock(Parcel in) {
        // Superclass state is read first, matching writeToParcel.
        super(in);
        period = ParcelableHelper.readDateTime(in);
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        // The class loader of each expected type lets Android find the nested model's Parcelable
        // creator.
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        String inStockValue = ParcelableHelper.readString(in);
        // The quantity travels as a decimal string. For example, "3.500" is rebuilt as a
        // BigDecimal with scale 3, so fractional quantities keep their scale.
        inStock = inStockValue != null ? new OrmDecimal(new BigDecimal(inStockValue)) : null;
        String inReserveValue = ParcelableHelper.readString(in);
        // inReserve is read right after inStock, following the write order. Swapping either side
        // would exchange the two quantities.
        inReserve = inReserveValue != null ? new OrmDecimal(new BigDecimal(inReserveValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(warehouse, flags);
        // toPlainString avoids exponent notation, so 1E+2 is written as "100". A null quantity is
        // written as a null string and read back as null.
        ParcelableHelper.write(dest, inStock != null ? inStock.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, inReserve != null ? inReserve.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        // The old value is captured before the assignment so both values reach notifyFieldChanged;
        // every setter here follows this pattern.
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

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        OrmProductFeature oldValue = this.feature;
        this.feature = feature;
        notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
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

    public OrmDecimal getInReserve() {
        return inReserve;
    }

    public void setInReserve(OrmDecimal inReserve) {
        OrmDecimal oldValue = this.inReserve;
        this.inReserve = inReserve;
        notifyFieldChanged(FIELD_IN_RESERVE, oldValue, inReserve);
    }

    @Override
    public String getCanonicalName() {
        // The display name is read from a string resource through the platform's application
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
    }
}
