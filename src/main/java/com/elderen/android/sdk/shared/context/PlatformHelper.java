/*
 * Keeps one process-wide helper over the platform database, made on the first instance() call with
 * the platform's context and dropped by closeHelper, so the next call opens a new one. Registering
 * a controller makes its model's table at once, without waiting for the open callbacks. The
 * current account is stored only as its id string in private shared preferences, and getAccount
 * looks that id up among the registered controllers whose model class is an account type.
 */
package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.UUID;

/**
 * The platform's own database: the accounts of this device, and which of them is the current
 * one. Opened on first use with the platform's context.
 */
public class PlatformHelper extends ClientHelper {
    private static final String DATABASE_NAME = "platform.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PREFERENCES_NAME = "platform";
    private static final String KEY_ACCOUNT_ID = "account_id";

    /**
     * Read and replaced only inside the synchronized static methods, so they share the class lock.
     */
    private static PlatformHelper instance;

    private PlatformHelper(Context context) {
        super(context);
        setDatabaseHelper(new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION, this));
    }

    public static synchronized PlatformHelper instance() {
        if (instance == null)
            instance = new PlatformHelper(ElderenPlatform.instance().getContext());
        return instance;
    }

    public static synchronized void closeHelper() throws SQLException {
        if (instance != null) {
            instance.getDatabaseHelper().close();
            // Cleared after closing so that the next instance() builds a new helper and database
            // helper.
            instance = null;
        }
    }

    /** Registers the controller and makes its model's table at once. */
    @Override
    public void registerController(ModelController<?> controller) {
        super.registerController(controller);
        try {
            // A controller without a DAO is only registered; createTableIfNotExists leaves a table
            // that already exists as it is.
            if (controller.getDao() != null)
                TableUtils.createTableIfNotExists(getDatabaseHelper().getConnectionSource(), controller.getDao().getDataClass());
        } catch (SQLException e) {
            // Wrapped because this override cannot throw the checked SQLException.
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The current account, looked up among the registered account models; null when none. */
    @Override
    public OrmAccount getAccount() {
        String id = getPreferences().getString(KEY_ACCOUNT_ID, null);
        if (id == null)
            return null;
        try {
            // The list is in registration order, and the first account model that holds the id is
            // returned.
            for (ModelController controller : getControllerList()) {
                if (controller.getDao() != null && OrmAccount.class.isAssignableFrom(controller.getModelClass())) {
                    // The stored string is parsed back into the UUID that setAccount wrote.
                    OrmAccount account = (OrmAccount) controller.getDao().queryForId(UUID.fromString(id));
                    if (account != null)
                        return account;
                }
            }
        } catch (SQLException e) {
            // A database error is only printed, and the method then returns null, as when no
            // account is stored.
            e.printStackTrace();
        }
        return null;
    }

    /** Makes the account the current one; null leaves no current account. */
    public void setAccount(OrmAccount account) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // An account without an id also clears the key, leaving no current account.
        if (account == null || account.getId() == null)
            editor.remove(KEY_ACCOUNT_ID);
        else
            editor.putString(KEY_ACCOUNT_ID, account.getId().toString());
        // apply() updates the in-memory preferences at once, so a following getAccount already
        // sees the change.
        editor.apply();
    }
}
