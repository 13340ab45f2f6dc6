/*
 * Represents one product row read from the product table, extended with stock, reserve and price
 * columns on top of the inherited product fields. These three values are written to an Android
 * Parcel after the inherited product state and read back in the same order. Each setter passes the
 * old and new value to notifyFieldChanged under the matching column constant.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Товар в списке подбора с остатком, резервом и ценой (строка запроса к таблице товаров)
 */
@ModelConfig(virtual = true)
@DatabaseTable(tableName = "product", daoClass = ProductSelectionItemDao.class)
public class ProductSelectionItem extends OrmProduct {
    /**
     * These are the column names used by the field mappings below and passed to
     * notifyFieldChanged, so renaming one changes both the mapped column and the reported field
     * name.
     */
    public static final String FIELD_IN_STOCK = "in_stock";
    public static final String FIELD_IN_RESERVE = "in_reserve";
    public static final String FIELD_PRICE = "price";

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, and newArray
     * only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<ProductSelectionItem> CREATOR = new Parcelable.Creator<ProductSelectionItem>() {
        @Override
        public ProductSelectionItem createFromParcel(Parcel in) {
            return new ProductSelectionItem(in);
        }

        @Override
        public ProductSelectionItem[] newArray(int size) {
            return new ProductSelectionItem[size];
        }
    };

    /**
     * Starts at zero for a new object, but the Parcel constructor assigns null when the stored
     * string reads back as null, so callers of the getters must allow null.
     */
    @DatabaseField(columnName = FIELD_IN_STOCK)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_IN_RESERVE)
    private OrmDecimal inReserve = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_PRICE)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    public ProductSelectionItem() {
    }

    /**
     * Reads the superclass state first, then stock, reserve and price as strings in exactly the
     * order writeToParcel writes them; changing either side alone shifts every later read.
     */
    public ProductSelectionItem(Parcel in) {
        super(in);
        String inStockValue = ParcelableHelper.readString(in);
        inStock = inStockValue != null ? OrmDecimal.valueOf(inStockValue) : null;
        String inReserveValue = ParcelableHelper.readString(in);
        inReserve = inReserveValue != null ? OrmDecimal.valueOf(inReserveValue) : null;
        String priceValue = ParcelableHelper.readString(in);
        price = priceValue != null ? OrmCurrencyNumber.valueOf(priceValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // toPlainString writes digits without exponent notation, so a stock of 1E+3 is written as
        // "1000", and that string is what the Parcel constructor hands to OrmDecimal.valueOf.
        ParcelableHelper.write(dest, inStock != null ? inStock.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, inReserve != null ? inReserve.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, price != null ? price.toBigDecimal().toPlainString() : null);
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

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldValue = this.price;
        this.price = price;
        notifyFieldChanged(FIELD_PRICE, oldValue, price);
    }
}
