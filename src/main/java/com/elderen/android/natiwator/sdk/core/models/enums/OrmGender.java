/*
 * Holds the two gender constants; each is a code string equal to its field name plus a Russian
 * name.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Пол
 */
public class OrmGender extends OrmEnumeration {
    public static final OrmGender Male = new OrmGender("Male", "Мужской");
    public static final OrmGender Female = new OrmGender("Female", "Женский");

    protected OrmGender(String value, String name) {
        super(value, name);
    }
}
