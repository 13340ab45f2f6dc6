/*
 * Data access for a check's bonus point income rows, built on ModelDao with no members of its own;
 * both constructors hand the model class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmBonusPointIncomeItem.
 */
public class CheckBonusPointIncomeItemDao extends ModelDao<OrmCheck.OrmBonusPointIncomeItem> {
    public CheckBonusPointIncomeItemDao(Class<OrmCheck.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckBonusPointIncomeItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmBonusPointIncomeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
