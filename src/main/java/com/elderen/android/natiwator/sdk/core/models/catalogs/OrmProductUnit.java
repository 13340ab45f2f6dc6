/*
 * Represents one unit of measure or package in the product_unit table. A unit can point to a base
 * unit through a self-referencing foreign key and carries three separate decimal quantities. Its
 * owner is stored as a class simple name plus a UUID instead of as a foreign key, so any model
 * type can own it. setOwner and getOwner convert between that pair and a model object. The Parcel
 * constructor and writeToParcel carry every field in one shared order.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitPackageType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Справочник "Единицы измерения и упаковки" (владелец упаковки - товар, вид товара или набор упаковок; у базовых единиц владельца нет)
 */
@DatabaseTable(tableName = "product_unit", daoClass = ProductUnitDao.class)
public class OrmProductUnit extends OrmCatalog {
    /**
     * These are used both as column names and as change keys in the setters below. The owner type
     * and id columns share their names with OrmProductFeature.
     */
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PACKAGE_TYPE = "package_type";
    public static final String FIELD_BASE_UNIT = "base_unit";
    public static final String FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE = "quantity_of_owner_unit_included_in_package";
    public static final String FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE = "quantity_of_parent_package_included_in_package";
    public static final String FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT = "quantity_of_package_included_in_owner_unit";

    /**
     * Also serves the nested baseUnit: readParcelable finds this field when it rebuilds a unit
     * inside another unit.
     */
    public static final Parcelable.Creator<OrmProductUnit> CREATOR = new Parcelable.Creator<OrmProductUnit>() {
        @Override
        public OrmProductUnit createFromParcel(Parcel in) {
            return new OrmProductUnit(in);
        }

        @Override
        public OrmProductUnit[] newArray(int size) {
            return new OrmProductUnit[size];
        }
    };

