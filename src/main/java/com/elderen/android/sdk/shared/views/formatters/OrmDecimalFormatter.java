/*
 * Shows an OrmDecimal through a grouped pattern in the default locale's marks, and gives it for
 * editing as plain digits with no trailing zeros and the locale's decimal mark. parse reads either
 * form back by dropping spaces and taking a comma as a point.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A quantity: shown with grouped thousands and up to three decimals (1 234,5), edited in full
 * without grouping (1234,5). Input may use a comma or a point and spaces between digits; an
 * empty input is zero.
 */
public class OrmDecimalFormatter implements OrmValueFormatter<OrmDecimal> {

    @Override
    public String viewFormat(OrmDecimal value) {
        if (value == null)
            return "";
        DecimalFormat format = new DecimalFormat("#,##0.###");
        // DecimalFormat rounds HALF_EVEN by default. HALF_UP makes 2.0005 show as 2.001 in the
        // locale's marks, where HALF_EVEN would give 2.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value.toBigDecimal());
    }

    @Override
    public String rawFormat(OrmDecimal value) {
        if (value == null)
            return "";
        BigDecimal decimal = value.toBigDecimal();
        // Zero has its own branch, so a zero of any scale gives 0. toPlainString turns 1000.00,
        // which strips to 1E+3, into 1000.
        String text = decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
        return text.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    @Override
    public boolean isEmpty(OrmDecimal value) {
        return value == null;
    }

    /** @throws NumberFormatException when the text is no number */
    @Override
    public OrmDecimal parse(String source) {
        // Ordinary, no-break and narrow no-break spaces are removed, so view text such as 1 234,5
        // parses to 1234.5. A comma used for grouping would leave two points, and the BigDecimal
        // constructor throws.
        String text = source != null ? source.replaceAll("[\\s\\u00A0\\u202F]", "").replace(',', '.') : "";
        return text.isEmpty() ? OrmDecimal.ZERO : new OrmDecimal(new BigDecimal(text));
    }
}
