/*
 * Base for enumerations written as constant instances of a subclass rather than Java enums; each
 * value has a stored code and a display name. enumListByType finds the values by reflection over
 * the subclass's public static final fields, and valueOf scans that list for a code. Equality and
 * hashing use only the class and the code, so two instances with the same code are equal even when
 * their names differ.
 */
package com.elderen.android.sdk.core.models.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Перечисление: фиксированный набор значений, объявленных в подклассе как public static final
 * поля его же типа. Значение хранится в базе своим кодом (getValue()); показывается именем.
 */
public abstract class OrmEnumeration implements Serializable {
    private final String value;
    private final String name;

    protected OrmEnumeration(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The code stored in the database and sent to the server. */
    public String getValue() {
        return value;
    }

    /** The name shown to the user. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so an instance of a subclass never equals a constant of
        // its parent type. Codes must be non-null, because both equals and hashCode call methods
        // on value.
        return o != null && o.getClass() == getClass() && value.equals(((OrmEnumeration) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** The values the type declares, in the order of declaration. */
    @SuppressWarnings("unchecked")
    public static <T extends OrmEnumeration> List<T> enumListByType(Class<T> type) {
        List<T> result = new ArrayList<>();
        // Only fields declared on the type itself count; constants inherited from a superclass are
        // not listed.
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // The field's type must be the type or a subtype of it, so constants of other types,
            // such as strings, are skipped.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
                    && type.isAssignableFrom(field.getType())) {
                try {
                    // Passing null reads the static value; a constant that is still null is left
                    // out.
                    Object value = field.get(null);
                    if (value != null)
                        result.add((T) value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /** The value of the type with the given code, or null. */
    public static <T extends OrmEnumeration> T valueOf(Class<T> type, String value) {
        // A null code returns null without any reflection.
        if (value == null)
            return null;
        // Each call rebuilds the list by reflection, so a lookup costs time linear in the number
        // of constants; if two constants share a code, the first one found wins.
        for (T t : enumListByType(type))
            if (t.getValue().equals(value))
                return t;
        return null;
    }
}
