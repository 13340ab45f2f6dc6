/*
 * Stores employees and finds the one tied to the open account. fetchEmployee reads the account
 * from the ProjectHelper singleton, parses its owner id as a UUID and looks the employee up by
 * primary key, returning null at each step that cannot go on.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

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

    /**
     * The employee working on this device: the user of the open account (its owner id). Null
     * when no account is open or the account's user is no employee here.
     */
    public OrmEmployee fetchEmployee() throws SQLException {
        // The account is global state, so the result changes when another account is opened.
        OrmAccount account = ProjectHelper.instance().getAccount();
        // Nothing to look up without an account or an owner id.
        if (account == null || account.getOwnerId() == null)
            return null;
        try {
            // queryForId gives null when no employee has that id.
            return queryForId(UUID.fromString(account.getOwnerId()));
        } catch (IllegalArgumentException e) {
            // UUID.fromString rejects text that is not a UUID, e.g. "abc"; that is treated as no
            // employee rather than an error.
            return null;
        }
    }
}
