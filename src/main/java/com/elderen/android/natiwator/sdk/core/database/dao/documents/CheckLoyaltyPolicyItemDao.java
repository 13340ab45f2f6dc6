/*
 * Data access for a check's loyalty policy rows, inheriting everything from ModelDao; the two
 * constructors pass the model class, and optionally a connection source, on to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.OrmLoyaltyPolicyItem.
 */
public class CheckLoyaltyPolicyItemDao extends ModelDao<OrmCheck.OrmLoyaltyPolicyItem> {
    public CheckLoyaltyPolicyItemDao(Class<OrmCheck.OrmLoyaltyPolicyItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckLoyaltyPolicyItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmLoyaltyPolicyItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
