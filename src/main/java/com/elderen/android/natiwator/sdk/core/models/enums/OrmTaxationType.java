/*
 * Enumerates taxation systems as OrmEnumeration constants; ProductItem writes a constant's
 * getValue() to a parcel and reads it back with OrmEnumeration.valueOf.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Системы налогообложения
 */
public class OrmTaxationType extends OrmEnumeration {
    public static final OrmTaxationType OSN = new OrmTaxationType("OSN", "ОСН");
    public static final OrmTaxationType USNIncome = new OrmTaxationType("USNIncome", "УСН доход");
    public static final OrmTaxationType USNIncomeOutcome = new OrmTaxationType("USNIncomeOutcome", "УСН доход минус расход");
    public static final OrmTaxationType ENVD = new OrmTaxationType("ENVD", "ЕНВД");
    public static final OrmTaxationType ESN = new OrmTaxationType("ESN", "ЕСХН");
    public static final OrmTaxationType Patent = new OrmTaxationType("Patent", "Патент");

    /**
     * For every constant the first argument equals the field name; the second is a Russian name.
     */
    protected OrmTaxationType(String value, String name) {
        super(value, name);
    }
}
