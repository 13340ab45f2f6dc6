/*
 * Maps a loyalty policy to the loyalty_policy table, with no columns of its own beyond those of
 * OrmCatalog. Its Parcelable support only forwards to the base class, but the CREATOR is still
 * needed so that unparceling produces this subclass.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyPolicyDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Правила программ лояльности"
 */
@DatabaseTable(tableName = "loyalty_policy", daoClass = LoyaltyPolicyDao.class)
public class OrmLoyaltyPolicy extends OrmCatalog {

    public static final Parcelable.Creator<OrmLoyaltyPolicy> CREATOR = new Parcelable.Creator<OrmLoyaltyPolicy>() {
        @Override
        public OrmLoyaltyPolicy createFromParcel(Parcel in) {
            return new OrmLoyaltyPolicy(in);
        }

        @Override
        public OrmLoyaltyPolicy[] newArray(int size) {
            return new OrmLoyaltyPolicy[size];
        }
    };

    public OrmLoyaltyPolicy() {
    }

    public OrmLoyaltyPolicy(Parcel in) {
        // Reads exactly what super.writeToParcel wrote; any field added here must be read after
        // this call and in the order writeToParcel writes it.
        super(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

}
