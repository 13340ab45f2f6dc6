/*
 * Reads named constants from the OrmConstant table. The static lookup gets the OrmConstant DAO
 * from ProjectHelper, so callers need no DAO instance of their own. The typed overload puts a
 * default value over that lookup, and the constructors only forward to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Константа: именованное значение учётной записи (флаг или ссылка на элемент справочника)
 */
public class ConstantDao extends ModelDao<OrmConstant> {
    public ConstantDao(Class<OrmConstant> dataClass) throws SQLException {
        super(dataClass);
    }

    public ConstantDao(ConnectionSource connectionSource, Class<OrmConstant> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The value of the open account's constant of that name, as its type says: a Boolean, a
     * String, an OrmDecimal or the referenced model. Null when no account is open, or the
     * constant or its value is missing.
     */
    public static Object getPredefinedConstant(String name) {
        try {
            // The DAO comes from the project helper, and a null DAO is treated like a missing
            // constant.
            ModelDao<OrmConstant> dao = ProjectHelper.instance().getDao(OrmConstant.class);
            if (dao == null)
                return null;
            // SelectArg binds the name as a parameter, so quotes in a name need no escaping. When
            // several rows share a name, only the first row returned counts.
            OrmConstant constant = dao.queryForFirst(dao.queryBuilder()
                    .where().eq(OrmConstant.FIELD_NAME, new SelectArg(name)).prepare());
            return constant != null ? constant.fetchValue() : null;
        } catch (SQLException e) {
            // A failed query is printed and reported as null, the same as an absent constant.
            e.printStackTrace();
            return null;
        }
    }

    /** The value of the constant of that name, or defaultValue when it has none. */
    @SuppressWarnings("unchecked")
    public static <T> T getPredefinedConstant(String name, T defaultValue) {
        // A stored null and a missing constant look the same here, and both give defaultValue. The
        // cast is unchecked, so a value of another type fails only where the caller uses it. For
        // example, getPredefinedConstant("x", false) that finds a String throws ClassCastException
        // at the caller's Boolean assignment.
        Object value = getPredefinedConstant(name);
        return value != null ? (T) value : defaultValue;
    }
}
