/*
 * Catalog model for files attached to another model. The owner is kept as a simple class name plus
 * a UUID and resolved through ProjectHelper.findModel. The class adds a description, a resource
 * name, a format, the URI of a local copy and a link to the file it was made from. Parcel handling
 * appends these fields after OrmCatalog's, and CREATOR is the hook Android uses to rebuild an
 * instance from a Parcel. Rows are stored in the "file" table through FileDao.
 */
package com.elderen.android.sdk.core.models.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Справочник "Файлы": изображения и другие файлы, принадлежащие элементу любого справочника
 * (владелец хранится именем класса и идентификатором).
 */
@DatabaseTable(tableName = "file", daoClass = FileDao.class)
public class OrmFile extends OrmCatalog {
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_RESOURCE_NAME = "resource_name";
    public static final String FIELD_FORMAT = "format";
    public static final String FIELD_LOCAL_URI = "local_uri";
    public static final String FIELD_SOURCE_FILE = "source_file";

    /**
     * Android's Parcelable contract requires a public static CREATOR; each instance it makes reads
     * through the Parcel constructor below.
     */
    public static final Parcelable.Creator<OrmFile> CREATOR = new Parcelable.Creator<OrmFile>() {
        @Override public OrmFile createFromParcel(Parcel in) {
            return new OrmFile(in);
        }

        @Override public OrmFile[] newArray(int size) {
            return new OrmFile[size];
        }
    };

    @DatabaseField(columnName = FIELD_DESCRIPTION)                    private String description;
    @DatabaseField(columnName = FIELD_OWNER_TYPE)                     private String ownerType;
    /**
     * Stored as a UUID column, unlike the string id OrmDocument keeps for its responsible party.
     */
    @DatabaseField(columnName = FIELD_OWNER_ID)                       private UUID   ownerId;
    @DatabaseField(columnName = FIELD_RESOURCE_NAME)                  private String resourceName;
    @DatabaseField(columnName = FIELD_FORMAT)                         private String format;
    /**
     * Kept as text and parsed into a Uri only when getUri is called.
     */
    @DatabaseField(columnName = FIELD_LOCAL_URI)                      private String localUri;
    /** The file this one was made from (a copy of another size); null for an original. */
    @DatabaseField(columnName = FIELD_SOURCE_FILE)                    private UUID   sourceFile;

    public OrmFile() {
    }

    /**
     * Reads OrmCatalog's fields first, then these seven in the order writeToParcel writes them.
     */
    public OrmFile(Parcel in) {
        super(in);
        description = ParcelableHelper.readString(in);
        ownerType = ParcelableHelper.readString(in);
        String owner = ParcelableHelper.readString(in);
        // UUID.fromString throws IllegalArgumentException on text that is not a valid UUID.
        ownerId = owner != null ? UUID.fromString(owner) : null;
        resourceName = ParcelableHelper.readString(in);
        format = ParcelableHelper.readString(in);
        localUri = ParcelableHelper.readString(in);
        String source = ParcelableHelper.readString(in);
        sourceFile = source != null ? UUID.fromString(source) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order below must mirror the Parcel constructor's reads.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, description);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
        ParcelableHelper.write(dest, resourceName);
        ParcelableHelper.write(dest, format);
        ParcelableHelper.write(dest, localUri);
        ParcelableHelper.write(dest, sourceFile != null ? sourceFile.toString() : null);
    }

    /** The owner, read from the open account's database; null when there is none. */
    public <C extends OrmCatalog> C getOwner() throws SQLException {
        // Passes the stored type name and id to ProjectHelper.findModel; the result type is fixed
        // by the caller's assignment.
        return ProjectHelper.instance().findModel(ownerType, ownerId);
    }

    public void setOwner(OrmModel owner) {
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        // Uses the same simple-name scheme as OrmDocument.setResponsible; an owner that has no id
        // yet is stored with its type and a null id.
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        // Sends one notification per column, with the type first and then the id.
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, ownerId);
    }

    /**
     * Where the file of the given size ("small", "medium", "large") is read from: the copy on
     * this device, or null while there is none.
     */
    public Uri getUri(String size) {
        // Gives null when there is no local copy; otherwise the stored text is parsed as it
        // stands.
        return localUri != null ? Uri.parse(localUri) : null;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        String oldValue = this.resourceName;
        this.resourceName = resourceName;
        notifyFieldChanged(FIELD_RESOURCE_NAME, oldValue, resourceName);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        String oldValue = this.format;
        this.format = format;
        notifyFieldChanged(FIELD_FORMAT, oldValue, format);
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        String oldValue = this.localUri;
        this.localUri = localUri;
        notifyFieldChanged(FIELD_LOCAL_URI, oldValue, localUri);
    }

    /**
     * Overrides OrmModel's default, which would show the class name.
     */
    @Override
    public String getCanonicalName() {
        return "Файл";
    }

    @Override
    public String getCanonicalPluralName() {
        return "Файлы";
    }
}
