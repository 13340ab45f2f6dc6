/*
 * Catalog model for the currency table whose whole state is inherited from OrmCatalog, both in the
 * database and in the parcel. The CREATOR rebuilds instances through the Parcel constructor, so
 * any new field must be written and read back there in the same order.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CurrencyDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Валюты"
 */
@DatabaseTable(tableName = "currency", daoClass = CurrencyDao.class)
public class OrmCurrency extends OrmCatalog {

    public static final Parcelable.Creator<OrmCurrency> CREATOR = new Parcelable.Creator<OrmCurrency>() {
        @Override
        public OrmCurrency createFromParcel(Parcel in) {
            return new OrmCurrency(in);
        }

        @Override
        public OrmCurrency[] newArray(int size) {
            return new OrmCurrency[size];
        }
    };

    public OrmCurrency() {
    }

    public OrmCurrency(Parcel in) {
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
