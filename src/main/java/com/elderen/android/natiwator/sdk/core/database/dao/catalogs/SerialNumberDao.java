package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Серийные номера" (владелец - товар)
 */
public class SerialNumberDao extends CatalogDao<OrmSerialNumber> {
    public SerialNumberDao(Class<OrmSerialNumber> dataClass) throws SQLException {
        super(dataClass);
    }

    public SerialNumberDao(ConnectionSource connectionSource, Class<OrmSerialNumber> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
