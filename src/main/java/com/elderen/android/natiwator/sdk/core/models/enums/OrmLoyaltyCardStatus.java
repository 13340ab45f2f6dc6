/*
 * Gives loyalty cards a Valid or Invalid status, each constant pairing its code string with a
 * Russian name; the codes match those of OrmLoyaltyCardKindStatus, yet the two types stay
 * distinct.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы карт лояльности
 */
public class OrmLoyaltyCardStatus extends OrmEnumeration {
    public static final OrmLoyaltyCardStatus Valid = new OrmLoyaltyCardStatus("Valid", "Действует");
    public static final OrmLoyaltyCardStatus Invalid = new OrmLoyaltyCardStatus("Invalid", "Не действует");

    protected OrmLoyaltyCardStatus(String value, String name) {
        super(value, name);
    }
}
