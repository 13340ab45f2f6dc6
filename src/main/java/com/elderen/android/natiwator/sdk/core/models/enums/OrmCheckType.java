/*
 * Defines four check kinds, income and outcome plus a refund of each, as fixed OrmEnumeration
 * instances. Each one pairs a value string with a Russian label, and the protected constructor
 * keeps other code from adding kinds outside this package or subclasses.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Виды чеков (признаки расчёта)
 */
public class OrmCheckType extends OrmEnumeration {
    public static final OrmCheckType Income = new OrmCheckType("Income", "Приход");
    public static final OrmCheckType IncomeRefund = new OrmCheckType("IncomeRefund", "Возврат прихода");
    public static final OrmCheckType Outcome = new OrmCheckType("Outcome", "Расход");
    public static final OrmCheckType OutcomeRefund = new OrmCheckType("OutcomeRefund", "Возврат расхода");

    protected OrmCheckType(String value, String name) {
        super(value, name);
    }
}
