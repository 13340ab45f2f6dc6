/*
 * Checks ProductItem's static amount rules on lines built in memory. updateProductItemAmount fills
 * the amount, the VAT and the amount with VAT from price, quantity, a manual discount given as a
 * fraction and the VAT rate. Its flag chooses whether VAT lies inside the amount or is added on
 * top.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import static org.junit.Assert.assertEquals;

import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.util.Arrays;

import org.junit.Test;

/** The sums of a product selection line, as the selection screens recompute them. */
public class ProductItemTest {

    /**
     * Every line gets Vat10, and the manual discount is a fraction, so 0.1 means 10%.
     */
    private static ProductItem item(String price, String quantity, String manualDiscount) {
        ProductItem item = new ProductItem();
        item.setPrice(OrmCurrencyNumber.valueOf(price));
        item.setQuantity(OrmDecimal.valueOf(quantity));
        item.setVatRate(OrmVatRate.Vat10);
        item.setManualDiscountPercent(OrmDecimal.valueOf(manualDiscount));
        return item;
    }

    @Test
    public void vatIsTakenFromTheDiscountedAmountOrAddedOnTop() {
        // 110 × 2 = 220, less 10% = 198. The VAT inside 198 at Vat10 is 198 × 10 / 110 = 18.
        ProductItem item = item("110", "2", "0.1");
        ProductItem.updateProductItemAmount(item, true);
        assertEquals(OrmCurrencyNumber.valueOf("198"), item.getAmount());
        assertEquals(OrmCurrencyNumber.valueOf("18"), item.getVatAmount());
        assertEquals(OrmCurrencyNumber.valueOf("198"), item.getAmountWithVat());
        // The discount is 220 − 198 = 22, and the discounted unit price is 198 / 2 = 99.
        assertEquals(OrmCurrencyNumber.valueOf("22"), ProductItem.fetchDiscount(item));
        assertEquals(OrmCurrencyNumber.valueOf("99"), ProductItem.fetchPriceWithDiscount(item));

        // Recomputed with VAT on top: 198 × 10% = 19.8, so the amount with VAT is 198 + 19.8 =
        // 217.8.
        ProductItem.updateProductItemAmount(item, false);
        assertEquals(OrmCurrencyNumber.valueOf("19.8"), item.getVatAmount());
        assertEquals(OrmCurrencyNumber.valueOf("217.8"), item.getAmountWithVat());

        ProductItem other = item("10", "1", "0");
        other.setVatRate(OrmVatRate.NoVat);
        ProductItem.updateProductItemAmount(other, false);
        assertEquals(OrmCurrencyNumber.ZERO, other.getVatAmount());
        // The NoVat line adds its plain 10: 217.8 + 10 = 227.8.
        assertEquals(OrmCurrencyNumber.valueOf("227.8"), ProductItem.fetchAmountWithVat(Arrays.asList(item, other), false));
    }
}
