/*
 * Gives package marking codes their own ModelDao; each code is tied to a document line through the
 * line's key. Both constructors only forward the entity class, and optionally a connection source,
 * to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Код маркировки упаковки, привязанный к строке документа (binding_key - идентификатор строки)
 */
public class PackageBarcodeItemDao extends ModelDao<PackageBarcodeItem> {
    public PackageBarcodeItemDao(Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PackageBarcodeItemDao(ConnectionSource connectionSource, Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
