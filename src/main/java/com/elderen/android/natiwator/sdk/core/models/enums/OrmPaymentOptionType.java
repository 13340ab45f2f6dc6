/*
 * Enumerates the payment options, from cash and payment card to gift card and settlement with a
 * counterparty, as OrmEnumeration constants; each passes a code equal to its field name and a
 * Russian name to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Виды оплаты
 */
public class OrmPaymentOptionType extends OrmEnumeration {
    public static final OrmPaymentOptionType Cash = new OrmPaymentOptionType("Cash", "Наличные");
    public static final OrmPaymentOptionType Acquiring = new OrmPaymentOptionType("Acquiring", "Платёжная карта");
    public static final OrmPaymentOptionType Cashless = new OrmPaymentOptionType("Cashless", "Безналичная оплата");
    public static final OrmPaymentOptionType GiftCard = new OrmPaymentOptionType("GiftCard", "Подарочная карта");
    public static final OrmPaymentOptionType PartnerSettlement = new OrmPaymentOptionType("PartnerSettlement", "Взаиморасчёты с контрагентом");

    protected OrmPaymentOptionType(String value, String name) {
        super(value, name);
    }
}
