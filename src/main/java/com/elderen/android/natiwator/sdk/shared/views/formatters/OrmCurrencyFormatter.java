/*
 * Converts between OrmCurrencyNumber values and the text of a money input field, with a display
 * form, an edit form, an emptiness test and a parser. Subclasses only supply getCurrency(), which
 * viewFormat calls on every call to pick the name it appends.
 */
package com.elderen.android.natiwator.sdk.shared.views.formatters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;

/**
 * An amount of money in the currency that getCurrency() gives at the moment of formatting:
 * shown with grouped thousands, two decimals and the currency's name (1 234,50 руб.), edited as
 * the bare number with two decimals. An empty input is zero.
 */
public abstract class OrmCurrencyFormatter implements OrmValueFormatter<OrmCurrencyNumber> {

    public abstract OrmCurrency getCurrency();

    @Override
    public String viewFormat(OrmCurrencyNumber value) {
        if (value == null)
            return "";
        String currency = StringHelper.toString(getCurrency());
        // No trailing space is added when the currency has no text.
        return NumberHelper.standartFormat(value) + (currency.isEmpty() ? "" : " " + currency);
    }

    @Override
    public String rawFormat(OrmCurrencyNumber value) {
        if (value == null)
            return "";
        // Rounds half up to two decimals, then swaps the point for the locale's decimal separator:
        // 1234.567 edits as 1234,57 in a comma locale, with no grouping.
        return value.toBigDecimal().setScale(2, RoundingMode.HALF_UP).toPlainString()
                .replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    @Override
    public boolean isEmpty(OrmCurrencyNumber value) {
        // Only null counts as empty, so a zero amount is shown as a formatted zero.
        return value == null;
    }

    /** @throws NumberFormatException when the text is no number */
    @Override
    public OrmCurrencyNumber parse(String source) {
        // Delegates to OrmDecimalFormatter's parsing and wraps its BigDecimal as a currency
        // number.
        return new OrmCurrencyNumber(new OrmDecimalFormatter().parse(source).toBigDecimal());
    }
}
