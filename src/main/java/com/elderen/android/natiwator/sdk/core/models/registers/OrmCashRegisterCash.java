/*
 * Models one record of the register of cash held in a cash register, made up of a period, a
 * foreign link to the cash register and an amount. The cash register row is loaded along with the
 * record. The record can be passed through an Android Parcel with the linked register nested
 * inside it. Setters report each change to notifyFieldChanged under the column constant they
 * write.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Денежные средства в кассе ККМ"
 */
@DatabaseTable(tableName = "cash_register_cash", daoClass = CashRegisterCashDao.class)
public class OrmCashRegisterCash extends OrmModel {
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_AMOUNT = "amount";

    /**
     * Android looks up this field by name, and it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<OrmCashRegisterCash> CREATOR = new Parcelable.Creator<OrmCashRegisterCash>() {
        @Override
        public OrmCashRegisterCash createFromParcel(Parcel in) {
            return new OrmCashRegisterCash(in);
        }

        @Override
        public OrmCashRegisterCash[] newArray(int size) {
            return new OrmCashRegisterCash[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * foreignAutoRefresh makes ORMLite query the cash register row when this record is read,
     * instead of leaving an object with only its id set.
     */
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true) private OrmCashRegister cashRegister;
    /**
     * Zero for a new record, but the Parcel constructor sets null when the stored string reads
     * back as null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public OrmCashRegisterCash() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCashRegisterCash(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        // The class loader lets readParcelable resolve the cash register class named in the
        // parcel.
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        String amountValue = ParcelableHelper.readString(in);
        // Parses the plain string written by writeToParcel, so "1200.00" comes back as 1200.00
        // with its scale of 2 kept.
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        // The nested register is written with the same flags and must be read with readParcelable
        // at the same position.
        dest.writeParcelable(cashRegister, flags);
        // Plain notation means an amount of 1E+3 is written as "1000" rather than in exponent
        // form.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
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
        // Resolved through the platform context on each call, so it follows the current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_cash_register_cash);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_cash_register_cash_plural);
    }
}
