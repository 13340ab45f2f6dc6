/*
 * Stand-in: the app was built on a modified OrmLite whose OrmLiteConfigUtil gives the database type, which
 * can't be had. Compiled before the ormlite-android jar, so it replaces the jar's class (whose config-file
 * writer, a build-time tool, nothing in the app calls). Member: getDatabaseType(), the Android SQLite type,
 * as DatabaseFieldConfig.findGetMethod takes it.
 */
package com.j256.ormlite.android.apptools;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;

public class OrmLiteConfigUtil {

    private static final DatabaseType databaseType = new SqliteAndroidDatabaseType();

    /** The database type of the app's (Android SQLite) databases. */
    public static DatabaseType getDatabaseType() {
        return databaseType;
    }
}
