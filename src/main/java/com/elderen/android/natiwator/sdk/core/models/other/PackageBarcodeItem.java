/*
 * Stores one package marking code for a document line: the line's key, the product, feature, unit
 * and series, the barcode string, its GTIN and serial kept separately, and a checked flag. The
 * four catalog references are ORMLite foreign fields and are written into a parcel as Parcelables.
 * Two static helpers work on lists of these items. One finds the item that matches a MarkingCode;
 * the other tells whether an OrmCustomerOrder product line has at least as many bound codes as its
 * quantity.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Collection;
import java.util.UUID;

/**
 * Код маркировки упаковки, привязанный к строке документа (binding_key - идентификатор строки)
 */
@ModelConfig(virtual = true)
@DatabaseTable(tableName = "package_barcode_item", daoClass = PackageBarcodeItemDao.class)
public class PackageBarcodeItem extends OrmModel {
    /**
     * These column names are used both in the annotations and as the field keys passed to
     * notifyFieldChanged.
     */
    public static final String FIELD_BINDING_KEY = "binding_key";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_GTIN = "gtin";
    public static final String FIELD_SERIAL = "serial";
    public static final String FIELD_CHECKED = "checked";

    public static final Parcelable.Creator<PackageBarcodeItem> CREATOR = new Parcelable.Creator<PackageBarcodeItem>() {
        @Override
        public PackageBarcodeItem createFromParcel(Parcel in) {
            return new PackageBarcodeItem(in);
        }

        @Override
        public PackageBarcodeItem[] newArray(int size) {
            return new PackageBarcodeItem[size];
        }
    };

    @DatabaseField(columnName = FIELD_BINDING_KEY)
    private UUID bindingKey;

    /**
     * foreignAutoRefresh makes ORMLite load the referenced product, not just its id, when this row
     * is read; the same holds for feature, unit and series.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = FIELD_BARCODE)
    private String barcode;

    @DatabaseField(columnName = FIELD_GTIN)
    private String gtin;

    @DatabaseField(columnName = FIELD_SERIAL)
    private String serial;

    /**
     * This is a primitive, so a new item starts unchecked and the value is never null.
     */
    @DatabaseField(columnName = FIELD_CHECKED)
    private boolean checked;

    public PackageBarcodeItem() {
    }

    /**
     * Field order here must match writeToParcel exactly, with the base fields first;
     * readParcelable returns null where writeParcelable was given null.
     */
    public PackageBarcodeItem(Parcel in) {
        super(in);
        String bindingKeyValue = ParcelableHelper.readString(in);
        bindingKey = bindingKeyValue != null ? UUID.fromString(bindingKeyValue) : null;
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        series = in.readParcelable(OrmProductSeries.class.getClassLoader());
        barcode = ParcelableHelper.readString(in);
        gtin = ParcelableHelper.readString(in);
        serial = ParcelableHelper.readString(in);
        checked = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The UUID is sent as text, with null included, and is parsed back in the Parcel
        // constructor.
        ParcelableHelper.write(dest, bindingKey != null ? bindingKey.toString() : null);
        // Catalog references go through their own Parcelable implementations, in the same order in
        // which they are read.
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(series, flags);
        ParcelableHelper.write(dest, barcode);
        ParcelableHelper.write(dest, gtin);
        ParcelableHelper.write(dest, serial);
        ParcelableHelper.write(dest, checked);
    }

    public UUID getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(UUID bindingKey) {
        // Each setter keeps the old value so that notifyFieldChanged receives both sides of the
        // change.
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        boolean oldValue = this.checked;
        this.checked = checked;
        notifyFieldChanged(FIELD_CHECKED, oldValue, checked);
    }

    /** The code of the list with the marking code's GTIN and serial number; null when there is none. */
    public static PackageBarcodeItem findPackageBarcodeItem(Collection<PackageBarcodeItem> list, MarkingCode markingCode) {
        // A linear scan that returns the first match, so when the list holds duplicate codes the
        // earliest one wins. Items without a GTIN or serial never match. The comparison is exact
        // String equality, so a code that differs only in letter case or spacing is not found. A
        // null list throws NullPointerException.
        for (PackageBarcodeItem item : list)
            if (item.getGtin() != null && item.getGtin().equals(markingCode.getGtin())
                    && item.getSerial() != null && item.getSerial().equals(markingCode.getSerial()))
                return item;
        return null;
    }

    /** Whether the product line has a code bound to it for each unit of its quantity. */
    public static boolean isAllPackageBarcodeItemListed(Collection<PackageBarcodeItem> list, OrmCustomerOrder.OrmProductItem productItem) {
        // Counts every item bound to the line, duplicates included. For example, a quantity of 3
        // with two bound codes compares 2 with 3 and gives false, and a third code makes it true.
        // A zero quantity is satisfied with no codes at all, and a fractional quantity such as 2.5
        // needs 3 codes.
        int count = 0;
        for (PackageBarcodeItem item : list)
            if (item.getBindingKey() != null && item.getBindingKey().equals(productItem.getId()))
                count++;
        // The count becomes an OrmDecimal so it can be compared with the decimal quantity; a count
        // equal to or greater than the quantity counts as complete.
        return OrmDecimal.valueOf(count).compareTo(productItem.getQuantity()) >= 0;
    }
}
