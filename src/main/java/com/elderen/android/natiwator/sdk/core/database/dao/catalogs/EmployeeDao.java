package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Сотрудники" с настройками рабочего места: касса, валюта, организация, вид цен, склад
 */
public class EmployeeDao extends CatalogDao<OrmEmployee> {
    public EmployeeDao(Class<OrmEmployee> dataClass) throws SQLException {
        super(dataClass);
    }

    public EmployeeDao(ConnectionSource connectionSource, Class<OrmEmployee> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
