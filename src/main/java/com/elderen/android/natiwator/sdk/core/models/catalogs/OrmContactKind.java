/*
 * Catalog model for a kind of contact information, recording its OrmContactType and whether the
 * contact is required. Both are stored in their own columns and travel in the parcel after the
 * OrmCatalog part, and each setter reports the change under its column name. Display names are
 * read from string resources through the platform's context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Виды контактной информации"
 */
@DatabaseTable(tableName = "contact_kind", daoClass = ContactKindDao.class)
public class OrmContactKind extends OrmCatalog {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REQUIRED = "required";

    public static final Parcelable.Creator<OrmContactKind> CREATOR = new Parcelable.Creator<OrmContactKind>() {
        @Override
        public OrmContactKind createFromParcel(Parcel in) {
            return new OrmContactKind(in);
        }

        @Override
        public OrmContactKind[] newArray(int size) {
            return new OrmContactKind[size];
        }
    };

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmContactType type;

    @DatabaseField(columnName = FIELD_REQUIRED)
    private boolean required;

    public OrmContactKind() {
    }

    public OrmContactKind(Parcel in) {
        super(in);
        // The type crosses the parcel as its string value and is turned back into an
        // OrmContactType through OrmEnumeration.valueOf. The reads follow the order of
        // writeToParcel exactly.
        type = OrmEnumeration.valueOf(OrmContactType.class, ParcelableHelper.readString(in));
        required = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes null when no type is set, so the reader receives null instead of a value string.
        // The required flag follows it.
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        ParcelableHelper.write(dest, required);
    }

    public OrmContactType getType() {
        return type;
    }

    public void setType(OrmContactType type) {
        OrmContactType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        boolean oldValue = this.required;
        this.required = required;
        notifyFieldChanged(FIELD_REQUIRED, oldValue, required);
    }

    @Override
    public String getCanonicalName() {
        // Read from resources on each call, so the name follows the current locale and requires
        // ElderenPlatform to hold a context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_contact_kind);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_contact_kind_plural);
    }
}
