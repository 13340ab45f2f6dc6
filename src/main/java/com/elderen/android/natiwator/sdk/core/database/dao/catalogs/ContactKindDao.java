/*
 * Gives the contact kind catalog a CatalogDao typed to OrmContactKind, with no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Виды контактной информации"
 */
public class ContactKindDao extends CatalogDao<OrmContactKind> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public ContactKindDao(Class<OrmContactKind> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public ContactKindDao(ConnectionSource connectionSource, Class<OrmContactKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
