/*
 * Gives the loyalty policy catalog a CatalogDao typed to OrmLoyaltyPolicy, with no queries of its
 * own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Правила программ лояльности"
 */
public class LoyaltyPolicyDao extends CatalogDao<OrmLoyaltyPolicy> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public LoyaltyPolicyDao(Class<OrmLoyaltyPolicy> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public LoyaltyPolicyDao(ConnectionSource connectionSource, Class<OrmLoyaltyPolicy> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
