package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmContactInformation.
 */
public class ContactInformationDao extends ModelDao<OrmContactInformation> {
    public ContactInformationDao(Class<OrmContactInformation> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactInformationDao(ConnectionSource connectionSource, Class<OrmContactInformation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
