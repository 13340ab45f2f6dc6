package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The open account's database, one at a time: openHelper opens it (and posts OnAccountStarted),
 * closeHelper closes it (and posts OnAccountClosed). The registered observers take part in each
 * step of the database's opening, as Android's open helper calls them: they register the
 * controllers of their models when it is configured, and make and upgrade what they need.
 */
public class ProjectHelper extends ClientHelper {

    /** Takes part in the opening of every account's database. */
    public interface Observer {
        int getDatabaseVersion(ProjectHelper projectHelper);

        /** The database is being opened: the place to register controllers. */
        void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException;

        /** The database was just made, with the tables of the registered models. */
        void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException;

        /** The database was made by an older version; missing tables are already made. */
        void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) throws SQLException;

        /** The database is open, its DAOs set up. */
        void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException;
    }

    private static final List<Observer> observers = new CopyOnWriteArrayList<>();
    private static ProjectHelper instance;

    private final OrmAccount account;

    private ProjectHelper(Context context, OrmAccount account) {
        super(context);
        this.account = account;
    }

    public static void registerObserver(Observer observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    /**
     * The open account's helper. While no account is open it is a helper without account,
     * database and controllers (getAccount() is null).
     */
    public static synchronized ProjectHelper instance() {
        if (instance == null)
            instance = new ProjectHelper(ElderenPlatform.instance().getContext(), null);
        return instance;
    }

    /**
     * Opens the account's database, closing another open one first. The account open already
     * stays as it is.
     */
    public static synchronized ProjectHelper openHelper(Context context, OrmAccount account) throws SQLException {
        if (instance != null && instance.account != null) {
            if (instance.account.equals(account))
                return instance;
            closeHelper();
        }
        ProjectHelper helper = new ProjectHelper(context, account);
        int version = 1;
        for (Observer observer : observers)
            version = Math.max(version, observer.getDatabaseVersion(helper));
        helper.setDatabaseHelper(new DatabaseHelper(context, account.getDatabaseFilename(), version, helper));
        instance = helper;
        try {
            helper.getDatabaseHelper().getWritableDatabase();
        } catch (RuntimeException e) {
            instance = null;
            helper.getDatabaseHelper().close();
            throw new SQLException("Cannot open the database of " + account, e);
        }
        ElderenPlatform.instance().getEventBus().post(new OnAccountStarted(helper));
        return helper;
    }

    /** Closes the open account's database, if any. */
    public static synchronized void closeHelper() throws SQLException {
        ProjectHelper helper = instance;
        if (helper == null || helper.account == null)
            return;
        instance = null;
        helper.getDatabaseHelper().close();
        DaoManager.clearCache();
        ElderenPlatform.instance().getEventBus().post(new OnAccountClosed(helper.account));
    }

    @Override
    public OrmAccount getAccount() {
        return account;
    }

    /** The account's settings, in a file named after its database. */
    public SharedPreferences getPreferences() {
        if (account == null)
            throw new IllegalStateException("Нет открытой учётной записи");
        return getContext().getSharedPreferences(account.getDatabaseFilename(), Context.MODE_PRIVATE);
    }

    @Override
    protected void onDatabaseConfigure(SQLiteDatabase database) throws SQLException {
        FileDao fileDao = DaoManager.createDao(getDatabaseHelper().getConnectionSource(), OrmFile.class);
        registerController(new CatalogController<>(this, OrmFile.class, fileDao, null));
        SyncJobDao syncJobDao = DaoManager.createDao(getDatabaseHelper().getConnectionSource(), OrmSyncJob.class);
        registerController(new ModelController<>(this, OrmSyncJob.class, syncJobDao, null));
        for (Observer observer : observers)
            observer.onDatabaseConfigure(this, database);
    }

    @Override
    protected void onDatabaseCreate(SQLiteDatabase database) throws SQLException {
        for (Observer observer : observers)
            observer.onDatabaseCreate(this, database);
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        for (Observer observer : observers)
            observer.onDatabaseUpgrade(this, database, oldVersion, newVersion);
    }

    @Override
    protected void onDatabaseOpen(SQLiteDatabase database) throws SQLException {
        for (Observer observer : observers)
            observer.onDatabaseOpen(this, database);
    }
}
