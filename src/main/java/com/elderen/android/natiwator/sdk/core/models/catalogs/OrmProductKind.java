/*
 * Describes a product kind catalog entry with a unit, a package set, a VAT rate, feature and
 * package options and a serial-number flag, under the same column names OrmProduct uses. Unit and
 * package set are foreign references that ORMLite loads together with the kind; the rest are enum
 * or boolean columns. Fields travel through a Parcel in one fixed order shared by the Parcel
 * constructor and writeToParcel. Setters report old and new values to notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Виды товаров"
 */
@DatabaseTable(tableName = "product_kind", daoClass = ProductKindDao.class)
public class OrmProductKind extends OrmCatalog {
    /**
     * These hold the same strings as the matching OrmProduct constants but are declared
     * separately, and here they name columns of the product_kind table.
     */
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_PACKAGE_SET = "package_set";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_USE_FEATURE_OPTION = "use_feature_option";
    public static final String FIELD_USE_PACKAGE_OPTION = "use_package_option";
    public static final String FIELD_USE_SERIAL_NUMBERS = "use_serial_numbers";

    public static final Parcelable.Creator<OrmProductKind> CREATOR = new Parcelable.Creator<OrmProductKind>() {
        @Override
        public OrmProductKind createFromParcel(Parcel in) {
            return new OrmProductKind(in);
        }

        @Override
        public OrmProductKind[] newArray(int size) {
            return new OrmProductKind[size];
        }
    };

    /**
     * Foreign with auto refresh: the row stores the unit's id, and ORMLite reads the full unit
     * whenever the kind is loaded. The kind itself is loaded whenever a product that refers to it
     * is loaded.
     */
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = FIELD_PACKAGE_SET, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnitPackageSet packageSet;

    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;

    /**
     * Unlike OrmProduct, this field has no NotUsed default. A kind built with the no-argument
     * constructor holds null here until it is set, and writeToParcel then writes a null string.
     */
    @DatabaseField(columnName = FIELD_USE_FEATURE_OPTION)
    private OrmUseFeatureOption useFeatureOption;

    @DatabaseField(columnName = FIELD_USE_PACKAGE_OPTION)
    private OrmUsePackageOption usePackageOption;

    @DatabaseField(columnName = FIELD_USE_SERIAL_NUMBERS)
    private boolean useSerialNumbers;

    public OrmProductKind() {
    }

    /**
     * Reads in the order writeToParcel writes: the base state, the two parcelables, three enum
     * strings, then the boolean.
     */
    public OrmProductKind(Parcel in) {
        super(in);
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        packageSet = in.readParcelable(OrmProductUnitPackageSet.class.getClassLoader());
        vatRate = OrmEnumeration.valueOf(OrmVatRate.class, ParcelableHelper.readString(in));
        useFeatureOption = OrmEnumeration.valueOf(OrmUseFeatureOption.class, ParcelableHelper.readString(in));
        usePackageOption = OrmEnumeration.valueOf(OrmUsePackageOption.class, ParcelableHelper.readString(in));
        useSerialNumbers = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Nested objects are written whole, including the unit's own base unit and owner fields.
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(packageSet, flags);
        // Enum values are written as getValue() strings and null as a null string, so the number
        // of slots stays fixed.
        ParcelableHelper.write(dest, vatRate != null ? vatRate.getValue() : null);
        ParcelableHelper.write(dest, useFeatureOption != null ? useFeatureOption.getValue() : null);
        ParcelableHelper.write(dest, usePackageOption != null ? usePackageOption.getValue() : null);
        ParcelableHelper.write(dest, useSerialNumbers);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    /**
     * Reassigns the reference and reports the change; the unit row itself is not saved here.
     */
    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    public OrmProductUnitPackageSet getPackageSet() {
        return packageSet;
    }

    public void setPackageSet(OrmProductUnitPackageSet packageSet) {
        OrmProductUnitPackageSet oldValue = this.packageSet;
        this.packageSet = packageSet;
        notifyFieldChanged(FIELD_PACKAGE_SET, oldValue, packageSet);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
    }

    public OrmUseFeatureOption getUseFeatureOption() {
        return useFeatureOption;
    }

    public void setUseFeatureOption(OrmUseFeatureOption useFeatureOption) {
        OrmUseFeatureOption oldValue = this.useFeatureOption;
        this.useFeatureOption = useFeatureOption;
        notifyFieldChanged(FIELD_USE_FEATURE_OPTION, oldValue, useFeatureOption);
    }

    public OrmUsePackageOption getUsePackageOption() {
        return usePackageOption;
    }

    /**
     * Setting null is allowed and is reported like any other value.
     */
    public void setUsePackageOption(OrmUsePackageOption usePackageOption) {
        OrmUsePackageOption oldValue = this.usePackageOption;
        this.usePackageOption = usePackageOption;
        notifyFieldChanged(FIELD_USE_PACKAGE_OPTION, oldValue, usePackageOption);
    }

    public boolean isUseSerialNumbers() {
        return useSerialNumbers;
    }

    public void setUseSerialNumbers(boolean useSerialNumbers) {
        boolean oldValue = this.useSerialNumbers;
        this.useSerialNumbers = useSerialNumbers;
        notifyFieldChanged(FIELD_USE_SERIAL_NUMBERS, oldValue, useSerialNumbers);
    }

    /**
     * The display name is read from the platform context's string resources on each call.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_kind);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_kind_plural);
    }
}
