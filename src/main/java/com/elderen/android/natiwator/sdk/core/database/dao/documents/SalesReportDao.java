/*
 * Gives sales report documents a DAO on the DocumentDao base, so they share the behaviour of the
 * other documents. Both constructors only forward the entity class, and optionally a connection
 * source, to DocumentDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmSalesReport.
 */
public class SalesReportDao extends DocumentDao<OrmSalesReport> {
    public SalesReportDao(Class<OrmSalesReport> dataClass) throws SQLException {
        super(dataClass);
    }

    public SalesReportDao(ConnectionSource connectionSource, Class<OrmSalesReport> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
