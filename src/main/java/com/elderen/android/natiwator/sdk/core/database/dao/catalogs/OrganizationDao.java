/*
 * Gives the organization catalog a CatalogDao typed to OrmOrganization, with no queries of its
 * own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Организации"
 */
public class OrganizationDao extends CatalogDao<OrmOrganization> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public OrganizationDao(Class<OrmOrganization> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public OrganizationDao(ConnectionSource connectionSource, Class<OrmOrganization> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
