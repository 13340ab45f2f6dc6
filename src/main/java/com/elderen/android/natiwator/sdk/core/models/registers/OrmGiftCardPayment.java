/*
 * Holds one row of the gift_card_payment table, mapped by ORMLite. Each row records an amount paid
 * with a gift card at a period; the card is given by a product and a serial number. Setters store
 * the new value and pass the old and new values, with the column-name constant, to
 * notifyFieldChanged. The Parcel constructor and writeToParcel must keep the same field order
 * after the superclass state.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardPaymentDao;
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
 * Регистр "Оплаты подарочными картами"
 */
@DatabaseTable(tableName = "gift_card_payment", daoClass = GiftCardPaymentDao.class)
public class OrmGiftCardPayment extends OrmModel {
    /**
     * Column names; the setters also use them as the change keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_GIFT_CARD = "gift_card";
    public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
    public static final String FIELD_AMOUNT = "amount";

    public static final Parcelable.Creator<OrmGiftCardPayment> CREATOR = new Parcelable.Creator<OrmGiftCardPayment>() {
        @Override
        public OrmGiftCardPayment createFromParcel(Parcel in) {
            return new OrmGiftCardPayment(in);
        }

        @Override
        public OrmGiftCardPayment[] newArray(int size) {
            return new OrmGiftCardPayment[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * With foreignAutoRefresh, ORMLite loads the referenced product and serial number rows
     * whenever a payment row is read.
     */
    @DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true) private OrmProduct giftCard;
    @DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber giftCardSerialNumber;
    /**
     * New instances start at ZERO, but a parcel that carried a null amount restores null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public OrmGiftCardPayment() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmGiftCardPayment(Parcel in) {
        // Superclass state is read first, matching writeToParcel, which writes it before this
        // class's fields.
        super(in);
        period = ParcelableHelper.readDateTime(in);
        // The expected type's class loader lets Android find the nested model's Parcelable
        // creator.
        giftCard = in.readParcelable(OrmProduct.class.getClassLoader());
        giftCardSerialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
        String amountValue = ParcelableHelper.readString(in);
        // The amount travels as a decimal string. For example, "250.00" is rebuilt as a BigDecimal
        // with scale 2, so the scale is kept.
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(giftCard, flags);
        dest.writeParcelable(giftCardSerialNumber, flags);
        // toPlainString avoids exponent notation. A null amount is written as a null string and
        // read back as null, not as ZERO.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    /**
     * The old value is captured before the assignment so both values reach notifyFieldChanged; the
     * other setters do the same.
     */
    public void setPeriod(DateTime period) {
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

    @Override
    public String getCanonicalName() {
        // The display name is read from a string resource through the platform's application
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_payment);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_payment_plural);
    }
}
