/*
 * Typed wrappers over one account's SharedPreferences: each subclass maps its value type to one
 * key through read and write, and the base class adds the default, removal on null and change
 * notices. get reads only when an account is open and the key exists; set reads the old value
 * first, writes through an editor and then tells every observer. Model-valued preferences keep a
 * reference text made of the class name and id, and load the model again through ProjectHelper's
 * DAO on each read.
 */
package com.elderen.android.sdk.core.models;

import android.content.SharedPreferences;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.dao.Dao;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A setting of the open account, kept in its SharedPreferences under a key, with a default value
 * that reset() writes. get() and set(value) work on the open account (ProjectHelper.instance()).
 */
public abstract class OrmPreference<T> implements Observable<OrmPreference.PreferenceObserver<T>> {

    /** Told of each value that set() stores. */
    public interface PreferenceObserver<T> {
        void onChange(T oldValue, T newValue);
    }

    private final String key;
    private final T defaultValue;
    /**
     * Copy-on-write, so an observer may register or unregister others while set is notifying
     * without breaking the loop.
     */
    private final List<PreferenceObserver<T>> observers = new CopyOnWriteArrayList<>();

    protected OrmPreference(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The stored value; the default when the key is absent or no account is open. */
    public T get(ProjectHelper projectHelper) {
        // No open account means no preferences to read, so callers get the default rather than a
        // failure.
        if (projectHelper.getAccount() == null)
            return defaultValue;
        SharedPreferences preferences = projectHelper.getPreferences();
        // Checking contains first means read() only meets a key that exists, though it may still
        // return null, as when a stored value can't be used.
        return preferences.contains(key) ? read(preferences) : defaultValue;
    }

    public T get() {
        return get(ProjectHelper.instance());
    }

    /** Stores the value (null removes the key, so get() gives the default again). */
    public void set(ProjectHelper projectHelper, T value) {
        // The old value is read before the edit, so observers get what get() returned just before.
        T oldValue = get(projectHelper);
        SharedPreferences.Editor editor = projectHelper.getPreferences().edit();
        // Observers are told null as the new value, though get() afterwards gives the default.
        if (value == null)
            editor.remove(key);
        else
            write(editor, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so get() right after sees the new value.
        editor.apply();
        // Every set notifies, even when the value is unchanged.
        for (PreferenceObserver<T> observer : observers)
            observer.onChange(oldValue, value);
    }

    public void set(T value) {
        set(ProjectHelper.instance(), value);
    }

    /** Writes the default value. */
    public void reset(ProjectHelper projectHelper) {
        // reset doesn't notify observers, unlike set.
        SharedPreferences.Editor editor = projectHelper.getPreferences().edit();
        if (defaultValue == null)
            editor.putString(key, null);
        else
            write(editor, defaultValue);
        editor.apply();
    }

    @Override
    public void registerObserver(PreferenceObserver<T> observer) {
        // Registering the same observer twice has no effect, and null is ignored.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void unregisterObserver(PreferenceObserver<T> observer) {
        observers.remove(observer);
    }

    protected abstract T read(SharedPreferences preferences);

    protected abstract void write(SharedPreferences.Editor editor, T value);

    public static class OrmBooleanPreference extends OrmPreference<Boolean> {
        public OrmBooleanPreference(String key, Boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override protected Boolean read(SharedPreferences preferences) {
            // Boolean.TRUE.equals turns a null default into false for getBoolean.
            return preferences.getBoolean(getKey(), Boolean.TRUE.equals(getDefaultValue()));
        }

        @Override protected void write(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(getKey(), value);
        }
    }

    public static class OrmIntPreference extends OrmPreference<Integer> {
        public OrmIntPreference(String key, Integer defaultValue) {
            super(key, defaultValue);
        }

        @Override protected Integer read(SharedPreferences preferences) {
            // getInt needs a primitive fallback, so a null default becomes 0.
            return preferences.getInt(getKey(), getDefaultValue() != null ? getDefaultValue() : 0);
        }

        @Override protected void write(SharedPreferences.Editor editor, Integer value) {
            editor.putInt(getKey(), value);
        }
    }

    public static class OrmStringPreference extends OrmPreference<String> {
        public OrmStringPreference(String key, String defaultValue) {
            super(key, defaultValue);
        }

        @Override protected String read(SharedPreferences preferences) {
            return preferences.getString(getKey(), getDefaultValue());
        }

        @Override protected void write(SharedPreferences.Editor editor, String value) {
            editor.putString(getKey(), value);
        }
    }

    /** Stored as milliseconds. */
    public static class OrmDateTimePreference extends OrmPreference<DateTime> {
        public OrmDateTimePreference(String key, DateTime defaultValue) {
            super(key, defaultValue);
        }

        @Override protected DateTime read(SharedPreferences preferences) {
            Object value = preferences.getAll().get(getKey());
            // Only a stored long counts; a value of any other type reads as null, not as the
            // default.
            return value instanceof Long ? new DateTime(value) : null;
        }

        @Override protected void write(SharedPreferences.Editor editor, DateTime value) {
            // Example: a time one second after the epoch is stored as 1000.
            editor.putLong(getKey(), value.getMillis());
        }
    }

    /** Stored as the enumeration value's code. */
    public static class OrmEnumerationPreference<E extends OrmEnumeration> extends OrmPreference<E> {
        private final Class<E> type;

        public OrmEnumerationPreference(Class<E> type, String key, E defaultValue) {
            super(key, defaultValue);
            this.type = type;
        }

        @Override protected E read(SharedPreferences preferences) {
            return OrmEnumeration.valueOf(type, preferences.getString(getKey(), null));
        }

        @Override protected void write(SharedPreferences.Editor editor, E value) {
            editor.putString(getKey(), value.getValue());
        }
    }

    public static class OrmEnumerationSetPreference<E extends OrmEnumeration> extends OrmPreference<Set<E>> {
        private final Class<E> type;

        public OrmEnumerationSetPreference(Class<E> type, String key, Set<E> defaultValue) {
            super(key, defaultValue);
            this.type = type;
        }

        @Override protected Set<E> read(SharedPreferences preferences) {
            Set<String> codes = preferences.getStringSet(getKey(), null);
            if (codes == null)
                return null;
            Set<E> result = new HashSet<>();
            for (String code : codes) {
                // Codes with no value in the class are dropped, so the set read back can be
                // smaller than the one stored.
                E value = OrmEnumeration.valueOf(type, code);
                if (value != null)
                    result.add(value);
            }
            return result;
        }

        @Override protected void write(SharedPreferences.Editor editor, Set<E> value) {
            // Stored sets keep no order; a HashSet is written and read back.
            Set<String> codes = new HashSet<>();
            for (E e : value)
                codes.add(e.getValue());
            editor.putStringSet(getKey(), codes);
        }
    }

    /** A set of a Java enum, stored by constant names. */
    public static class OrmEnumSetPreference<E extends Enum<E>> extends OrmPreference<Set<E>> {
        private final Class<E> type;

        public OrmEnumSetPreference(Class<E> type, String key, Set<E> defaultValue) {
            super(key, defaultValue);
            this.type = type;
        }

        @Override protected Set<E> read(SharedPreferences preferences) {
            Set<String> names = preferences.getStringSet(getKey(), null);
            if (names == null)
                return null;
            Set<E> result = new HashSet<>();
            for (String name : names) {
                try {
                    // Enum.valueOf throws IllegalArgumentException for unknown names; those
                    // entries are skipped so the rest still load.
                    result.add(Enum.valueOf(type, name));
                } catch (IllegalArgumentException ignored) {
                    // a constant that is gone
                }
            }
            return result;
        }

        @Override protected void write(SharedPreferences.Editor editor, Set<E> value) {
            Set<String> names = new HashSet<>();
            for (E e : value)
                names.add(e.name());
            editor.putStringSet(getKey(), names);
        }
    }

    /** A model of the open account's database, stored as "class name:id". */
    public static class OrmModelPreference<M extends OrmModel> extends OrmPreference<M> {
        public OrmModelPreference(String key, M defaultValue) {
            super(key, defaultValue);
        }

        @Override protected M read(SharedPreferences preferences) {
            // Loads the model again on every read, so a model deleted from the database reads as
            // null.
            return load(preferences.getString(getKey(), null));
        }

        @Override protected void write(SharedPreferences.Editor editor, M value) {
            editor.putString(getKey(), reference(value));
        }
    }

    /** A list of models, stored in order as "class name:id" separated by ";". */
    public static class OrmModelListPreference<M extends OrmModel> extends OrmPreference<List<M>> {
        /** Without a default, a list that was never stored reads as an empty one (screens copy it). */
        public OrmModelListPreference(String key, List<M> defaultValue) {
            // The default is fixed when the preference is built: a null argument becomes an
            // immutable empty list.
            super(key, defaultValue != null ? defaultValue : java.util.Collections.<M>emptyList());
        }

        @Override protected List<M> read(SharedPreferences preferences) {
            String stored = preferences.getString(getKey(), null);
            // A missing key reads as null here; get() has already turned a missing key into the
            // default.
            if (stored == null)
                return null;
            List<M> result = new ArrayList<>();
            // Example: an empty list is written as the empty string, which splits into one empty
            // reference that load turns into null, so it reads back empty.
            for (String reference : stored.split(";")) {
                M model = load(reference);
                // References to models that no longer load are dropped, keeping the order of the
                // rest.
                if (model != null)
                    result.add(model);
            }
            return result;
        }

        @Override protected void write(SharedPreferences.Editor editor, List<M> value) {
            StringBuilder sb = new StringBuilder();
            for (M model : value) {
                if (sb.length() > 0)
                    sb.append(';');
                sb.append(reference(model));
            }
            editor.putString(getKey(), sb.toString());
        }
    }

    static String reference(OrmModel model) {
        // Uses the runtime class, so a subclass instance is stored under its own class name.
        return model.getClass().getName() + ":" + model.getId();
    }

    /** The model a reference names, or null when it is gone. */
    @SuppressWarnings("unchecked")
    static <M extends OrmModel> M load(String reference) {
        // An empty or absent reference reads as null without touching the database.
        if (reference == null || reference.isEmpty())
            return null;
        // Splits at the last colon, which the class name never contains, leaving the UUID text
        // after it.
        int colon = reference.lastIndexOf(':');
        try {
            Class<M> type = (Class<M>) Class.forName(reference.substring(0, colon));
            // The DAO comes from the open account through ProjectHelper.instance(), whichever
            // helper the preference was read with.
            Dao<M, UUID> dao = (Dao<M, UUID>) ProjectHelper.instance().getDao(type);
            return dao != null ? dao.queryForId(UUID.fromString(reference.substring(colon + 1))) : null;
        } catch (ClassNotFoundException | SQLException | IllegalArgumentException e) {
            // A missing class, a bad UUID or a failed query is printed and read as null, like a
            // deleted model.
            e.printStackTrace();
            return null;
        }
    }
}
