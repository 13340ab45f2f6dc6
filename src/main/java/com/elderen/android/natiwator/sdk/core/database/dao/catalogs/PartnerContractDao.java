package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Договоры с контрагентами"
 */
public class PartnerContractDao extends CatalogDao<OrmPartnerContract> {
    public PartnerContractDao(Class<OrmPartnerContract> dataClass) throws SQLException {
        super(dataClass);
    }

    public PartnerContractDao(ConnectionSource connectionSource, Class<OrmPartnerContract> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
