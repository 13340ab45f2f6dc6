/*
 * Data access for a check's product rows, with no members beyond ModelDao's; the constructors hand
 * the model class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmProductItem.
 */
public class CheckProductItemDao extends ModelDao<OrmCheck.OrmProductItem> {
    public CheckProductItemDao(Class<OrmCheck.OrmProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckProductItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
