/*
 * Catalog model for a kind of gift card, holding its face value as an OrmCurrencyNumber and
 * whether the card may be spent partly. Both are columns of gift_card_kind and travel in the
 * parcel after the OrmCatalog part. Every setter reports the change under its column name.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.GiftCardKindDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Виды подарочных карт"
 */
@DatabaseTable(tableName = "gift_card_kind", daoClass = GiftCardKindDao.class)
public class OrmGiftCardKind extends OrmCatalog {
    public static final String FIELD_GIFT_CARD_VALUE = "gift_card_value";
    public static final String FIELD_USE_PARTIALLY = "use_partially";

    public static final Parcelable.Creator<OrmGiftCardKind> CREATOR = new Parcelable.Creator<OrmGiftCardKind>() {
        @Override
        public OrmGiftCardKind createFromParcel(Parcel in) {
            return new OrmGiftCardKind(in);
        }

        @Override
        public OrmGiftCardKind[] newArray(int size) {
            return new OrmGiftCardKind[size];
        }
    };

    @DatabaseField(columnName = FIELD_GIFT_CARD_VALUE)
    private OrmCurrencyNumber giftCardValue;

    @DatabaseField(columnName = FIELD_USE_PARTIALLY)
    private boolean usePartially;

    public OrmGiftCardKind() {
    }

    public OrmGiftCardKind(Parcel in) {
        super(in);
        // The value comes back from its string form. A null string means no value was set, and
        // valueOf is called only for a non-null string.
        String giftCardValueValue = ParcelableHelper.readString(in);
        giftCardValue = giftCardValueValue != null ? OrmCurrencyNumber.valueOf(giftCardValueValue) : null;
        usePartially = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // toPlainString writes the decimal without an exponent, so a value such as 1E+3 is written
        // as 1000. A missing value is written as null.
        ParcelableHelper.write(dest, giftCardValue != null ? giftCardValue.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, usePartially);
    }

    public OrmCurrencyNumber getGiftCardValue() {
        return giftCardValue;
    }

    public void setGiftCardValue(OrmCurrencyNumber giftCardValue) {
        // The old value is kept so the notification carries both values, even when the new value
        // is null.
        OrmCurrencyNumber oldValue = this.giftCardValue;
        this.giftCardValue = giftCardValue;
        notifyFieldChanged(FIELD_GIFT_CARD_VALUE, oldValue, giftCardValue);
    }

    public boolean isUsePartially() {
        return usePartially;
    }

    public void setUsePartially(boolean usePartially) {
        boolean oldValue = this.usePartially;
        this.usePartially = usePartially;
        notifyFieldChanged(FIELD_USE_PARTIALLY, oldValue, usePartially);
    }
}
