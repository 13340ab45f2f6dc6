/*
 * Defines the kinds of contact information as shared OrmEnumeration constants; each passes a code
 * string equal to its field name and a Russian name to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Типы контактной информации
 */
public class OrmContactType extends OrmEnumeration {
    public static final OrmContactType Phone = new OrmContactType("Phone", "Телефон");
    public static final OrmContactType Email = new OrmContactType("Email", "Электронная почта");
    public static final OrmContactType Address = new OrmContactType("Address", "Адрес");
    public static final OrmContactType Web = new OrmContactType("Web", "Веб-страница");
    public static final OrmContactType Other = new OrmContactType("Other", "Другое");

    /**
     * The constructor is protected, so other kinds can come only from subclasses or code in this
     * package.
     */
    protected OrmContactType(String value, String name) {
        super(value, name);
    }
}
