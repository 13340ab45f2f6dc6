package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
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
}
