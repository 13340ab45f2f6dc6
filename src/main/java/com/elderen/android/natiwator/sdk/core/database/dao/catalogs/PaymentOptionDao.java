/*
 * Gives the payment option catalog a CatalogDao typed to OrmPaymentOption, with no queries of its
 * own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Варианты оплаты"
 */
public class PaymentOptionDao extends CatalogDao<OrmPaymentOption> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public PaymentOptionDao(Class<OrmPaymentOption> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public PaymentOptionDao(ConnectionSource connectionSource, Class<OrmPaymentOption> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
