/*
 * Holds one row of the gift_card_value table, mapped by ORMLite. Each row gives, at a period, an
 * amount and a reserve amount for a gift card identified by a product and a serial number. Setters
 * store the new value and pass the old and new values, with the column-name constant, to
 * notifyFieldChanged. The Parcel constructor and writeToParcel must read and write the same fields
 * in the same order, after the superclass state.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardValueDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Номиналы подарочных карт"
 */
@DatabaseTable(tableName = "gift_card_value", daoClass = GiftCardValueDao.class)
public class OrmGiftCardValue extends OrmModel {
    /**
     * Column names; the setters also use them as the change keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_GIFT_CARD = "gift_card";
    public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_RESERVE = "amount_reserve";

    public static final Parcelable.Creator<OrmGiftCardValue> CREATOR = new Parcelable.Creator<OrmGiftCardValue>() {
        @Override
        public OrmGiftCardValue createFromParcel(Parcel in) {
            return new OrmGiftCardValue(in);
        }

        @Override
        public OrmGiftCardValue[] newArray(int size) {
            return new OrmGiftCardValue[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * With foreignAutoRefresh, ORMLite loads the referenced product and serial number rows when
     * this row is read.
     */
    @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true) private OrmProduct giftCard;
    @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber giftCardSerialNumber;
    /**
     * Both amounts start at ZERO for new instances. A parcel that carried null restores null, so
     * they may be null after unparcelling.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    /**
     * The reserve is kept apart from amount and set on its own; no code here derives one from the
     * other.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_RESERVE)                 private OrmCurrencyNumber amountReserve = OrmCurrencyNumber.ZERO;

    public OrmGiftCardValue() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmGiftCardValue(Parcel in) {
        // Superclass state comes first, matching writeToParcel.
        super(in);
        period = ParcelableHelper.readDateTime(in);
        giftCard = in.readParcelable(OrmProduct.class.getClassLoader());
        // The expected type's class loader lets Android find the nested model's Parcelable
        // creator.
        giftCardSerialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
        String amountValue = ParcelableHelper.readString(in);
        // The amount travels as a decimal string. For example, "1000.00" is rebuilt as a
        // BigDecimal with scale 2.
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
        String amountReserveValue = ParcelableHelper.readString(in);
        // The reserve is read right after amount, following the write order. Swapping the two
        // writes would silently swap the values on the receiving side.
        amountReserve = amountReserveValue != null ? new OrmCurrencyNumber(new BigDecimal(amountReserveValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(giftCard, flags);
        dest.writeParcelable(giftCardSerialNumber, flags);
        // toPlainString avoids exponent notation, so 1E+3 is written as "1000". A null amount is
        // written as a null string.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountReserve != null ? amountReserve.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        // The old value is captured before the assignment so both values reach notifyFieldChanged;
        // every setter here follows this pattern.
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmProduct getGiftCard() {
        return giftCard;
    }

    public void setGiftCard(OrmProduct giftCard) {
        OrmProduct oldValue = this.giftCard;
        this.giftCard = giftCard;
        notifyFieldChanged(FIELD_GIFT_CARD, oldValue, giftCard);
    }

    public OrmSerialNumber getGiftCardSerialNumber() {
        return giftCardSerialNumber;
    }

    public void setGiftCardSerialNumber(OrmSerialNumber giftCardSerialNumber) {
        OrmSerialNumber oldValue = this.giftCardSerialNumber;
        this.giftCardSerialNumber = giftCardSerialNumber;
        notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, giftCardSerialNumber);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public OrmCurrencyNumber getAmountReserve() {
        return amountReserve;
    }

    public void setAmountReserve(OrmCurrencyNumber amountReserve) {
        OrmCurrencyNumber oldValue = this.amountReserve;
        this.amountReserve = amountReserve;
        notifyFieldChanged(FIELD_AMOUNT_RESERVE, oldValue, amountReserve);
    }

    @Override
    public String getCanonicalName() {
        // The display name is read from a string resource through the platform's application
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_value);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_value_plural);
    }
}
