/*
 * Data access for a check's package barcode rows, adding nothing to ModelDao; each constructor
 * forwards the model class, and optionally a connection source, to ModelDao unchanged.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmPackageBarcodeItem.
 */
public class CheckPackageBarcodeItemDao extends ModelDao<OrmCheck.OrmPackageBarcodeItem> {
    public CheckPackageBarcodeItemDao(Class<OrmCheck.OrmPackageBarcodeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckPackageBarcodeItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmPackageBarcodeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
