/*
 * Catalog model for the coupon table that adds no columns to OrmCatalog, so its stored and
 * parceled state is exactly the base class's. The CREATOR goes through the Parcel constructor, so
 * a new field has to be written and read there in matching order.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Купоны"
 */
@DatabaseTable(tableName = "coupon", daoClass = CouponDao.class)
public class OrmCoupon extends OrmCatalog {

    public static final Parcelable.Creator<OrmCoupon> CREATOR = new Parcelable.Creator<OrmCoupon>() {
        @Override
        public OrmCoupon createFromParcel(Parcel in) {
            return new OrmCoupon(in);
        }

        @Override
        public OrmCoupon[] newArray(int size) {
            return new OrmCoupon[size];
        }
    };

    public OrmCoupon() {
    }

    public OrmCoupon(Parcel in) {
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
