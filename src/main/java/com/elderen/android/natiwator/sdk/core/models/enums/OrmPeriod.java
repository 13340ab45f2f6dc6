/*
 * Names the periods that filter lists and reports, Today, Yesterday, Week, Month and Period, as
 * OrmEnumeration constants with a code string and a Russian name.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Периоды отбора списков и отчётов
 */
public class OrmPeriod extends OrmEnumeration {
    public static final OrmPeriod Today = new OrmPeriod("Today", "Сегодня");
    public static final OrmPeriod Yesterday = new OrmPeriod("Yesterday", "Вчера");
    public static final OrmPeriod Week = new OrmPeriod("Week", "Неделя");
    public static final OrmPeriod Month = new OrmPeriod("Month", "Месяц");
    public static final OrmPeriod Period = new OrmPeriod("Period", "Период");

    /**
     * The protected constructor keeps the set closed outside this package and its subclasses.
     */
    protected OrmPeriod(String value, String name) {
        super(value, name);
    }
}
