/*
 * Pins down OrmCurrencyNumber, OrmDecimal and NumberHelper.russianRubles on the cases that screens
 * and cash registers use: division, min and max splits, rounding with trim, cutting the scale,
 * equality across scales and kinds, and amounts in words.
 */
package com.elderen.android.sdk.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;

import java.math.RoundingMode;

import org.junit.Test;

/** The arithmetic that checks, payments and printouts rest on. */
public class OrmNumberTest {

    @Test
    public void discountRateAndPaymentSplitAsTheScreensComputeThem() {
        // CheckProductItemViewFactory: rate = 100 * discount / amount
        OrmCurrencyNumber discount = OrmCurrencyNumber.valueOf(15);
        OrmCurrencyNumber amount = OrmCurrencyNumber.valueOf(150);
        // 15 / 150 = 0.1, and times 100 that gives 10; compareTo checks the value alone.
        OrmDecimal rate = OrmDecimal.valueOf(100).multiply(discount.divide(amount));
        assertEquals(0, rate.compareTo(OrmDecimal.valueOf(10)));

        // CashRegisterHelper: a part of 300 takes cash 250 and then 50 of acquiring
        OrmCurrencyNumber remainder = OrmCurrencyNumber.valueOf(300);
        OrmCurrencyNumber cash = OrmCurrencyNumber.valueOf(250);
        // min(250, 300) takes 250 and leaves 50; min(250, 50) then takes 50 and leaves 0.
        OrmCurrencyNumber fromCash = cash.min(remainder);
        remainder = remainder.subtract(fromCash);
        OrmCurrencyNumber fromAcquiring = OrmCurrencyNumber.valueOf(250).min(remainder);
        remainder = remainder.subtract(fromAcquiring);
        assertEquals(OrmCurrencyNumber.valueOf(250), fromCash);
        assertEquals(OrmCurrencyNumber.valueOf(50), fromAcquiring);
        assertEquals(0, remainder.compareTo(OrmCurrencyNumber.ZERO));

        // change to give never goes below zero
        assertEquals(OrmCurrencyNumber.ZERO, OrmCurrencyNumber.valueOf(100).subtract(OrmCurrencyNumber.valueOf(120)).max(OrmCurrencyNumber.ZERO));
    }

    @Test
    public void roundingKeepsKopecksAndQuantityParts() {
        // an average share of 100 over 3 lines, sent to the register rounded to kopecks
        OrmCurrencyNumber share = OrmCurrencyNumber.valueOf(100).divide(OrmCurrencyNumber.valueOf(3));
        // 100 / 3 = 33.333… trims to two places; 2.675 and −2.675 both round half away from zero,
        // to 2.68 and −2.68, while OrmDecimal trims to three places.
        assertEquals("33.33", share.trim().toString());
        assertEquals("2.68", OrmCurrencyNumber.valueOf("2.675").trim().toString());
        assertEquals("-2.68", OrmCurrencyNumber.valueOf("-2.675").trim().toString());
        assertEquals("1.235", OrmDecimal.valueOf("1.2345").trim().toString());

        // UniversalAtolCashRegister splits a quantity of 2.5 into whole units and a rest
        OrmDecimal quantity = OrmDecimal.valueOf("2.5");
        // Rounding DOWN to scale 0 drops the fraction, 2.5 to 2, and the nonzero rest of 0.5 marks
        // a fractional quantity.
        OrmDecimal whole = quantity.setScale(0, RoundingMode.DOWN);
        assertEquals(2, whole.intValue());
        assertFalse(quantity.subtract(whole).isZero());
        // stripTrailingZeros gives plain "3" and "0", with no decimal point left.
        assertEquals("3", OrmDecimal.valueOf("3.000").stripTrailingZeros().toString());
        assertEquals("0", OrmDecimal.valueOf("0.00").stripTrailingZeros().toString());
    }

    @Test
    public void equalityIgnoresScaleButNotKind() {
        assertEquals(OrmDecimal.valueOf("1.50"), OrmDecimal.valueOf("1.5"));
        // Equal values must hash alike, so 1.50 and 1.5 share a hash code.
        assertEquals(OrmDecimal.valueOf("1.50").hashCode(), OrmDecimal.valueOf("1.5").hashCode());
        // Equal values of different kinds are not equal, yet compareTo still orders them across
        // kinds: 0 > −1.
        assertNotEquals(OrmDecimal.valueOf(1), OrmCurrencyNumber.valueOf(1));
        assertTrue(OrmDecimal.ZERO.compareTo(OrmCurrencyNumber.valueOf(-1)) > 0);
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroFails() {
        // Dividing by zero throws ArithmeticException rather than returning a value.
        OrmCurrencyNumber.valueOf(10).divide(OrmDecimal.ZERO);
    }

    @Test
    public void amountInWords() {
        assertEquals("Одна тысяча двести тридцать один рубль 05 копеек", NumberHelper.russianRubles(OrmCurrencyNumber.valueOf("1231.05")));
        assertEquals("Два миллиона двенадцать рублей 01 копейка", NumberHelper.russianRubles(OrmCurrencyNumber.valueOf("2000012.01")));
        // 0.994 gives 99 kopecks, so the amount is taken to two places, 0.99.
        assertEquals("Ноль рублей 99 копеек", NumberHelper.russianRubles(OrmCurrencyNumber.valueOf("0.994")));
        assertEquals("Двадцать две тысячи три рубля 00 копеек", NumberHelper.russianRubles(OrmCurrencyNumber.valueOf(22003)));
    }
}
