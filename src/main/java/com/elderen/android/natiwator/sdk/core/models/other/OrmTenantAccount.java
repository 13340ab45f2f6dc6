/*
 * Models a service client's account row in the tenant_account table, with a display name and the
 * id of its tenant client, and parcels both after the OrmAccount base fields. The id is held as a
 * UUID but travels through the parcel as a string, and null stays null. getTenantClient resolves
 * the id only against the database of the account currently open in ProjectHelper, so on any other
 * account it returns null.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Учётная запись клиента сервиса (в базе платформы)
 */
@DatabaseTable(tableName = "tenant_account", daoClass = TenantAccountDao.class)
public class OrmTenantAccount extends OrmAccount {
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TENANT_CLIENT_ID = "tenant_client_id";

    public static final Parcelable.Creator<OrmTenantAccount> CREATOR = new Parcelable.Creator<OrmTenantAccount>() {
        @Override
        public OrmTenantAccount createFromParcel(Parcel in) {
            return new OrmTenantAccount(in);
        }

        @Override
        public OrmTenantAccount[] newArray(int size) {
            return new OrmTenantAccount[size];
        }
    };

    @DatabaseField(columnName = FIELD_NAME)
    private String name;

    @DatabaseField(columnName = FIELD_TENANT_CLIENT_ID)
    private UUID tenantClientId;

    public OrmTenantAccount() {
    }

    public OrmTenantAccount(Parcel in) {
        super(in);
        name = ParcelableHelper.readString(in);
        String tenantClientIdValue = ParcelableHelper.readString(in);
        // A null string marks an absent id; UUID.fromString would throw NullPointerException on
        // it.
        tenantClientId = tenantClientIdValue != null ? UUID.fromString(tenantClientIdValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, name);
        // The id is written as a string so that the read side can parse it back with
        // UUID.fromString.
        ParcelableHelper.write(dest, tenantClientId != null ? tenantClientId.toString() : null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = this.name;
        this.name = name;
        notifyFieldChanged(FIELD_NAME, oldValue, name);
    }

    public UUID getTenantClientId() {
        return tenantClientId;
    }

    public void setTenantClientId(UUID tenantClientId) {
        UUID oldValue = this.tenantClientId;
        this.tenantClientId = tenantClientId;
        notifyFieldChanged(FIELD_TENANT_CLIENT_ID, oldValue, tenantClientId);
    }

    /**
     * The tenant client of the account, read from the account's own database: null when that
     * database isn't the open one or holds no such client.
     */
    public OrmTenantClient getTenantClient() throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.instance();
        // The checks are ordered so that a null id or a missing ProjectHelper returns before
        // getAccount() is called; whether this is the open account is decided by equals, as
        // OrmAccount defines it.
        if (tenantClientId == null || projectHelper == null || !equals(projectHelper.getAccount()))
            return null;
        ModelDao<OrmTenantClient> dao = projectHelper.getDao(OrmTenantClient.class);
        // A missing DAO also gives null, and queryForId returns null when no row has the id.
        return dao != null ? dao.queryForId(tenantClientId) : null;
    }

    @Override
    public String toString() {
        // Falls back to an empty string so that an account without a name never shows as "null".
        return name != null ? name : "";
    }
}
