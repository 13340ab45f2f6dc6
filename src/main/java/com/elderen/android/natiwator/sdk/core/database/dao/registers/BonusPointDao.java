/*
 * Gives bonus point register rows their own ModelDao. Both constructors only forward the entity
 * class, and optionally a connection source, to ModelDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmBonusPoint.
 */
public class BonusPointDao extends ModelDao<OrmBonusPoint> {
    public BonusPointDao(Class<OrmBonusPoint> dataClass) throws SQLException {
        super(dataClass);
    }

    public BonusPointDao(ConnectionSource connectionSource, Class<OrmBonusPoint> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
