/*
 * Maps a loyalty program to the loyalty_program table and adds a decimal conversion rate to the
 * catalog fields. The rate crosses Parcel boundaries as a plain decimal string, and its setter
 * reports every change to notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyProgramDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Программы лояльности"
 */
@DatabaseTable(tableName = "loyalty_program", daoClass = LoyaltyProgramDao.class)
public class OrmLoyaltyProgram extends OrmCatalog {
    /**
     * Column name of the rate, also its change-notification key.
     */
    public static final String FIELD_CONVERSION_RATE = "conversion_rate";

    public static final Parcelable.Creator<OrmLoyaltyProgram> CREATOR = new Parcelable.Creator<OrmLoyaltyProgram>() {
        @Override
        public OrmLoyaltyProgram createFromParcel(Parcel in) {
            return new OrmLoyaltyProgram(in);
        }

        @Override
        public OrmLoyaltyProgram[] newArray(int size) {
            return new OrmLoyaltyProgram[size];
        }
    };

    @DatabaseField(columnName = FIELD_CONVERSION_RATE)
    private OrmDecimal conversionRate;

    public OrmLoyaltyProgram() {
    }

    public OrmLoyaltyProgram(Parcel in) {
        super(in);
        String conversionRateValue = ParcelableHelper.readString(in);
        // A null string stands for an unset rate; any other text is parsed by OrmDecimal.valueOf.
        conversionRate = conversionRateValue != null ? OrmDecimal.valueOf(conversionRateValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // toPlainString keeps the text free of exponent notation, so a value of 1E+3 is written as
        // "1000" and the reader gets ordinary digits.
        ParcelableHelper.write(dest, conversionRate != null ? conversionRate.toBigDecimal().toPlainString() : null);
    }

    public OrmDecimal getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(OrmDecimal conversionRate) {
        OrmDecimal oldValue = this.conversionRate;
        this.conversionRate = conversionRate;
        notifyFieldChanged(FIELD_CONVERSION_RATE, oldValue, conversionRate);
    }
}
