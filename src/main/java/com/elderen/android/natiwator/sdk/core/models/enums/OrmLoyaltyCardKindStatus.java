/*
 * Gives loyalty-card kinds a two-state status, Valid or Invalid, as OrmEnumeration constants with
 * a code and a Russian name; OrmLoyaltyCardStatus uses the same codes for cards.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Статусы видов карт лояльности
 */
public class OrmLoyaltyCardKindStatus extends OrmEnumeration {
    public static final OrmLoyaltyCardKindStatus Valid = new OrmLoyaltyCardKindStatus("Valid", "Действует");
    public static final OrmLoyaltyCardKindStatus Invalid = new OrmLoyaltyCardKindStatus("Invalid", "Не действует");

    protected OrmLoyaltyCardKindStatus(String value, String name) {
        super(value, name);
    }
}
