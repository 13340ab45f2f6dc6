package com.elderen.android.sdk.shared.adapters;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;

/**
 * The conditions that the statements have put on a QueryBuilder so far. OrmLite's where() starts
 * new conditions (dropping those before), so a statement that narrows the query reads the
 * existing ones here and joins its own to them.
 */
public final class QueryWheres {

    private static final Field WHERE_FIELD;

    static {
        try {
            WHERE_FIELD = StatementBuilder.class.getDeclaredField("where");
            WHERE_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private QueryWheres() {
    }

    /**
     * The builder's conditions with one complete clause, null when it has none.
     */
    @SuppressWarnings("unchecked")
    public static <T, ID> Where<T, ID> current(StatementBuilder<T, ID> builder) {
        try {
            Where<T, ID> where = (Where<T, ID>) WHERE_FIELD.get(builder);
            if (where == null)
                return null;
            where.getStatement();
            return where;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            // no clause yet, or one left open
            return null;
        }
    }

    /**
     * The builder's conditions to add to: the existing ones, else new ones.
     */
    public static <T, ID> Where<T, ID> narrow(StatementBuilder<T, ID> builder) {
        Where<T, ID> where = current(builder);
        return where != null ? where : builder.where();
    }
}
