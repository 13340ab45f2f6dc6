/*
 * Gives tenant accounts, the service's customer accounts, their own ModelDao. Both constructors
 * only forward the entity class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Учётная запись клиента сервиса (в базе платформы)
 */
public class TenantAccountDao extends ModelDao<OrmTenantAccount> {
    public TenantAccountDao(Class<OrmTenantAccount> dataClass) throws SQLException {
        super(dataClass);
    }

    public TenantAccountDao(ConnectionSource connectionSource, Class<OrmTenantAccount> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
