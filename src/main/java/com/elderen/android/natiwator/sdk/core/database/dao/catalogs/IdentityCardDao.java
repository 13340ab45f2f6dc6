/*
 * Looks up identity cards by PIN code or barcode. Both public lookups go through one private query
 * that skips empty input, binds the value as a parameter, ignores cards marked deleted and returns
 * the first match.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Карты идентификации" (владелец карты, например сотрудник, находится по PIN-коду)
 */
public class IdentityCardDao extends CatalogDao<OrmIdentityCard> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public IdentityCardDao(Class<OrmIdentityCard> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public IdentityCardDao(ConnectionSource connectionSource, Class<OrmIdentityCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The card with that PIN code, or null; an empty code finds none. */
    public OrmIdentityCard getByPinCode(String pinCode) throws SQLException {
        return getBy(OrmIdentityCard.FIELD_PIN_CODE, pinCode);
    }

    /** The card with that barcode (a scanned badge), or null. */
    public OrmIdentityCard getByBarcode(String barcode) throws SQLException {
        return getBy(OrmIdentityCard.FIELD_BARCODE, barcode);
    }

    /**
     * The column comes only from the two callers, so only the PIN code and barcode fields are ever
     * searched.
     */
    private OrmIdentityCard getBy(String column, String value) throws SQLException {
        // Null or empty input returns null without touching the database.
        if (value == null || value.isEmpty())
            return null;
        // SelectArg binds the value instead of putting it into the SQL text; if several live cards
        // match, queryForFirst returns just one and gives null when none do.
        return queryForFirst(queryBuilder().where()
                .eq(column, new SelectArg(value))
                .and().eq(OrmCatalog.FIELD_DELETED, false)
                .prepare());
    }
}
