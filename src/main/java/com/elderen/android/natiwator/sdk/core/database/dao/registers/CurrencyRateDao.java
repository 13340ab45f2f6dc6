/*
 * Converts a money amount between two currencies using rows of the currency rate register. convert
 * multiplies the amount by the source currency's rate and divides by the target currency's rate.
 * fetchRate finds each rate as the newest row for that currency dated no later than the given
 * date, then reduces it to a rate per one unit.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO of OrmCurrencyRate.
 */
public class CurrencyRateDao extends ModelDao<OrmCurrencyRate> {
    public CurrencyRateDao(Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(dataClass);
    }

    public CurrencyRateDao(ConnectionSource connectionSource, Class<OrmCurrencyRate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The amount in one currency turned into another at the latest rates of both up to the date
     * (rate per multiplicity); a currency with no rate there counts at 1.
     */
    public OrmCurrencyNumber convert(OrmCurrencyNumber amount, OrmCurrency from, OrmCurrency to, DateTime date) throws SQLException {
        // With a currency missing on either side, or the same currency on both sides, the amount
        // comes back unchanged and no query runs.
        if (from == null || to == null || from.equals(to))
            return amount;
        // Example: amount 100 with a source rate of 90 and a target rate of 60 gives 100 * 90 / 60
        // = 150.
        return amount.multiply(fetchRate(from, date)).divide(fetchRate(to, date));
    }

    private OrmDecimal fetchRate(OrmCurrency currency, DateTime date) throws SQLException {
        QueryBuilder<OrmCurrencyRate, UUID> builder = queryBuilder();
        Where<OrmCurrencyRate, UUID> where = builder.where().eq(OrmCurrencyRate.FIELD_CURRENCY, new SelectArg(currency.getId()));
        if (date != null)
            where.and().le(OrmCurrencyRate.FIELD_PERIOD, new SelectArg(date));
        // Rows are sorted newest period first, so queryForFirst takes the latest row at or before
        // the date. With a null date it takes the latest row of all.
        builder.orderBy(OrmCurrencyRate.FIELD_PERIOD, false);
        OrmCurrencyRate rate = queryForFirst(builder.prepare());
        // A null or zero rate or multiplicity also falls back to ONE. This keeps the divisor here,
        // and the divisor in convert, from ever being zero.
        if (rate == null || rate.getRate() == null || rate.getRate().isZero()
                || rate.getMultiplicity() == null || rate.getMultiplicity().isZero())
            return OrmDecimal.ONE;
        // Example: a rate of 7500 with a multiplicity of 100 gives 75 per unit.
        return rate.getRate().divide(rate.getMultiplicity());
    }
}
