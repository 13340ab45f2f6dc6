/*
 * Declares the product series catalog as a table with no columns of its own, so all of its state
 * and persistence come from OrmCatalog.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductSeriesDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Серии товаров"
 */
@DatabaseTable(tableName = "product_series", daoClass = ProductSeriesDao.class)
public class OrmProductSeries extends OrmCatalog {

    /**
     * Android requires this field to unparcel the class; it builds each instance through the
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<OrmProductSeries> CREATOR = new Parcelable.Creator<OrmProductSeries>() {
        @Override
        public OrmProductSeries createFromParcel(Parcel in) {
            return new OrmProductSeries(in);
        }

        @Override
        public OrmProductSeries[] newArray(int size) {
            return new OrmProductSeries[size];
        }
    };

    public OrmProductSeries() {
    }

    /**
     * Only the base catalog state is read, which matches writeToParcel, since that writes only the
     * base state too.
     */
    public OrmProductSeries(Parcel in) {
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
