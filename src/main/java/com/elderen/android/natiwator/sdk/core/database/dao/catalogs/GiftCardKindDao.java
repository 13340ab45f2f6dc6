/*
 * Gives the gift card kind catalog a CatalogDao typed to OrmGiftCardKind, with no queries of its
 * own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды подарочных карт"
 */
public class GiftCardKindDao extends CatalogDao<OrmGiftCardKind> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public GiftCardKindDao(Class<OrmGiftCardKind> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public GiftCardKindDao(ConnectionSource connectionSource, Class<OrmGiftCardKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
