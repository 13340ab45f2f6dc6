/*
 * Models one record of the currency rate register, which ties a currency to a rate and a
 * multiplicity for a period, both kept as OrmDecimal values. The currency is a foreign key whose
 * row is loaded along with the record. The record can be written to and rebuilt from an Android
 * Parcel with the currency nested inside it. Each setter passes the old and new value to
 * notifyFieldChanged under its column constant, and display names come from localized string
 * resources.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Курсы валют"
 */
@DatabaseTable(tableName = "currency_rate", daoClass = CurrencyRateDao.class)
public class OrmCurrencyRate extends OrmModel {
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_RATE = "rate";
    public static final String FIELD_MULTIPLICITY = "multiplicity";

    /**
     * Android reads this field by name, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<OrmCurrencyRate> CREATOR = new Parcelable.Creator<OrmCurrencyRate>() {
        @Override
        public OrmCurrencyRate createFromParcel(Parcel in) {
            return new OrmCurrencyRate(in);
        }

        @Override
        public OrmCurrencyRate[] newArray(int size) {
            return new OrmCurrencyRate[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * foreignAutoRefresh makes ORMLite fetch the full currency row with each loaded rate rather
     * than leaving only its id.
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true) private OrmCurrency currency;
    @DatabaseField(columnName = FIELD_RATE)                           private OrmDecimal rate = OrmDecimal.ZERO;
    /**
     * Both rate and multiplicity default to zero for a new record and can become null through a
     * setter or the Parcel constructor.
     */
    @DatabaseField(columnName = FIELD_MULTIPLICITY)                   private OrmDecimal multiplicity = OrmDecimal.ZERO;

    public OrmCurrencyRate() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCurrencyRate(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        // The class loader lets readParcelable resolve the currency class named in the parcel.
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        String rateValue = ParcelableHelper.readString(in);
        // Rebuilt from the plain string form: for example, "0.0125" becomes a BigDecimal of scale
        // 4, while a null string leaves the field null.
        rate = rateValue != null ? new OrmDecimal(new BigDecimal(rateValue)) : null;
        String multiplicityValue = ParcelableHelper.readString(in);
        multiplicity = multiplicityValue != null ? new OrmDecimal(new BigDecimal(multiplicityValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(currency, flags);
        // toPlainString writes small rates in fixed form, so 1.25E-4 is written as "0.000125",
        // which new BigDecimal parses back to the same value.
        ParcelableHelper.write(dest, rate != null ? rate.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, multiplicity != null ? multiplicity.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmDecimal getRate() {
        return rate;
    }

    public void setRate(OrmDecimal rate) {
        OrmDecimal oldValue = this.rate;
        this.rate = rate;
        notifyFieldChanged(FIELD_RATE, oldValue, rate);
    }

    public OrmDecimal getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(OrmDecimal multiplicity) {
        OrmDecimal oldValue = this.multiplicity;
        this.multiplicity = multiplicity;
        notifyFieldChanged(FIELD_MULTIPLICITY, oldValue, multiplicity);
    }

    @Override
    public String getCanonicalName() {
        // Looked up on each call through the platform context, so the result follows that
        // context's current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_currency_rate);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_currency_rate_plural);
    }
}
