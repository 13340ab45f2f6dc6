/*
 * Data access for a check's prepayment rows, adding nothing to ModelDao; both constructors forward
 * the model class, and optionally a connection source, to it.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmPrepayItem.
 */
public class CheckPrepayItemDao extends ModelDao<OrmCheck.OrmPrepayItem> {
    public CheckPrepayItemDao(Class<OrmCheck.OrmPrepayItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckPrepayItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmPrepayItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
