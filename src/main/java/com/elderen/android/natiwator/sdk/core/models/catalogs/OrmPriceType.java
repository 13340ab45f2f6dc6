/*
 * Maps a price type to the price_type table and carries it through Parcels. Its only column of its
 * own is a foreign reference to a currency, which ORMLite loads in full when the price type is
 * read and which the parcel holds as a nested object.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Виды цен"
 */
@DatabaseTable(tableName = "price_type", daoClass = PriceTypeDao.class)
public class OrmPriceType extends OrmCatalog {
    public static final String FIELD_CURRENCY = "currency";

    public static final Parcelable.Creator<OrmPriceType> CREATOR = new Parcelable.Creator<OrmPriceType>() {
        @Override
        public OrmPriceType createFromParcel(Parcel in) {
            return new OrmPriceType(in);
        }

        @Override
        public OrmPriceType[] newArray(int size) {
            return new OrmPriceType[size];
        }
    };

    /**
     * Only the currency's id is stored in this column; foreignAutoRefresh queries the currency row
     * when the price type is loaded.
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    public OrmPriceType() {
    }

    public OrmPriceType(Parcel in) {
        super(in);
        // The currency's class loader lets the Parcel find OrmCurrency's CREATOR for the nested
        // object.
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(currency, flags);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }
}
