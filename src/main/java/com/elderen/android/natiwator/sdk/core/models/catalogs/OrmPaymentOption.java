/*
 * Maps a payment option to the payment_option table and carries it through Parcels. Beyond the
 * catalog fields, it holds one OrmPaymentOptionType, which travels in a parcel as its getValue
 * string and which its setter reports to notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PaymentOptionDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Варианты оплаты"
 */
@DatabaseTable(tableName = "payment_option", daoClass = PaymentOptionDao.class)
public class OrmPaymentOption extends OrmCatalog {
    /**
     * Column name of the type, also its change-notification key.
     */
    public static final String FIELD_TYPE = "type";

    public static final Parcelable.Creator<OrmPaymentOption> CREATOR = new Parcelable.Creator<OrmPaymentOption>() {
        @Override
        public OrmPaymentOption createFromParcel(Parcel in) {
            return new OrmPaymentOption(in);
        }

        @Override
        public OrmPaymentOption[] newArray(int size) {
            return new OrmPaymentOption[size];
        }
    };

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmPaymentOptionType type;

    public OrmPaymentOption() {
    }

    public OrmPaymentOption(Parcel in) {
        super(in);
        // Reads the string written after the base fields and maps it back to the constant through
        // OrmEnumeration.valueOf.
        type = OrmEnumeration.valueOf(OrmPaymentOptionType.class, ParcelableHelper.readString(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // An unset type is written as null rather than dereferenced.
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
    }

    public OrmPaymentOptionType getType() {
        return type;
    }

    public void setType(OrmPaymentOptionType type) {
        OrmPaymentOptionType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }
}
