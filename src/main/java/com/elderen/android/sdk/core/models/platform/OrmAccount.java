/*
 * Base for accounts kept in the platform database. It adds the owner id column and writes it to a
 * Parcel after the base fields, reporting each change through notifyFieldChanged. The database
 * file name comes from the account's own id, so each account gets its own file.
 */
package com.elderen.android.sdk.core.models.platform;

import android.os.Parcel;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

/**
 * Учётная запись в базе платформы. У каждой учётной записи своя база данных и свои настройки,
 * оба в файле с именем getDatabaseFilename().
 */
public abstract class OrmAccount extends OrmModel {
    public static final String FIELD_OWNER_ID = "owner_id";

    /** The id of the account's user on the server. */
    @DatabaseField(columnName = FIELD_OWNER_ID)                       private String ownerId;

    public OrmAccount() {
    }

    protected OrmAccount(Parcel in) {
        super(in);
        ownerId = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, ownerId);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        String oldValue = this.ownerId;
        this.ownerId = ownerId;
        notifyFieldChanged(FIELD_OWNER_ID, oldValue, ownerId);
    }

    /** The name of the account's database file, and of its preferences. */
    public String getDatabaseFilename() {
        // For an account with id X the name is "account_X.db". String concatenation turns a null
        // id into "account_null.db".
        return "account_" + getId() + ".db";
    }
}
