/*
 * Data access for service clients, with every operation inherited from CatalogDao; the two
 * constructors forward the model class, and optionally a connection source, to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Клиенты сервиса" (клиент в тестовом режиме получает все разрешения и эмулятор ККМ)
 */
public class TenantClientDao extends CatalogDao<OrmTenantClient> {
    public TenantClientDao(Class<OrmTenantClient> dataClass) throws SQLException {
        super(dataClass);
    }

    public TenantClientDao(ConnectionSource connectionSource, Class<OrmTenantClient> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
