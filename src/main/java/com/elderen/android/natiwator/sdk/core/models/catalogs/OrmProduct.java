/*
 * Holds one product record both as an ORMLite row and as an Android Parcelable, so the same object
 * can be loaded from the database and passed between components. Plain columns hold text, enum
 * values, flags and decimals. Foreign columns point to other catalog rows, and ORMLite loads those
 * rows together with the product. The Parcel constructor and writeToParcel are a pair that must
 * walk the fields in one shared order, after the base class's own state. Every setter keeps the
 * previous value and passes old and new to notifyFieldChanged under the matching column-name
 * constant.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Товары"
 */
@DatabaseTable(tableName = "product", daoClass = ProductDao.class)
public class OrmProduct extends OrmCatalog {
    public static final String FIELD_ARTICLE = "article";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_KIND = "kind";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_PACKAGE_SET = "package_set";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_TAXATION_TYPE = "taxation_type";
    public static final String FIELD_ACCOUNTING_OPTION = "accounting_option";
    public static final String FIELD_USE_FEATURE_OPTION = "use_feature_option";
    public static final String FIELD_USE_PACKAGE_OPTION = "use_package_option";
    public static final String FIELD_USE_SERIAL_NUMBERS = "use_serial_numbers";
    public static final String FIELD_MARKING = "marking";
    public static final String FIELD_UNKNOWN = "unknown";
    public static final String FIELD_WEIGHT_CAN_MANUALLY_SET = "weight_can_manually_set";
    public static final String FIELD_GIFT_CARD_KIND = "gift_card_kind";
    public static final String FIELD_SUPPLIER = "supplier";
    public static final String FIELD_PRIMARY_IMAGE = "primary_image";
    public static final String FIELD_USE_WEIGHT = "use_weight";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_WEIGHT_UNIT = "weight_unit";
    public static final String FIELD_USE_VOLUME = "use_volume";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_VOLUME_UNIT = "volume_unit";
    public static final String FIELD_USE_LENGTH = "use_length";
    public static final String FIELD_LENGTH = "length";
    public static final String FIELD_LENGTH_UNIT = "length_unit";
    public static final String FIELD_USE_AREA = "use_area";
    public static final String FIELD_AREA = "area";
    public static final String FIELD_AREA_UNIT = "area_unit";

    /**
     * Android looks up this public static field by the exact name CREATOR when it unparcels an
     * OrmProduct. createFromParcel hands the work to the Parcel constructor. newArray only
     * allocates an array of the requested size, filled with nulls.
     */
    public static final Parcelable.Creator<OrmProduct> CREATOR = new Parcelable.Creator<OrmProduct>() {
        @Override
        public OrmProduct createFromParcel(Parcel in) {
            return new OrmProduct(in);
        }

        @Override
        public OrmProduct[] newArray(int size) {
            return new OrmProduct[size];
        }
    };

    @DatabaseField(columnName = FIELD_ARTICLE)
    private String article;

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmProductType type;

    /**
     * Foreign column: this row stores only the referenced kind's id. foreignAutoRefresh makes
     * ORMLite query and fill the full kind whenever a product is read, so every foreign field
     * below adds a lookup per loaded product.
     */
    @DatabaseField(columnName = FIELD_KIND, foreign = true, foreignAutoRefresh = true)
    private OrmProductKind kind;

    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = FIELD_PACKAGE_SET, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnitPackageSet packageSet;

    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;

    @DatabaseField(columnName = FIELD_TAXATION_TYPE)
    private OrmTaxationType taxationType;

    @DatabaseField(columnName = FIELD_ACCOUNTING_OPTION)
    private OrmProductAccountingOption accountingOption;

    /**
     * A product built with the no-argument constructor starts with NotUsed here. The Parcel
     * constructor replaces it with whatever value it reads back.
     */
    @DatabaseField(columnName = FIELD_USE_FEATURE_OPTION)
    private OrmUseFeatureOption useFeatureOption = OrmUseFeatureOption.NotUsed;

