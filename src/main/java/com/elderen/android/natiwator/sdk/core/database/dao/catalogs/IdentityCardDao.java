package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Карты идентификации" (владелец карты, например сотрудник, находится по PIN-коду)
 */
public class IdentityCardDao extends CatalogDao<OrmIdentityCard> {
    public IdentityCardDao(Class<OrmIdentityCard> dataClass) throws SQLException {
        super(dataClass);
    }

    public IdentityCardDao(ConnectionSource connectionSource, Class<OrmIdentityCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
