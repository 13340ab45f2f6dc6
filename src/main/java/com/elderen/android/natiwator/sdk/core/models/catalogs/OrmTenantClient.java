/*
 * Stores a tenant client as a catalog row with a single test-mode flag. The flag is a database
 * column and is also written to a Parcel after the superclass state. Changes go through
 * setTestMode, which reports the old and new value.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantClientDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Клиенты сервиса" (клиент в тестовом режиме получает все разрешения и эмулятор ККМ)
 */
@DatabaseTable(tableName = "tenant_client", daoClass = TenantClientDao.class)
public class OrmTenantClient extends OrmCatalog {
    public static final String FIELD_TEST_MODE = "test_mode";

    public static final Parcelable.Creator<OrmTenantClient> CREATOR = new Parcelable.Creator<OrmTenantClient>() {
        @Override
        public OrmTenantClient createFromParcel(Parcel in) {
            return new OrmTenantClient(in);
        }

        @Override
        public OrmTenantClient[] newArray(int size) {
            return new OrmTenantClient[size];
        }
    };

    /**
     * Stored as a boolean column; a new instance starts with false, the Java default.
     */
    @DatabaseField(columnName = FIELD_TEST_MODE)
    private boolean testMode;

    public OrmTenantClient() {
    }

    /**
     * The flag is read after the superclass state, which matches the order in writeToParcel.
     */
    public OrmTenantClient(Parcel in) {
        super(in);
        testMode = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, testMode);
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Reports the change even when the new value equals the old one; the setter does no comparison
     * of its own.
     */
    public void setTestMode(boolean testMode) {
        boolean oldValue = this.testMode;
        this.testMode = testMode;
        notifyFieldChanged(FIELD_TEST_MODE, oldValue, testMode);
    }
}
