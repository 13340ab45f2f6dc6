/*
 * Gives the loyalty card kind catalog a CatalogDao typed to OrmLoyaltyCardKind, with no queries of
 * its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды карт лояльности"
 */
public class LoyaltyCardKindDao extends CatalogDao<OrmLoyaltyCardKind> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public LoyaltyCardKindDao(Class<OrmLoyaltyCardKind> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public LoyaltyCardKindDao(ConnectionSource connectionSource, Class<OrmLoyaltyCardKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
