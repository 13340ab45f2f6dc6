/*
 * Gives the partner catalog a CatalogDao typed to OrmPartner, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Контрагенты"
 */
public class PartnerDao extends CatalogDao<OrmPartner> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public PartnerDao(Class<OrmPartner> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public PartnerDao(ConnectionSource connectionSource, Class<OrmPartner> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
