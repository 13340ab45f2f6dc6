/*
 * Writes one value of any supported type into a Bundle and reads it back. On the way in, a list of
 * Parcelables such as a model collection becomes a parcelable ArrayList; on the way out, such a
 * list becomes an OrmCollection. put picks the Bundle method from the value's runtime type in a
 * fixed order, so get of any stored list sees an ArrayList.
 */
package com.elderen.android.sdk.shared.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.elderen.android.sdk.core.types.OrmCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a value of any supported type into a Bundle under the key.
 */
public final class BundleHelper {
    private BundleHelper() {
    }

    /**
     * @param context unused by the types supported here; callers pass their activity or null
     * @throws IllegalArgumentException for a value of a type a Bundle can't hold
     */
    @SuppressWarnings("unchecked")
    public static void put(Context context, Bundle bundle, String key, Object value) {
        // Null is stored as a null String, so get returns null for it. The order of checks
        // matters: Bundle comes before Parcelable because a Bundle is Parcelable, and the list
        // test comes before Serializable because an ArrayList is Serializable. Short, Float, Byte
        // and other Serializable numbers fall through to putSerializable.
        if (value == null)
            bundle.putString(key, null);
        else if (value instanceof String)
            bundle.putString(key, (String) value);
        else if (value instanceof Boolean)
            bundle.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            bundle.putInt(key, (Integer) value);
        else if (value instanceof Long)
            bundle.putLong(key, (Long) value);
        else if (value instanceof Double)
            bundle.putDouble(key, (Double) value);
        else if (value instanceof Bundle)
            bundle.putBundle(key, (Bundle) value);
        else if (value instanceof Parcelable)
            bundle.putParcelable(key, (Parcelable) value);
        else if (value instanceof List && isParcelableList((List<?>) value))
            bundle.putParcelableArrayList(key, new ArrayList<>((List<? extends Parcelable>) value));
        else if (value instanceof CharSequence)
            bundle.putCharSequence(key, (CharSequence) value);
        else if (value instanceof Serializable)
            bundle.putSerializable(key, (Serializable) value);
        else
            throw new IllegalArgumentException("Cannot put " + value.getClass().getName() + " into a Bundle");
    }

    /**
     * The value under the key, as the screens' value stores hold it: a list of Parcelables (as
     * {@link #put} writes an OrmCollection) is read back into an OrmCollection.
     */
    @SuppressWarnings("unchecked")
    public static Object get(Bundle bundle, String key) {
        // Any ArrayList whose elements are all Parcelable comes back as an OrmCollection,
        // including an empty list and one stored some other way. Every other value, null included,
        // is returned as stored.
        Object value = bundle.get(key);
        if (value instanceof ArrayList && isParcelableList((List<?>) value))
            return new OrmCollection<>((List<Object>) value);
        return value;
    }

    /** A list of models (such as an OrmCollection) goes in as a list of Parcelables. */
    private static boolean isParcelableList(List<?> list) {
        // An empty list passes, so put stores an empty list as a parcelable list too; a single
        // element that is not Parcelable, or a null element, fails the check.
        for (Object element : list)
            if (!(element instanceof Parcelable))
                return false;
        return true;
    }
}
