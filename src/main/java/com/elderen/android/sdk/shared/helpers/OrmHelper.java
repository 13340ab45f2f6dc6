/*
 * Returns the key of a model or of an enumeration value, as an object or as text, and null for
 * anything else, null included.
 */
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;

/**
 * Keys of models and enumeration values.
 */
public final class OrmHelper {
    private OrmHelper() {
    }

    /** A model's id, an enumeration value's code, or null. */
    public static Object extractId(Object value) {
        // A model is tested first, so a value that is both a model and an enumeration yields its
        // id.
        if (value instanceof OrmModel)
            return ((OrmModel) value).getId();
        if (value instanceof OrmEnumeration)
            return ((OrmEnumeration) value).getValue();
        return null;
    }

    /** extractId as text, or null. */
    public static String extractStringId(Object value) {
        Object id = extractId(value);
        // A null key stays null rather than becoming the text null.
        return id != null ? id.toString() : null;
    }
}
