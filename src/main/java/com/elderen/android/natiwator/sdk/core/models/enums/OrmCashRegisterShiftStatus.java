/*
 * Defines the open and closed cash register shift statuses as fixed OrmEnumeration instances, each
 * with a value string and a Russian label. The protected constructor limits new instances to this
 * package and subclasses.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы кассовых смен
 */
public class OrmCashRegisterShiftStatus extends OrmEnumeration {
    public static final OrmCashRegisterShiftStatus Open = new OrmCashRegisterShiftStatus("Open", "Открыта");
    public static final OrmCashRegisterShiftStatus Closed = new OrmCashRegisterShiftStatus("Closed", "Закрыта");

    protected OrmCashRegisterShiftStatus(String value, String name) {
        super(value, name);
    }
}
