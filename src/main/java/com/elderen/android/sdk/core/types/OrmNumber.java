/*
 * Immutable base of the decimal types. It wraps one BigDecimal and turns every arithmetic result
 * back into the left operand's type through create, so OrmDecimal.ONE.add(money) is an OrmDecimal.
 * compareTo ignores both type and scale, while equals also requires the same class. hashCode
 * ignores scale to match equals. Subclasses supply create and the scale that trim rounds to.
 */
package com.elderen.android.sdk.core.types;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Неизменяемое десятичное число, основа количеств (OrmDecimal) и денежных сумм (OrmCurrencyNumber).
 * Операции возвращают число того же типа, что и левый операнд; правый может быть любого типа.
 */
public abstract class OrmNumber<T extends OrmNumber<T>> extends Number implements Comparable<OrmNumber<?>>, Serializable {
    /** Precision of a quotient: 16 significant digits. */
    protected static final MathContext DIVISION_CONTEXT = MathContext.DECIMAL64;

    protected final BigDecimal value;

    protected OrmNumber(BigDecimal value) {
        // A null value becomes zero, so value is never null.
        this.value = value != null ? value : BigDecimal.ZERO;
    }

    /** A number of this type holding the given value. */
    protected abstract T create(BigDecimal value);

    /** Digits after the point that trim() keeps. */
    protected abstract int getTrimScale();

    public BigDecimal toBigDecimal() {
        return value;
    }

    public T add(OrmNumber<?> other) {
        return create(value.add(other.value));
    }

    public T subtract(OrmNumber<?> other) {
        return create(value.subtract(other.value));
    }

    public T multiply(OrmNumber<?> other) {
        return create(value.multiply(other.value));
    }

    /**
     * The quotient to 16 significant digits, rounded half-even.
     *
     * @throws ArithmeticException when other is zero
     */
    public T divide(OrmNumber<?> other) {
        // For example, 1 / 3 gives 0.3333333333333333, with 16 digits; the result is not trimmed.
        return create(value.divide(other.value, DIVISION_CONTEXT));
    }

    public T max(OrmNumber<?> other) {
        // The result is always a new number of this type, even when other's value wins.
        return compareTo(other) >= 0 ? create(value) : create(other.value);
    }

    public T min(OrmNumber<?> other) {
        return compareTo(other) <= 0 ? create(value) : create(other.value);
    }

    public T setScale(int scale, RoundingMode roundingMode) {
        return create(value.setScale(scale, roundingMode));
    }

    public T stripTrailingZeros() {
        // Zero of any scale is mapped to BigDecimal.ZERO, so 0.000 comes out as a plain 0.
        return create(value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : value.stripTrailingZeros());
    }

    /** Rounds half up to the digits of the type: kopecks for money, thousandths for quantities. */
    public T trim() {
        return setScale(getTrimScale(), RoundingMode.HALF_UP);
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public int compareTo(OrmNumber<?> other) {
        return value.compareTo(other.value);
    }

    /** Equal when both are of the same type and of the same value, whatever their scale. */
    @Override
    public boolean equals(Object o) {
        // Type-strict: OrmDecimal 5 does not equal OrmCurrencyNumber 5, though compareTo gives 0.
        // Within one type, 1.50 equals 1.5.
        return o != null && o.getClass() == getClass() && compareTo((OrmNumber<?>) o) == 0;
    }

    @Override
    public int hashCode() {
        // Matches equals: 1.50 and 1.5 both hash as 1.5, and zero of any scale hashes to 0.
        return isZero() ? 0 : value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        // Plain text without an exponent: a value of 1E+3 prints as 1000.
        return value.toPlainString();
    }

    @Override
    public int intValue() {
        // Narrowing follows BigDecimal: the fraction is dropped, and values out of range keep only
        // their low-order bits.
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }
}
