package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Карты лояльности" (владелец - вид карты лояльности)
 */
public class LoyaltyCardDao extends CatalogDao<OrmLoyaltyCard> {
    public LoyaltyCardDao(Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(dataClass);
    }

    public LoyaltyCardDao(ConnectionSource connectionSource, Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
