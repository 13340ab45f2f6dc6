/*
 * Reuses the decimal formatter's editing and parsing, but moves the point two places each way. A
 * stored 0.125 shows as 12,5 % and is edited as 12,5, and the typed 12,5 becomes 0.125 again.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmDecimal;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * A percentage kept as a fraction of one (0.125): shown as 12,5 % (to a tenth of a percent),
 * edited as the bare number (12,5); a typed % sign is dropped.
 */
public class OrmPercentFormatter extends OrmDecimalFormatter {

    @Override
    public String viewFormat(OrmDecimal value) {
        if (value == null)
            return "";
        // Keeps one decimal of a percent: 0.12345 becomes 12.345 and shows as 12,3 %.
        DecimalFormat format = new DecimalFormat("#,##0.#");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(percent(value).toBigDecimal()) + " %";
    }

    @Override
    public String rawFormat(OrmDecimal value) {
        return value != null ? super.rawFormat(percent(value)) : "";
    }

    @Override
    public OrmDecimal parse(String source) {
        // Any % sign is removed, then the decimal parser reads 12,5 as 12.5, and moving the point
        // gives 0.125. Empty text gives zero.
        return new OrmDecimal(super.parse(source != null ? source.replace("%", "") : null).toBigDecimal().movePointLeft(2));
    }

    private static OrmDecimal percent(OrmDecimal fraction) {
        return new OrmDecimal(fraction.toBigDecimal().movePointRight(2));
    }
}