    /**
     * The owner's simple class name as written by setOwner. With no owner, both this field and
     * ownerId stay null.
     */
    @DatabaseField(columnName = FIELD_OWNER_TYPE)
    private String ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID)
    private UUID ownerId;

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmProductUnitType type;

    @DatabaseField(columnName = FIELD_PACKAGE_TYPE)
    private OrmProductUnitPackageType packageType;

    /**
     * Refers to another row of the same table. With foreignAutoRefresh, ORMLite loads the
     * referenced unit whenever this one is read.
     */
    @DatabaseField(columnName = FIELD_BASE_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit baseUnit;

    /**
     * The three quantities are independent OrmDecimal columns, and any of them may be null. This
     * class neither derives one from another nor checks them against each other.
     */
    @DatabaseField(columnName = FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE)
    private OrmDecimal quantityOfOwnerUnitIncludedInPackage;

    @DatabaseField(columnName = FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE)
    private OrmDecimal quantityOfParentPackageIncludedInPackage;

    @DatabaseField(columnName = FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT)
    private OrmDecimal quantityOfPackageIncludedInOwnerUnit;

    public OrmProductUnit() {
    }

    /**
     * Reads in writeToParcel's order: owner type, the owner id string, two enum strings, the
     * nested base unit, then the three decimal strings.
     */
    public OrmProductUnit(Parcel in) {
        super(in);
        ownerType = ParcelableHelper.readString(in);
        String ownerIdValue = ParcelableHelper.readString(in);
        ownerId = ownerIdValue != null ? UUID.fromString(ownerIdValue) : null;
        type = OrmEnumeration.valueOf(OrmProductUnitType.class, ParcelableHelper.readString(in));
        packageType = OrmEnumeration.valueOf(OrmProductUnitPackageType.class, ParcelableHelper.readString(in));
        // Uses this class's own loader and CREATOR. A base unit that has its own base unit is
        // therefore rebuilt recursively from the same Parcel.
        baseUnit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        // Each quantity is read as a string first, so a null written for an absent value stays
        // null. For example, "12" becomes OrmDecimal.valueOf("12").
        String quantityOfOwnerUnitIncludedInPackageValue = ParcelableHelper.readString(in);
        quantityOfOwnerUnitIncludedInPackage = quantityOfOwnerUnitIncludedInPackageValue != null ? OrmDecimal.valueOf(quantityOfOwnerUnitIncludedInPackageValue) : null;
        String quantityOfParentPackageIncludedInPackageValue = ParcelableHelper.readString(in);
        quantityOfParentPackageIncludedInPackage = quantityOfParentPackageIncludedInPackageValue != null ? OrmDecimal.valueOf(quantityOfParentPackageIncludedInPackageValue) : null;
        String quantityOfPackageIncludedInOwnerUnitValue = ParcelableHelper.readString(in);
        quantityOfPackageIncludedInOwnerUnit = quantityOfPackageIncludedInOwnerUnitValue != null ? OrmDecimal.valueOf(quantityOfPackageIncludedInOwnerUnitValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        ParcelableHelper.write(dest, packageType != null ? packageType.getValue() : null);
        // Writes the base unit with all of its fields nested, so a chain of base units is written
        // link by link inside this one.
        dest.writeParcelable(baseUnit, flags);
        // Plain strings keep exponent notation out of the reading side. For example, a quantity
        // whose BigDecimal is 2.4E+1 is written as "24".
        ParcelableHelper.write(dest, quantityOfOwnerUnitIncludedInPackage != null ? quantityOfOwnerUnitIncludedInPackage.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, quantityOfParentPackageIncludedInPackage != null ? quantityOfParentPackageIncludedInPackage.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, quantityOfPackageIncludedInOwnerUnit != null ? quantityOfPackageIncludedInOwnerUnit.toBigDecimal().toPlainString() : null);
    }

    /** The owner (its class and id are stored), read from the open account's database; null when there is none. */
    public <C extends OrmCatalog> C getOwner() throws SQLException {
        return ProjectHelper.instance().findModel(ownerType, ownerId);
    }

    /**
     * Stores the owner's getSimpleName and getId. For example, setOwner(kind) with an
     * OrmProductKind stores "OrmProductKind" and that kind's id. Both fields change before either
     * notification, so the listener for the type change already sees the new id. Passing null
     * clears both.
     */
    public void setOwner(OrmModel owner) {
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, ownerId);
    }

    public OrmProductUnitType getType() {
        return type;
    }

    /**
     * Type and package type are separate enum columns; setting one does not change the other.
     */
    public void setType(OrmProductUnitType type) {
        OrmProductUnitType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmProductUnitPackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(OrmProductUnitPackageType packageType) {
        OrmProductUnitPackageType oldValue = this.packageType;
        this.packageType = packageType;
        notifyFieldChanged(FIELD_PACKAGE_TYPE, oldValue, packageType);
    }

    public OrmProductUnit getBaseUnit() {
        return baseUnit;
    }

    /**
     * Only the reference changes here; the base unit row itself is not written.
     */
    public void setBaseUnit(OrmProductUnit baseUnit) {
        OrmProductUnit oldValue = this.baseUnit;
        this.baseUnit = baseUnit;
        notifyFieldChanged(FIELD_BASE_UNIT, oldValue, baseUnit);
    }

    public OrmDecimal getQuantityOfOwnerUnitIncludedInPackage() {
        return quantityOfOwnerUnitIncludedInPackage;
    }

    public void setQuantityOfOwnerUnitIncludedInPackage(OrmDecimal quantityOfOwnerUnitIncludedInPackage) {
        OrmDecimal oldValue = this.quantityOfOwnerUnitIncludedInPackage;
        this.quantityOfOwnerUnitIncludedInPackage = quantityOfOwnerUnitIncludedInPackage;
        notifyFieldChanged(FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE, oldValue, quantityOfOwnerUnitIncludedInPackage);
    }

    public OrmDecimal getQuantityOfParentPackageIncludedInPackage() {
        return quantityOfParentPackageIncludedInPackage;
    }

    public void setQuantityOfParentPackageIncludedInPackage(OrmDecimal quantityOfParentPackageIncludedInPackage) {
        OrmDecimal oldValue = this.quantityOfParentPackageIncludedInPackage;
        this.quantityOfParentPackageIncludedInPackage = quantityOfParentPackageIncludedInPackage;
        notifyFieldChanged(FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE, oldValue, quantityOfParentPackageIncludedInPackage);
    }

    public OrmDecimal getQuantityOfPackageIncludedInOwnerUnit() {
        return quantityOfPackageIncludedInOwnerUnit;
    }

    /**
     * The value is stored as given, with no scale or sign check, before the change is reported.
     */
    public void setQuantityOfPackageIncludedInOwnerUnit(OrmDecimal quantityOfPackageIncludedInOwnerUnit) {
        OrmDecimal oldValue = this.quantityOfPackageIncludedInOwnerUnit;
        this.quantityOfPackageIncludedInOwnerUnit = quantityOfPackageIncludedInOwnerUnit;
        notifyFieldChanged(FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT, oldValue, quantityOfPackageIncludedInOwnerUnit);
    }

    /**
     * The display name is read from the platform context's string resources on each call.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_plural);
    }
}