    /**
     * Gets its NotUsed default in the same way as useFeatureOption.
     */
    @DatabaseField(columnName = FIELD_USE_PACKAGE_OPTION)
    private OrmUsePackageOption usePackageOption = OrmUsePackageOption.NotUsed;

    @DatabaseField(columnName = FIELD_USE_SERIAL_NUMBERS)
    private boolean useSerialNumbers;

    @DatabaseField(columnName = FIELD_MARKING)
    private boolean marking;

    @DatabaseField(columnName = FIELD_UNKNOWN)
    private boolean unknown;

    @DatabaseField(columnName = FIELD_WEIGHT_CAN_MANUALLY_SET)
    private boolean weightCanManuallySet;

    @DatabaseField(columnName = FIELD_GIFT_CARD_KIND, foreign = true, foreignAutoRefresh = true)
    private OrmGiftCardKind giftCardKind;

    @DatabaseField(columnName = FIELD_SUPPLIER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner supplier;

    @DatabaseField(columnName = FIELD_PRIMARY_IMAGE, foreign = true, foreignAutoRefresh = true)
    private OrmFile primaryImage;

    @DatabaseField(columnName = FIELD_USE_WEIGHT)
    private boolean useWeight;

    /**
     * Kept as an OrmDecimal. Across a Parcel it travels as a plain decimal string, and null stays
     * null.
     */
    @DatabaseField(columnName = FIELD_WEIGHT)
    private OrmDecimal weight;

    /**
     * Weight, volume, length and area each come as a use flag, a decimal amount and a unit
     * reference. These are independent columns, and nothing in this class keeps the three in step.
     */
    @DatabaseField(columnName = FIELD_WEIGHT_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit weightUnit;

    @DatabaseField(columnName = FIELD_USE_VOLUME)
    private boolean useVolume;

    @DatabaseField(columnName = FIELD_VOLUME)
    private OrmDecimal volume;

    @DatabaseField(columnName = FIELD_VOLUME_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit volumeUnit;

    @DatabaseField(columnName = FIELD_USE_LENGTH)
    private boolean useLength;

    @DatabaseField(columnName = FIELD_LENGTH)
    private OrmDecimal length;

    @DatabaseField(columnName = FIELD_LENGTH_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit lengthUnit;

    @DatabaseField(columnName = FIELD_USE_AREA)
    private boolean useArea;

    @DatabaseField(columnName = FIELD_AREA)
    private OrmDecimal area;

    @DatabaseField(columnName = FIELD_AREA_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit areaUnit;

    /**
     * ORMLite needs this constructor: it creates an empty instance and then fills the fields from
     * a row. Until then the fields keep their initial values.
     */
    public OrmProduct() {
    }

    /**
     * Rebuilds a product from a Parcel written by writeToParcel. super(in) first consumes the base
     * catalog state, then the fields are read in exactly the order they were written. Any added,
     * removed or reordered field must be mirrored in writeToParcel, or every later field reads the
     * wrong data.
     */
    public OrmProduct(Parcel in) {
        super(in);
        article = ParcelableHelper.readString(in);
        description = ParcelableHelper.readString(in);
        // Enums arrive as the string produced by getValue(). OrmEnumeration.valueOf maps that
        // string back using the enum class, so both sides must use the same string form.
        type = OrmEnumeration.valueOf(OrmProductType.class, ParcelableHelper.readString(in));
        // readParcelable is given the class loader of the expected type so the nested catalog
        // object can be rebuilt. A null written by writeParcelable comes back as null.
        kind = in.readParcelable(OrmProductKind.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        packageSet = in.readParcelable(OrmProductUnitPackageSet.class.getClassLoader());
        vatRate = OrmEnumeration.valueOf(OrmVatRate.class, ParcelableHelper.readString(in));
        taxationType = OrmEnumeration.valueOf(OrmTaxationType.class, ParcelableHelper.readString(in));
        accountingOption = OrmEnumeration.valueOf(OrmProductAccountingOption.class, ParcelableHelper.readString(in));
        useFeatureOption = OrmEnumeration.valueOf(OrmUseFeatureOption.class, ParcelableHelper.readString(in));
        usePackageOption = OrmEnumeration.valueOf(OrmUsePackageOption.class, ParcelableHelper.readString(in));
        useSerialNumbers = ParcelableHelper.readBoolean(in);
        marking = ParcelableHelper.readBoolean(in);
        unknown = ParcelableHelper.readBoolean(in);
        weightCanManuallySet = ParcelableHelper.readBoolean(in);
        giftCardKind = in.readParcelable(OrmGiftCardKind.class.getClassLoader());
        supplier = in.readParcelable(OrmPartner.class.getClassLoader());
        primaryImage = in.readParcelable(OrmFile.class.getClassLoader());
        useWeight = ParcelableHelper.readBoolean(in);
        // The decimal is read into a temporary string first. That way a null written for an absent
        // weight stays null instead of being passed to OrmDecimal.valueOf.
        String weightValue = ParcelableHelper.readString(in);
        weight = weightValue != null ? OrmDecimal.valueOf(weightValue) : null;
        weightUnit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        useVolume = ParcelableHelper.readBoolean(in);
        String volumeValue = ParcelableHelper.readString(in);
        volume = volumeValue != null ? OrmDecimal.valueOf(volumeValue) : null;
        volumeUnit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        useLength = ParcelableHelper.readBoolean(in);
        String lengthValue = ParcelableHelper.readString(in);
        length = lengthValue != null ? OrmDecimal.valueOf(lengthValue) : null;
        lengthUnit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        useArea = ParcelableHelper.readBoolean(in);
        String areaValue = ParcelableHelper.readString(in);
        area = areaValue != null ? OrmDecimal.valueOf(areaValue) : null;
        areaUnit = in.readParcelable(OrmProductUnit.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, article);
        ParcelableHelper.write(dest, description);
        // A null enum is written as a null string so its slot is still filled on the reading side.
        // Leaving the write out would shift every field after it.
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        // Each foreign object is written whole, with its own nested fields, not just its id. The
        // receiving side gets a full copy without touching the database.
        dest.writeParcelable(kind, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(packageSet, flags);
        ParcelableHelper.write(dest, vatRate != null ? vatRate.getValue() : null);
        ParcelableHelper.write(dest, taxationType != null ? taxationType.getValue() : null);
        ParcelableHelper.write(dest, accountingOption != null ? accountingOption.getValue() : null);
        ParcelableHelper.write(dest, useFeatureOption != null ? useFeatureOption.getValue() : null);
        ParcelableHelper.write(dest, usePackageOption != null ? usePackageOption.getValue() : null);
        // Uses the boolean overload of ParcelableHelper.write, which pairs with readBoolean in the
        // Parcel constructor.
        ParcelableHelper.write(dest, useSerialNumbers);
        ParcelableHelper.write(dest, marking);
        ParcelableHelper.write(dest, unknown);
        ParcelableHelper.write(dest, weightCanManuallySet);
        dest.writeParcelable(giftCardKind, flags);
        dest.writeParcelable(supplier, flags);
        dest.writeParcelable(primaryImage, flags);
        ParcelableHelper.write(dest, useWeight);
        // toPlainString avoids exponent notation. For example, a weight whose BigDecimal is 1E+3
        // is written as "1000" and read back from that text by OrmDecimal.valueOf. The unit
        // follows right after as a separate parcelable.
        ParcelableHelper.write(dest, weight != null ? weight.toBigDecimal().toPlainString() : null);
        dest.writeParcelable(weightUnit, flags);
        ParcelableHelper.write(dest, useVolume);
        ParcelableHelper.write(dest, volume != null ? volume.toBigDecimal().toPlainString() : null);
        dest.writeParcelable(volumeUnit, flags);
        ParcelableHelper.write(dest, useLength);
        ParcelableHelper.write(dest, length != null ? length.toBigDecimal().toPlainString() : null);
        dest.writeParcelable(lengthUnit, flags);
        ParcelableHelper.write(dest, useArea);
        ParcelableHelper.write(dest, area != null ? area.toBigDecimal().toPlainString() : null);
        dest.writeParcelable(areaUnit, flags);
    }

    public String getArticle() {
        return article;
    }

    /**
     * Each setter reads the current value before assigning, then passes old and new to
     * notifyFieldChanged under the column constant. The call happens even when the value does not
     * change, and the argument is not checked.
     */
    public void setArticle(String article) {
        String oldValue = this.article;
        this.article = article;
        notifyFieldChanged(FIELD_ARTICLE, oldValue, article);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldValue = this.description;
        this.description = description;
        notifyFieldChanged(FIELD_DESCRIPTION, oldValue, description);
    }

    public OrmProductType getType() {
        return type;
    }

    public void setType(OrmProductType type) {
        OrmProductType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmProductKind getKind() {
        return kind;
    }

    public void setKind(OrmProductKind kind) {
        OrmProductKind oldValue = this.kind;
        this.kind = kind;
        notifyFieldChanged(FIELD_KIND, oldValue, kind);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    /**
     * Only this product's reference changes; nothing is written to the database here, and the unit
     * object itself is not modified.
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

    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    public void setTaxationType(OrmTaxationType taxationType) {
        OrmTaxationType oldValue = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
    }

    public OrmProductAccountingOption getAccountingOption() {
        return accountingOption;
    }

    public void setAccountingOption(OrmProductAccountingOption accountingOption) {
        OrmProductAccountingOption oldValue = this.accountingOption;
        this.accountingOption = accountingOption;
        notifyFieldChanged(FIELD_ACCOUNTING_OPTION, oldValue, accountingOption);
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

    public boolean isMarking() {
        return marking;
    }

    public void setMarking(boolean marking) {
        boolean oldValue = this.marking;
        this.marking = marking;
        notifyFieldChanged(FIELD_MARKING, oldValue, marking);
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        boolean oldValue = this.unknown;
        this.unknown = unknown;
        notifyFieldChanged(FIELD_UNKNOWN, oldValue, unknown);
    }

    public boolean isWeightCanManuallySet() {
        return weightCanManuallySet;
    }

    public void setWeightCanManuallySet(boolean weightCanManuallySet) {
        boolean oldValue = this.weightCanManuallySet;
        this.weightCanManuallySet = weightCanManuallySet;
        notifyFieldChanged(FIELD_WEIGHT_CAN_MANUALLY_SET, oldValue, weightCanManuallySet);
    }

    public OrmGiftCardKind getGiftCardKind() {
        return giftCardKind;
    }

    public void setGiftCardKind(OrmGiftCardKind giftCardKind) {
        OrmGiftCardKind oldValue = this.giftCardKind;
        this.giftCardKind = giftCardKind;
        notifyFieldChanged(FIELD_GIFT_CARD_KIND, oldValue, giftCardKind);
    }

    public OrmPartner getSupplier() {
        return supplier;
    }

    public void setSupplier(OrmPartner supplier) {
        OrmPartner oldValue = this.supplier;
        this.supplier = supplier;
        notifyFieldChanged(FIELD_SUPPLIER, oldValue, supplier);
    }

    public OrmFile getPrimaryImage() {
        return primaryImage;
    }

    /**
     * Passing null clears the reference, and the foreign column then holds no id.
     */
    public void setPrimaryImage(OrmFile primaryImage) {
        OrmFile oldValue = this.primaryImage;
        this.primaryImage = primaryImage;
        notifyFieldChanged(FIELD_PRIMARY_IMAGE, oldValue, primaryImage);
    }

    public boolean isUseWeight() {
        return useWeight;
    }

    public void setUseWeight(boolean useWeight) {
        boolean oldValue = this.useWeight;
        this.useWeight = useWeight;
        notifyFieldChanged(FIELD_USE_WEIGHT, oldValue, useWeight);
    }

    public OrmDecimal getWeight() {
        return weight;
    }

    /**
     * Assigning a weight does not touch useWeight or weightUnit; each of the three is changed and
     * reported on its own.
     */
    public void setWeight(OrmDecimal weight) {
        OrmDecimal oldValue = this.weight;
        this.weight = weight;
        notifyFieldChanged(FIELD_WEIGHT, oldValue, weight);
    }

    public OrmProductUnit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(OrmProductUnit weightUnit) {
        OrmProductUnit oldValue = this.weightUnit;
        this.weightUnit = weightUnit;
        notifyFieldChanged(FIELD_WEIGHT_UNIT, oldValue, weightUnit);
    }

    public boolean isUseVolume() {
        return useVolume;
    }

    public void setUseVolume(boolean useVolume) {
        boolean oldValue = this.useVolume;
        this.useVolume = useVolume;
        notifyFieldChanged(FIELD_USE_VOLUME, oldValue, useVolume);
    }

    public OrmDecimal getVolume() {
        return volume;
    }

    /**
     * Like weight, volume is set independently of useVolume and volumeUnit.
     */
    public void setVolume(OrmDecimal volume) {
        OrmDecimal oldValue = this.volume;
        this.volume = volume;
        notifyFieldChanged(FIELD_VOLUME, oldValue, volume);
    }

    public OrmProductUnit getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(OrmProductUnit volumeUnit) {
        OrmProductUnit oldValue = this.volumeUnit;
        this.volumeUnit = volumeUnit;
        notifyFieldChanged(FIELD_VOLUME_UNIT, oldValue, volumeUnit);
    }

    public boolean isUseLength() {
        return useLength;
    }

    public void setUseLength(boolean useLength) {
        boolean oldValue = this.useLength;
        this.useLength = useLength;
        notifyFieldChanged(FIELD_USE_LENGTH, oldValue, useLength);
    }

    public OrmDecimal getLength() {
        return length;
    }

    /**
     * Length is set independently of useLength and lengthUnit.
     */
    public void setLength(OrmDecimal length) {
        OrmDecimal oldValue = this.length;
        this.length = length;
        notifyFieldChanged(FIELD_LENGTH, oldValue, length);
    }

    public OrmProductUnit getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(OrmProductUnit lengthUnit) {
        OrmProductUnit oldValue = this.lengthUnit;
        this.lengthUnit = lengthUnit;
        notifyFieldChanged(FIELD_LENGTH_UNIT, oldValue, lengthUnit);
    }

    public boolean isUseArea() {
        return useArea;
    }

    public void setUseArea(boolean useArea) {
        boolean oldValue = this.useArea;
        this.useArea = useArea;
        notifyFieldChanged(FIELD_USE_AREA, oldValue, useArea);
    }

    public OrmDecimal getArea() {
        return area;
    }

    /**
     * Area is set independently of useArea and areaUnit.
     */
    public void setArea(OrmDecimal area) {
        OrmDecimal oldValue = this.area;
        this.area = area;
        notifyFieldChanged(FIELD_AREA, oldValue, area);
    }

    public OrmProductUnit getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(OrmProductUnit areaUnit) {
        OrmProductUnit oldValue = this.areaUnit;
        this.areaUnit = areaUnit;
        notifyFieldChanged(FIELD_AREA_UNIT, oldValue, areaUnit);
    }

    /**
     * The name is resolved from the platform context's string resources on every call. It
     * therefore follows the current locale's resources instead of a stored value.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product);
    }

    /**
     * The plural form, looked up the same way from a separate string resource.
     */
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_plural);
    }
}
