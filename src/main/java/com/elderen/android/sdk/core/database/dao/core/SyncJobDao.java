/*
 * DAO of OrmSyncJob rows with nothing of its own: creating, storing with relations, deleted-row
 * filtering and the editing flags all come unchanged from ModelDao.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The queue of models to send to the server.
 */
public class SyncJobDao extends ModelDao<OrmSyncJob> {

    public SyncJobDao(Class<OrmSyncJob> dataClass) throws SQLException {
        super(dataClass);
    }

    public SyncJobDao(ConnectionSource connectionSource, Class<OrmSyncJob> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
