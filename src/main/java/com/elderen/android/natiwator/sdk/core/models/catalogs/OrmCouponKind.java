/*
 * Catalog model for coupon kinds. It has no columns beyond OrmCatalog, so its database row and
 * parcel format come entirely from the base class. The CREATOR rebuilds instances through the
 * Parcel constructor, which must read any added field in the order writeToParcel writes it.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponKindDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Виды купонов"
 */
@DatabaseTable(tableName = "coupon_kind", daoClass = CouponKindDao.class)
public class OrmCouponKind extends OrmCatalog {

    public static final Parcelable.Creator<OrmCouponKind> CREATOR = new Parcelable.Creator<OrmCouponKind>() {
        @Override
        public OrmCouponKind createFromParcel(Parcel in) {
            return new OrmCouponKind(in);
        }

        @Override
        public OrmCouponKind[] newArray(int size) {
            return new OrmCouponKind[size];
        }
    };

    public OrmCouponKind() {
    }

    public OrmCouponKind(Parcel in) {
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
