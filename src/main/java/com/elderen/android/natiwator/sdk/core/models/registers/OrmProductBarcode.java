/*
 * Holds one row of the product_barcode table, mapped by ORMLite. Each row ties a barcode string
 * and a gtin string, at a period, to a product with an optional feature and a unit. Setters store
 * the new value and pass the old and new values, with the column-name constant, to
 * notifyFieldChanged. The Parcel constructor and writeToParcel must keep the same field order
 * after the superclass state. toString shows only the barcode.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * Регистр "Штрихкоды товаров"
 */
@DatabaseTable(tableName = "product_barcode", daoClass = ProductBarcodeDao.class)
public class OrmProductBarcode extends OrmModel {
    /**
     * Column names; the setters also use them as the change keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_GTIN = "gtin";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";

    public static final Parcelable.Creator<OrmProductBarcode> CREATOR = new Parcelable.Creator<OrmProductBarcode>() {
        @Override
        public OrmProductBarcode createFromParcel(Parcel in) {
            return new OrmProductBarcode(in);
        }

        @Override
        public OrmProductBarcode[] newArray(int size) {
            return new OrmProductBarcode[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * The barcode and gtin are plain strings, stored as given; no format or length is checked
     * here.
     */
    @DatabaseField(columnName = FIELD_BARCODE)                        private String barcode;
    @DatabaseField(columnName = FIELD_GTIN)                           private String gtin;
    /**
     * With foreignAutoRefresh, ORMLite loads the product, feature and unit rows when a barcode row
     * is read.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;

    public OrmProductBarcode() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmProductBarcode(Parcel in) {
        // Superclass state is read first, then each field in exactly the order writeToParcel
        // writes it. One read out of place shifts every later field.
        super(in);
        period = ParcelableHelper.readDateTime(in);
        barcode = ParcelableHelper.readString(in);
        gtin = ParcelableHelper.readString(in);
        // The class loader of each expected type lets Android find the nested model's Parcelable
        // creator.
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state is written first because the Parcel constructor calls super(in) before
        // its own reads.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        ParcelableHelper.write(dest, barcode);
        ParcelableHelper.write(dest, gtin);
        // The nested models are written whole, not as ids, so the receiver gets full objects
        // without a database lookup.
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(unit, flags);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        // The old value is captured before the assignment so both values reach notifyFieldChanged;
        // all setters here do the same.
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public String getBarcode() {
        return barcode;
    }

    /** The barcode (its editor's title). */
    @Override
    public String toString() {
        // Returns the raw field, so an instance with no barcode set gives null rather than a
        // placeholder text.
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

    @Override
    public String getCanonicalName() {
        // The display name is read from a string resource through the platform's application
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_barcode);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_barcode_plural);
    }
}
