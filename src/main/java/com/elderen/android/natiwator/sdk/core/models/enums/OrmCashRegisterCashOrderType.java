/*
 * Defines the two cash order kinds, deposit and withdrawal, as fixed OrmEnumeration instances.
 * Each one pairs a stored value string with a Russian display label.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Виды кассовых ордеров
 */
public class OrmCashRegisterCashOrderType extends OrmEnumeration {
    public static final OrmCashRegisterCashOrderType Income = new OrmCashRegisterCashOrderType("Income", "Внесение");
    public static final OrmCashRegisterCashOrderType Outcome = new OrmCashRegisterCashOrderType("Outcome", "Изъятие");

    protected OrmCashRegisterCashOrderType(String value, String name) {
        super(value, name);
    }
}
