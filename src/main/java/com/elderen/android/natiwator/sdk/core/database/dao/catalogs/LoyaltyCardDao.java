/*
 * Looks up loyalty cards by exact number or by partner. Both queries leave out cards marked
 * deleted; the number lookup returns one card or null, the partner lookup every match.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Справочник "Карты лояльности" (владелец - вид карты лояльности)
 */
public class LoyaltyCardDao extends CatalogDao<OrmLoyaltyCard> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public LoyaltyCardDao(Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public LoyaltyCardDao(ConnectionSource connectionSource, Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The card with exactly that number, or null. */
    public OrmLoyaltyCard getByCardNumber(String cardNumber) throws SQLException {
        // Null or empty numbers return null before any query is built.
        if (cardNumber == null || cardNumber.isEmpty())
            return null;
        // The number is bound through SelectArg and must match in full; with several live matches
        // queryForFirst yields only one.
        return queryForFirst(queryBuilder().where()
                .eq(OrmLoyaltyCard.FIELD_CARD_NUMBER, new SelectArg(cardNumber))
                .and().eq(OrmCatalog.FIELD_DELETED, false)
                .prepare());
    }

    /** The partner's cards that are not deleted. */
    public List<OrmLoyaltyCard> getByPartner(OrmPartner partner) throws SQLException {
        // The partner object is passed as the column value, so the match uses the foreign field;
        // the list is empty when the partner has no live cards.
        return query(queryBuilder().where()
                .eq(OrmLoyaltyCard.FIELD_PARTNER, partner)
                .and().eq(OrmCatalog.FIELD_DELETED, false)
                .prepare());
    }
}
