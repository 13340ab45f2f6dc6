/*
 * Money amount built on OrmNumber. It supplies only the factory that keeps arithmetic results
 * typed as money, and a trim scale of 2 digits.
 */
package com.elderen.android.sdk.core.types;

import java.math.BigDecimal;

/**
 * Денежная сумма. Хранит точное значение; trim() округляет до копеек.
 */
public class OrmCurrencyNumber extends OrmNumber<OrmCurrencyNumber> {
    public static final OrmCurrencyNumber ZERO = new OrmCurrencyNumber(BigDecimal.ZERO);

    public OrmCurrencyNumber(BigDecimal value) {
        super(value);
    }

    public static OrmCurrencyNumber valueOf(long value) {
        return new OrmCurrencyNumber(BigDecimal.valueOf(value));
    }

    public static OrmCurrencyNumber valueOf(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 becomes
        // exactly 0.1 rather than its binary expansion.
        return new OrmCurrencyNumber(BigDecimal.valueOf(value));
    }

    public static OrmCurrencyNumber valueOf(String value) {
        // Throws NumberFormatException for text that is not a decimal number.
        return new OrmCurrencyNumber(new BigDecimal(value));
    }

    @Override
    protected OrmCurrencyNumber create(BigDecimal value) {
        return new OrmCurrencyNumber(value);
    }

    @Override
    protected int getTrimScale() {
        // trim() rounds half up to this scale: 12.345 gives 12.35.
        return 2;
    }
}
