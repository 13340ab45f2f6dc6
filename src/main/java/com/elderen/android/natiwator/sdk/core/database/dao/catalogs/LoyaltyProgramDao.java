/*
 * Gives the loyalty program catalog a CatalogDao typed to OrmLoyaltyProgram, with no queries of
 * its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Программы лояльности"
 */
public class LoyaltyProgramDao extends CatalogDao<OrmLoyaltyProgram> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public LoyaltyProgramDao(Class<OrmLoyaltyProgram> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public LoyaltyProgramDao(ConnectionSource connectionSource, Class<OrmLoyaltyProgram> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
