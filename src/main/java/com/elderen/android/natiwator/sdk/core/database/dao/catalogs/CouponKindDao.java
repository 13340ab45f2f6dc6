/*
 * Gives the coupon kind catalog a CatalogDao typed to OrmCouponKind, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды купонов"
 */
public class CouponKindDao extends CatalogDao<OrmCouponKind> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CouponKindDao(Class<OrmCouponKind> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CouponKindDao(ConnectionSource connectionSource, Class<OrmCouponKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
