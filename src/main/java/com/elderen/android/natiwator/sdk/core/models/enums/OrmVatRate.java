/*
 * Pairs each VAT-rate constant with its percentage as an OrmDecimal;
 * ProductItem.updateProductItemAmount reads that percentage through getRate() to compute the VAT
 * of a line.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmDecimal;

/**
 * Ставки НДС
 */
public class OrmVatRate extends OrmEnumeration {
    public static final OrmVatRate NoVat = new OrmVatRate("NoVat", "Без НДС", null);
    public static final OrmVatRate Vat0 = new OrmVatRate("Vat0", "0%", 0);
    public static final OrmVatRate Vat5 = new OrmVatRate("Vat5", "5%", 5);
    public static final OrmVatRate Vat7 = new OrmVatRate("Vat7", "7%", 7);
    public static final OrmVatRate Vat10 = new OrmVatRate("Vat10", "10%", 10);
    public static final OrmVatRate Vat20 = new OrmVatRate("Vat20", "20%", 20);
    public static final OrmVatRate Vat22 = new OrmVatRate("Vat22", "22%", 22);

    private final OrmDecimal rate;

    protected OrmVatRate(String value, String name, Integer rate) {
        super(value, name);
        // A null rate stays null for NoVat; Vat0 gets zero, which updateProductItemAmount treats
        // the same as NoVat, leaving the VAT at zero.
        this.rate = rate != null ? OrmDecimal.valueOf(rate) : null;
    }

    /** The rate in percent; null without VAT. */
    public OrmDecimal getRate() {
        return rate;
    }
}
