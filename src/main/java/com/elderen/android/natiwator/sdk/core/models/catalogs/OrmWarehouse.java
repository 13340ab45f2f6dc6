/*
 * Stores a warehouse as a catalog row with no fields of its own. All persisted and parcelled state
 * comes from OrmCatalog. The class adds the table mapping, the Parcelable creator and display
 * names taken from string resources.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Склады"
 */
@DatabaseTable(tableName = "warehouse", daoClass = WarehouseDao.class)
public class OrmWarehouse extends OrmCatalog {

    public static final Parcelable.Creator<OrmWarehouse> CREATOR = new Parcelable.Creator<OrmWarehouse>() {
        @Override
        public OrmWarehouse createFromParcel(Parcel in) {
            return new OrmWarehouse(in);
        }

        @Override
        public OrmWarehouse[] newArray(int size) {
            return new OrmWarehouse[size];
        }
    };

    public OrmWarehouse() {
    }

    /**
     * There is nothing to read beyond the superclass state, so the Parcel stays in step with
     * writeToParcel.
     */
    public OrmWarehouse(Parcel in) {
        super(in);

    }

    /**
     * Writes only the superclass state; if fields are added, they must be written here and read
     * back in the Parcel constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

    @Override
    public String getCanonicalName() {
        // Looked up from resources through the platform context on every call.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_warehouse);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_warehouse_plural);
    }
}
