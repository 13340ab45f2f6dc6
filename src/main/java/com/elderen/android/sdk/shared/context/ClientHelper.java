package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A database with the controllers of its models: the platform's own (PlatformHelper) or an
 * account's (ProjectHelper).
 */
public abstract class ClientHelper {
    private final Context context;
    /** Controllers by name (ModelController.getName()). */
    private final Map<String, ModelController<?>> controllers = new LinkedHashMap<>();
    private DatabaseHelper databaseHelper;

    protected ClientHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    protected void setDatabaseHelper(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /** The account whose data this helper holds. */
    public abstract OrmAccount getAccount();

    /** Registers the controller under its name, in place of an earlier one of that name. */
    public void registerController(ModelController<?> controller) {
        controllers.put(controller.getName(), controller);
    }

    /**
     * The first controller registered for the model class, or null; typed as the caller
     * expects (such as PartnerController).
     */
    @SuppressWarnings("unchecked")
    public <C extends ModelController<T>, T extends OrmModel> C getController(Class<T> modelClass) {
        for (ModelController<?> controller : controllers.values())
            if (controller.getModelClass() == modelClass)
                return (C) controller;
        return null;
    }

    /** The controller of that name (by default its model's simple class name, such as "OrmCheck"), or null. */
    public ModelController getController(String name) {
        return controllers.get(name);
    }

    /**
     * The model that a reference of any type points at: its controller's name (the model's simple
     * class name) and its id; null when either is null. Typed as the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmModel> T findModel(String name, UUID id) throws SQLException {
        return name != null && id != null ? (T) getController(name).getDao().queryForId(id) : null;
    }

    /** The registered controllers, in the order of registration. */
    public List<ModelController> getControllerList() {
        return new ArrayList<ModelController>(controllers.values());
    }

    /**
     * The DAO of the model class's controller, or null when none is registered; typed as the
     * caller expects (such as ProductDao).
     */
    @SuppressWarnings("unchecked")
    public <D extends ModelDao<T>, T extends OrmModel> D getDao(Class<T> modelClass) throws SQLException {
        ModelController<T> controller = getController(modelClass);
        return controller != null ? (D) controller.getDao() : null;
    }

    /**
     * Makes the tables that the database doesn't have yet: of the registered models and of the
     * elements of their {@link DatabaseRelation} collections.
     */
    protected void createTables() throws SQLException {
        for (ModelController<?> controller : controllers.values())
            if (controller.getDao() != null)
                createTable(controller.getDao().getDataClass());
    }

    private void createTable(Class<?> modelClass) throws SQLException {
        TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), modelClass);
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.isAnnotationPresent(DatabaseRelation.class) && field.getGenericType() instanceof ParameterizedType)
                    createTable((Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
    }

    /** Runs each DAO's setup (predefined rows). */
    protected void setupDaos() throws SQLException {
        for (ModelController<?> controller : controllers.values())
            if (controller.getDao() != null)
                controller.getDao().setup();
    }

    /**
     * The SQLite database of a helper. Its open steps (configure, create, upgrade, open) call back
     * into the helper; during them OrmLite works on the database being opened.
     */
    public static class DatabaseHelper extends OrmLiteSqliteOpenHelper {
        private final ClientHelper clientHelper;

        public DatabaseHelper(Context context, String databaseName, int databaseVersion, ClientHelper clientHelper) {
            super(context, databaseName, null, databaseVersion);
            this.clientHelper = clientHelper;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            withConnection(db, () -> {
                clientHelper.onDatabaseConfigure(db);
                return null;
            });
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                clientHelper.createTables();
                clientHelper.onDatabaseCreate(database);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            try {
                clientHelper.createTables();
                clientHelper.onDatabaseUpgrade(database, oldVersion, newVersion);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            withConnection(db, () -> {
                clientHelper.createTables();
                clientHelper.setupDaos();
                clientHelper.onDatabaseOpen(db);
                return null;
            });
        }

        /** Lets OrmLite use the database while it is being opened, as in onCreate/onUpgrade. */
        private void withConnection(SQLiteDatabase db, Callable<Void> work) {
            ConnectionSource cs = getConnectionSource();
            DatabaseConnection connection = cs.getSpecialConnection(null);
            boolean clear = false;
            try {
                if (connection == null) {
                    connection = new AndroidDatabaseConnection(db, true);
                    cs.saveSpecialConnection(connection);
                    clear = true;
                }
                work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                if (clear)
                    cs.clearSpecialConnection(connection);
            }
        }

        /** Whether the table has the column. */
        public boolean isColumnExists(SQLiteDatabase database, String tableName, String columnName) {
            Cursor cursor = database.rawQuery("PRAGMA table_info(`" + tableName.replace("`", "``") + "`)", null);
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext())
                    if (columnName.equalsIgnoreCase(cursor.getString(nameIndex)))
                        return true;
                return false;
            } finally {
                cursor.close();
            }
        }

        /** Whether the DAO's table is in the database. */
        public boolean isTableExists(ModelDao<?> dao) throws SQLException {
            return dao.isTableExists();
        }

        /** Runs the work in one transaction: all of it is stored, or nothing when it throws. */
        public <T> T transaction(Callable<T> work) throws SQLException {
            return TransactionManager.callInTransaction(getConnectionSource(), work);
        }

        /** Deletes every row of every registered model; with setup, predefined rows come back. */
        public void clearDatabase(boolean setup) {
            try {
                for (ModelController<?> controller : clientHelper.controllers.values())
                    if (controller.getDao() != null && controller.getDao().isTableExists())
                        TableUtils.clearTable(getConnectionSource(), controller.getDao().getDataClass());
                if (setup)
                    clientHelper.setupDaos();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void onDatabaseConfigure(SQLiteDatabase database) throws SQLException {
    }

    protected void onDatabaseCreate(SQLiteDatabase database) throws SQLException {
    }

    protected void onDatabaseUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
    }

    protected void onDatabaseOpen(SQLiteDatabase database) throws SQLException {
    }
}
