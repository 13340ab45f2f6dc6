package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.
 */
public class CheckDao extends DocumentDao<OrmCheck> {
    public CheckDao(Class<OrmCheck> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckDao(ConnectionSource connectionSource, Class<OrmCheck> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
