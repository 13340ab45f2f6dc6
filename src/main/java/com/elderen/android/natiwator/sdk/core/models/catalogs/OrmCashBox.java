/*
 * Catalog model for the cash_box table whose only state lives in OrmCatalog, so both the database
 * mapping and the parcel format come wholly from the base class. The CREATOR rebuilds an instance
 * through the Parcel constructor, so any field added later must be written in writeToParcel and
 * read back there in the same order.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashBoxDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Кассы (денежные ящики)"
 */
@DatabaseTable(tableName = "cash_box", daoClass = CashBoxDao.class)
public class OrmCashBox extends OrmCatalog {

    public static final Parcelable.Creator<OrmCashBox> CREATOR = new Parcelable.Creator<OrmCashBox>() {
        @Override
        public OrmCashBox createFromParcel(Parcel in) {
            return new OrmCashBox(in);
        }

        @Override
        public OrmCashBox[] newArray(int size) {
            return new OrmCashBox[size];
        }
    };

    public OrmCashBox() {
    }

    public OrmCashBox(Parcel in) {
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
