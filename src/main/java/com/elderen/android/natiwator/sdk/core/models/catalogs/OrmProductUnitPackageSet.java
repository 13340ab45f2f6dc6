/*
 * Stores one package set that belongs to a single product unit. The set is a catalog row in the
 * product_unit_package_set table, and the unit is held as a foreign reference. The same object can
 * also be sent through an Android Parcel: the superclass state goes first and the unit follows as
 * a nested Parcelable, and writeToParcel and the Parcel constructor must keep that order. Its
 * display names come from string resources through the platform context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Наборы упаковок"
 */
@DatabaseTable(tableName = "product_unit_package_set", daoClass = ProductUnitPackageSetDao.class)
public class OrmProductUnitPackageSet extends OrmCatalog {
    /**
     * Column name of the unit reference, also used as the field key in the change notification
     * sent by setUnit.
     */
    public static final String FIELD_UNIT = "unit";

    public static final Parcelable.Creator<OrmProductUnitPackageSet> CREATOR = new Parcelable.Creator<OrmProductUnitPackageSet>() {
        @Override
        public OrmProductUnitPackageSet createFromParcel(Parcel in) {
            return new OrmProductUnitPackageSet(in);
        }

        @Override
        public OrmProductUnitPackageSet[] newArray(int size) {
            return new OrmProductUnitPackageSet[size];
        }
    };

    /**
     * The unit is a foreign key; with foreignAutoRefresh, ORMLite loads the referenced unit row
     * whenever this row is read, so getUnit returns a filled object rather than one holding only
     * an id.
     */
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    public OrmProductUnitPackageSet() {
    }

    /**
     * Reads the superclass state first and then the unit, the same order writeToParcel writes
     * them; OrmProductUnit's class loader is passed so the nested Parcelable can be rebuilt.
     */
    public OrmProductUnitPackageSet(Parcel in) {
        super(in);
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(unit, flags);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    /**
     * The old value is kept before the field is overwritten, so notifyFieldChanged gets both the
     * previous and the new unit.
     */
    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    @Override
    public String getCanonicalName() {
        // The name is looked up from resources on every call, so it follows the context's current
        // locale.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_package_set);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_package_set_plural);
    }
}
