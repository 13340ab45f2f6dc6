/*
 * Binds one column of a model by reflection. The constructor finds the field once, get reads it,
 * and set prefers the model's public setter so that the model's own logic runs. While this value
 * is active, change events come from the model's field observers, filtered to the column by
 * OrmKeyValueObserver and forwarded through notifyChange.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A field of a model, named by its column. get() reads the field; set() writes it through the
 * model's setter (set + the field's name), so the model marks itself dirty and tells its
 * observers; a field without a setter is written in place and announced the same way. The
 * observers hear every change of the field, whoever makes it.
 *
 * @param <M> the model type
 * @param <T> the type of the field
 */
public class OrmModelObservable<M extends OrmModel, T> extends OrmComputedObservable<T> {
    private final M model;
    private final String column;
    private final Field field;

    private final OrmKeyValueObserver<M, T> fieldObserver = new OrmKeyValueObserver<M, T>() {
        @Override
        public String getKey() {
            return column;
        }

        @Override
        public void onChange(M object, String key, T oldValue, T newValue) {
            notifyChange(oldValue, newValue);
        }
    };

    public OrmModelObservable(M model, String column) {
        this.model = model;
        this.column = column;
        // A null model or an unknown column leaves field null; get then returns null and set does
        // nothing.
        this.field = model != null ? findField(model.getClass(), column) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (field == null)
            return null;
        try {
            return (T) field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void set(T value) {
        if (field == null)
            return;
        try {
            // The setter is chosen by the runtime type of the value, so a value its parameter
            // cannot take falls through to the direct write below.
            Method setter = findSetter(model.getClass(), field, value);
            if (setter != null) {
                setter.invoke(model, value);
                return;
            }
            Object oldValue = field.get(model);
            // A null cannot go into a primitive field that has no setter, so the field keeps its
            // value and nothing is announced.
            if (value == null && field.getType().isPrimitive())
                return;
            field.set(model, value);
            // Looked up on OrmModel itself and made accessible, so a direct write reaches the
            // model's field observers, this value's fieldObserver among them.
            Method notify = OrmModel.class.getDeclaredMethod("notifyFieldChanged", String.class, Object.class, Object.class);
            notify.setAccessible(true);
            notify.invoke(model, column, oldValue, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(column, e);
        }
    }

    /** The declared type of the field; null when the model has no such column. */
    Class<?> getType() {
        return field != null ? field.getType() : null;
    }

    @Override
    protected void onActive() {
        if (model != null)
            model.registerObserver(fieldObserver);
    }

    @Override
    protected void onInactive() {
        if (model != null)
            model.unregisterObserver(fieldObserver);
    }

    /** The field stored under the column, else the field named as the column in camel case. */
    private static Field findField(Class<?> type, String column) {
        String camelCase = toCamelCase(column);
        Field byName = null;
        // Walks the class and its superclasses up to Object. An exact column match returns at
        // once; the first name match is kept only as a fallback for when no column matches
        // anywhere.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                DatabaseField annotation = f.getAnnotation(DatabaseField.class);
                // An empty columnName counts as the field's own name.
                String name = annotation != null && !annotation.columnName().isEmpty() ? annotation.columnName() : f.getName();
                if (name.equals(column)) {
                    f.setAccessible(true);
                    return f;
                }
                if (byName == null && (f.getName().equals(camelCase) || f.getName().equals(column)))
                    byName = f;
            }
        }
        if (byName != null)
            byName.setAccessible(true);
        return byName;
    }

    private static String toCamelCase(String column) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        // Example: parent_id gives parentId. Each underscore is dropped and uppercases the next
        // character, so a leading underscore capitalises the first letter and a trailing one is
        // simply lost.
        for (char ch : column.toCharArray()) {
            if (ch == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        return sb.toString();
    }

    private static Method findSetter(Class<?> type, Field field, Object value) {
        // Example: field count gives setCount. getMethods lists public methods only, inherited
        // ones included.
        String name = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1)
                continue;
            Class<?> parameter = box(method.getParameterTypes()[0]);
            // A null fits only a non-primitive parameter. Otherwise the boxed parameter type must
            // accept the value, so an Integer matches setCount(int) but a Long does not.
            if (value == null ? !method.getParameterTypes()[0].isPrimitive() : parameter.isInstance(value))
                return method;
        }
        return null;
    }

    /**
     * Gives the wrapper class so that isInstance can test boxed values; char is the only primitive
     * left after the checks, so it ends at Character.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == boolean.class)
            return Boolean.class;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == double.class)
            return Double.class;
        if (type == float.class)
            return Float.class;
        if (type == short.class)
            return Short.class;
        if (type == byte.class)
            return Byte.class;
        return Character.class;
    }
}
