/*
 * Quantity or ratio built on OrmNumber. It is a type of its own, so arithmetic on it yields
 * OrmDecimal and it never equals a money amount of the same value; trim keeps three digits.
 */
package com.elderen.android.sdk.core.types;

import java.math.BigDecimal;

/**
 * Десятичное число: количества, коэффициенты, проценты.
 */
public class OrmDecimal extends OrmNumber<OrmDecimal> {
    public static final OrmDecimal ZERO = new OrmDecimal(BigDecimal.ZERO);
    public static final OrmDecimal ONE = new OrmDecimal(BigDecimal.ONE);

    public OrmDecimal(BigDecimal value) {
        super(value);
    }

    public static OrmDecimal valueOf(long value) {
        return new OrmDecimal(BigDecimal.valueOf(value));
    }

    public static OrmDecimal valueOf(double value) {
        // Goes through the double's shortest text, as for money, so 0.3 stays 0.3.
        return new OrmDecimal(BigDecimal.valueOf(value));
    }

    public static OrmDecimal valueOf(String value) {
        return new OrmDecimal(new BigDecimal(value));
    }

    @Override
    protected OrmDecimal create(BigDecimal value) {
        return new OrmDecimal(value);
    }

    @Override
    protected int getTrimScale() {
        // trim() rounds half up to thousandths: 1.2345 gives 1.235.
        return 3;
    }
}
