/*
 * Models one record of the bonus point register, which links a partner and a loyalty program to an
 * income amount and a reserve amount for a period. Partner and loyalty program are stored as
 * foreign keys and reloaded from their tables when a record is read. The whole record, including
 * the two referenced models, can be written to and rebuilt from an Android Parcel. Every setter
 * passes the old and new value to notifyFieldChanged under the matching column constant, and
 * display names come from localized string resources.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.BonusPointDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;

/**
 * Регистр "Бонусные баллы"
 */
@DatabaseTable(tableName = "bonus_point", daoClass = BonusPointDao.class)
public class OrmBonusPoint extends OrmModel {
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
    public static final String FIELD_INCOME = "income";
    public static final String FIELD_RESERVE = "reserve";

    /**
     * Android requires this field under this exact name, and createFromParcel delegates to the
     * Parcel constructor, so it inherits that constructor's read order.
     */
    public static final Parcelable.Creator<OrmBonusPoint> CREATOR = new Parcelable.Creator<OrmBonusPoint>() {
        @Override
        public OrmBonusPoint createFromParcel(Parcel in) {
            return new OrmBonusPoint(in);
        }

        @Override
        public OrmBonusPoint[] newArray(int size) {
            return new OrmBonusPoint[size];
        }
    };

    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    /**
     * With foreignAutoRefresh, ORMLite issues a further query for the partner row whenever this
     * record is loaded, so the object has its full fields rather than only its id.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true) private OrmPartner partner;
    @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true) private OrmLoyaltyProgram loyaltyProgram;
    /**
     * Income and reserve default to zero for new records, but a setter or unparcelling can leave
     * them null.
     */
    @DatabaseField(columnName = FIELD_INCOME)                         private OrmCurrencyNumber income = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_RESERVE)                        private OrmCurrencyNumber reserve = OrmCurrencyNumber.ZERO;

    public OrmBonusPoint() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmBonusPoint(Parcel in) {
        super(in);
        period = ParcelableHelper.readDateTime(in);
        // readParcelable needs the class loader of the expected class to resolve the type name
        // that writeParcelable stored, and a null reference written on the other side comes back
        // as null.
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        loyaltyProgram = in.readParcelable(OrmLoyaltyProgram.class.getClassLoader());
        String incomeValue = ParcelableHelper.readString(in);
        // The amount is rebuilt from its plain decimal string: for example, "150.25" becomes a
        // BigDecimal with scale 2 and then an OrmCurrencyNumber, while a null string keeps the
        // field null instead of zero.
        income = incomeValue != null ? new OrmCurrencyNumber(new BigDecimal(incomeValue)) : null;
        String reserveValue = ParcelableHelper.readString(in);
        reserve = reserveValue != null ? new OrmCurrencyNumber(new BigDecimal(reserveValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        dest.writeParcelable(partner, flags);
        dest.writeParcelable(loyaltyProgram, flags);
        // toPlainString avoids exponent form, so a BigDecimal of 5E+2 is written as "500", which
        // new BigDecimal on the read side parses to the same value.
        ParcelableHelper.write(dest, income != null ? income.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, reserve != null ? reserve.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmLoyaltyProgram getLoyaltyProgram() {
        return loyaltyProgram;
    }

    public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
        OrmLoyaltyProgram oldValue = this.loyaltyProgram;
        this.loyaltyProgram = loyaltyProgram;
        notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, loyaltyProgram);
    }

    public OrmCurrencyNumber getIncome() {
        return income;
    }

    public void setIncome(OrmCurrencyNumber income) {
        OrmCurrencyNumber oldValue = this.income;
        this.income = income;
        notifyFieldChanged(FIELD_INCOME, oldValue, income);
    }

    public OrmCurrencyNumber getReserve() {
        return reserve;
    }

    public void setReserve(OrmCurrencyNumber reserve) {
        OrmCurrencyNumber oldValue = this.reserve;
        this.reserve = reserve;
        notifyFieldChanged(FIELD_RESERVE, oldValue, reserve);
    }

    @Override
    public String getCanonicalName() {
        // Looked up on every call through the platform context, so the text follows that context's
        // current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_bonus_point);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_bonus_point_plural);
    }
}
