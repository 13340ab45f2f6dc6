/*
 * Lists the four customer-order states, New, Confirmed, Completed and Canceled, as constants that
 * each carry a code string and a Russian name for OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы заказов покупателей
 */
public class OrmCustomerOrderStatus extends OrmEnumeration {
    public static final OrmCustomerOrderStatus New = new OrmCustomerOrderStatus("New", "Новый");
    public static final OrmCustomerOrderStatus Confirmed = new OrmCustomerOrderStatus("Confirmed", "Подтверждён");
    public static final OrmCustomerOrderStatus Completed = new OrmCustomerOrderStatus("Completed", "Выполнен");
    public static final OrmCustomerOrderStatus Canceled = new OrmCustomerOrderStatus("Canceled", "Отменён");

    /**
     * Because the constructor is protected, further states can be added only by subclasses or by
     * code in this package.
     */
    protected OrmCustomerOrderStatus(String value, String name) {
        super(value, name);
    }
}
