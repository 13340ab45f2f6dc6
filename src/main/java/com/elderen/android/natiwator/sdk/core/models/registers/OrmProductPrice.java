/*
 * Maps one row of the product_price table, a price for a product, feature, unit and price type at
 * a period, to an object ORMLite reads and writes and Android passes in a Parcel. The four
 * references are foreign rows. Setters keep the old value, assign, then pass both to the inherited
 * notifyFieldChanged under the column name. writeToParcel and the Parcel constructor list fields
 * in the same order after the OrmModel state, or one field's bytes would be read as another.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Цены товаров"
 */
@DatabaseTable(tableName = "product_price", daoClass = ProductPriceDao.class)
public class OrmProductPrice extends OrmModel {
    /**
     * These names are both the table's column names and the keys passed to notifyFieldChanged, so
     * renaming one changes the stored schema as well.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_PRICE = "price";

    /**
     * Android looks this field up by the name CREATOR when rebuilding the class from a Parcel; it
     * only calls the Parcel constructor.
     */
    public static final Parcelable.Creator<OrmProductPrice> CREATOR = new Parcelable.Creator<OrmProductPrice>() {
        @Override
        public OrmProductPrice createFromParcel(Parcel in) {
            return new OrmProductPrice(in);
        }

        @Override
        public OrmProductPrice[] newArray(int size) {
            return new OrmProductPrice[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * With foreignAutoRefresh, ORMLite stores only the product's id in this column and, on
     * reading, fetches the whole product row with a further query.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true) private OrmPriceType priceType;
    /**
     * Starts at ZERO for a new row, but can become null through setPrice or after a Parcel round
     * trip that carried null.
     */
    @DatabaseField(columnName = FIELD_PRICE)                          private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    public OrmProductPrice() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmProductPrice(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        // The class loader lets the Parcel locate the product class and its CREATOR; a null
        // written by writeParcelable reads back as null.
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        String priceValue = ParcelableHelper.readString(in);
        // A null string restores null rather than ZERO; "12.50" parses back as 12.50, keeping both
        // decimals.
        price = priceValue != null ? new OrmCurrencyNumber(new BigDecimal(priceValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(priceType, flags);
        // toPlainString writes the number without an exponent, so a value like 1E+3 goes as
        // "1000", which new BigDecimal on the read side parses back.
        ParcelableHelper.write(dest, price != null ? price.toBigDecimal().toPlainString() : null);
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

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldValue = this.price;
        this.price = price;
        notifyFieldChanged(FIELD_PRICE, oldValue, price);
    }

    @Override
    public String getCanonicalName() {
        // The name comes from a string resource read through the platform's context, so it follows
        // the device's language.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_price);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_price_plural);
    }
}
