/*
 * Gives the coupon catalog a CatalogDao typed to OrmCoupon, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Купоны"
 */
public class CouponDao extends CatalogDao<OrmCoupon> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public CouponDao(Class<OrmCoupon> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public CouponDao(ConnectionSource connectionSource, Class<OrmCoupon> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
