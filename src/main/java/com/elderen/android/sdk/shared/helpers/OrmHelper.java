package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;

/**
 * Keys of models and enumeration values.
 */
public final class OrmHelper {
    private OrmHelper() {
    }

    /** A model's id, an enumeration value's code, or null. */
    public static Object extractId(Object value) {
        if (value instanceof OrmModel)
            return ((OrmModel) value).getId();
        if (value instanceof OrmEnumeration)
            return ((OrmEnumeration) value).getValue();
        return null;
    }

    /**
     * The builder's current where clause, made when it has none; unlike builder.where(), it keeps
     * the conditions already given (such as those of ModelDao.defaultBuilder()).
     */
    @SuppressWarnings("unchecked")
    public static <T, ID> Where<T, ID> where(StatementBuilder<T, ID> builder) {
        try {
            Field field = StatementBuilder.class.getDeclaredField("where");
            field.setAccessible(true);
            Where<T, ID> where = (Where<T, ID>) field.get(builder);
            return where != null ? where : builder.where();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** extractId as text, or null. */
    public static String extractStringId(Object value) {
        Object id = extractId(value);
        return id != null ? id.toString() : null;
    }
}
