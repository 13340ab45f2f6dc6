/*
 * Classifies catalog items as goods, service or gift card through OrmEnumeration constants, each
 * with a code equal to its field name and a Russian name.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Типы номенклатуры
 */
public class OrmProductType extends OrmEnumeration {
    public static final OrmProductType Goods = new OrmProductType("Goods", "Товар");
    public static final OrmProductType Service = new OrmProductType("Service", "Услуга");
    public static final OrmProductType GiftCard = new OrmProductType("GiftCard", "Подарочная карта");

    protected OrmProductType(String value, String name) {
        super(value, name);
    }
}
