/*
 * Models one contact information record that can belong to any other model, with the owner
 * identified by its simple class name and id instead of a foreign key. Each record has a contact
 * type enumeration, a foreign contact kind, the text shown to the user and a trimmed, lower-cased
 * copy of that text. setView keeps the two texts in step, and setOwner keeps the owner type and id
 * in step with an optional cached owner object. All persisted fields travel through an Android
 * Parcel, but the cached owner does not.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * Регистр "Контактная информация"
 */
@DatabaseTable(tableName = "contact_information", daoClass = ContactInformationDao.class)
public class OrmContactInformation extends OrmModel {
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_KIND = "kind";
    public static final String FIELD_VIEW = "view";
    public static final String FIELD_SEARCH_VIEW = "search_view";

    public static final Parcelable.Creator<OrmContactInformation> CREATOR = new Parcelable.Creator<OrmContactInformation>() {
        @Override
        public OrmContactInformation createFromParcel(Parcel in) {
            return new OrmContactInformation(in);
        }

        @Override
        public OrmContactInformation[] newArray(int size) {
            return new OrmContactInformation[size];
        }
    };

    /**
     * Owner type and id have no setters of their own; both setOwner overloads always write them as
     * a pair.
     */
    @DatabaseField(columnName = FIELD_OWNER_TYPE)                     private String ownerType;
    @DatabaseField(columnName = FIELD_OWNER_ID)                       private UUID ownerId;
    /**
     * Not mapped to a column and not written to the Parcel, so it is empty after loading or
     * unparcelling, and only the type and id identify the owner.
     */
    private transient OrmModel owner;
    @DatabaseField(columnName = FIELD_TYPE)                           private OrmContactType type;
    @DatabaseField(columnName = FIELD_KIND, foreign = true, foreignAutoRefresh = true) private OrmContactKind kind;
    @DatabaseField(columnName = FIELD_VIEW)                           private String view;
    @DatabaseField(columnName = FIELD_SEARCH_VIEW)                    private String searchView;

    public OrmContactInformation() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmContactInformation(Parcel in) {
        super(in);
        // Each value is read at the position writeToParcel gave it: owner type, owner id, type,
        // kind, view, then searchView.
        ownerType = ParcelableHelper.readString(in);
        String ownerIdValue = ParcelableHelper.readString(in);
        ownerId = ownerIdValue != null ? UUID.fromString(ownerIdValue) : null;
        // The enumeration travels as the string from getValue and is turned back into a constant
        // by OrmEnumeration.valueOf, so the two must stay matched for every OrmContactType.
        type = OrmEnumeration.valueOf(OrmContactType.class, ParcelableHelper.readString(in));
        // foreignAutoRefresh on kind affects only database loads; here the kind comes from the
        // nested parcel instead.
        kind = in.readParcelable(OrmContactKind.class.getClassLoader());
        view = ParcelableHelper.readString(in);
        searchView = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
        ParcelableHelper.write(dest, type != null ? type.getValue() : null);
        dest.writeParcelable(kind, flags);
        ParcelableHelper.write(dest, view);
        ParcelableHelper.write(dest, searchView);
    }

    public String getOwnerType() {
        return ownerType;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwner(OrmModel owner) {
        // The overload below clears the cached owner, so the assignment that follows must come
        // after this call or the cache would be wiped. A null owner stores a null type and id.
        setOwner(owner != null ? owner.getClass().getSimpleName() : null, owner != null ? owner.getId() : null);
        this.owner = owner;
    }

    /** Points at a model by its simple class name and id. */
    public void setOwner(String type, UUID id) {
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        this.ownerType = type;
        this.ownerId = id;
        // Any cached owner is dropped because it may no longer match the new type and id.
        this.owner = null;
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, type);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, id);
    }

    public OrmContactType getType() {
        return type;
    }

    public void setType(OrmContactType type) {
        OrmContactType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmContactKind getKind() {
        return kind;
    }

    public void setKind(OrmContactKind kind) {
        OrmContactKind oldValue = this.kind;
        this.kind = kind;
        notifyFieldChanged(FIELD_KIND, oldValue, kind);
    }

    public String getView() {
        return view;
    }

    /** The view is also kept in lower case, trimmed, for searching. */
    public void setView(String view) {
        String oldValue = this.view;
        this.view = view;
        notifyFieldChanged(FIELD_VIEW, oldValue, view);
        String oldSearchView = this.searchView;
        // For example, " Mobile Phone " is stored unchanged as view and as "mobile phone" in
        // searchView, and a null view makes both null. toLowerCase without arguments uses the
        // default locale.
        this.searchView = view != null ? view.trim().toLowerCase() : null;
        // Reported as a separate change because searchView is its own column, even though callers
        // never set it directly.
        notifyFieldChanged(FIELD_SEARCH_VIEW, oldSearchView, searchView);
    }

    @Override
    public String getCanonicalName() {
        // Resolved from string resources through the platform context on each call.
        return ElderenPlatform.instance().getContext().getString(R.string.register_contact_information);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_contact_information_plural);
    }
}
