/*
 * Defines the two check statuses, pending and closed, as fixed OrmEnumeration instances that pair
 * a value string with a Russian label.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы чеков
 */
public class OrmCheckStatus extends OrmEnumeration {
    public static final OrmCheckStatus Pending = new OrmCheckStatus("Pending", "Отложен");
    public static final OrmCheckStatus Closed = new OrmCheckStatus("Closed", "Закрыт");

    protected OrmCheckStatus(String value, String name) {
        super(value, name);
    }
}
