/*
 * Base for catalog models, layered on OrmModel's id and change tracking: it adds a name, a code, a
 * display name, a priority, an element-or-group kind, a predefined name and a parent link. Every
 * setter keeps the old value, assigns the new one and calls notifyFieldChanged, so only real
 * changes reach observers and the dirty flag. setName also rewrites search_name, so the search
 * name always follows the name. The parent is stored as a bare UUID and is loaded only when asked
 * for, through the DAO of the model's own class. The Parcel constructor reads these fields right
 * after OrmModel's, in exactly the order writeToParcel writes them, and subclasses append their
 * own fields after these.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

/**
 * Справочник: элемент или группа с наименованием и номером (кодом). Наименование для поиска и сортировки
 * (search_name) ведётся по наименованию.
 */
public abstract class OrmCatalog extends OrmModel {
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SEQUENCE_NUMBER = "sequence_number";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_SEARCH_NAME = "search_name";
    public static final String FIELD_ELEMENT_TYPE = "element_type";
    public static final String FIELD_PREDEFINED_NAME = "predefined_name";
    public static final String FIELD_PARENT_ID = "parent_id";

    /** Whether search names drop leading and trailing white space. */
    public static final OrmPreference.OrmBooleanPreference TrimWhiteSpaces = new OrmPreference.OrmBooleanPreference("OrmCatalog:TrimWhiteSpaces", false);

    /**
     * A newly built model starts as ELEMENT through the field initializer.
     */
    public enum ElementType {
        ELEMENT,
        GROUP
    }

    @DatabaseField(columnName = FIELD_NAME)                           private String      name;
    /** The element's number (code) in the catalog. */
    @DatabaseField(columnName = FIELD_SEQUENCE_NUMBER)                private String      sequenceNumber;
    @DatabaseField(columnName = FIELD_DISPLAY_NAME)                   private String      displayName;
    /** Order of the element in lists, lowest first. */
    @DatabaseField(columnName = FIELD_PRIORITY)                       private OrmDecimal  priority;
    /**
     * Indexed because searching and sorting run on it; it is written only by setSearchName, so it
     * always holds lower-case text.
     */
    @DatabaseField(columnName = FIELD_SEARCH_NAME, index = true)      private String      searchName;
    @DatabaseField(columnName = FIELD_ELEMENT_TYPE)                   private ElementType elementType = ElementType.ELEMENT;
    /**
     * A non-null value is what isPredefined tests.
     */
    @DatabaseField(columnName = FIELD_PREDEFINED_NAME)                private String      predefinedName;
    /** The group (or the element of the same catalog) this one stands under. */
    @DatabaseField(columnName = FIELD_PARENT_ID)                      private UUID        parentId;

    /**
     * ORMLite builds loaded rows through a no-argument constructor, so one must stay here.
     */
    public OrmCatalog() {
    }

    protected OrmCatalog(Parcel in) {
        super(in);
        name = ParcelableHelper.readString(in);
        sequenceNumber = ParcelableHelper.readString(in);
        displayName = ParcelableHelper.readString(in);
        // Priority travels as its string form and is rebuilt with OrmDecimal.valueOf; null goes
        // out as null and comes back as null.
        String priority = ParcelableHelper.readString(in);
        this.priority = priority != null ? OrmDecimal.valueOf(priority) : null;
        searchName = ParcelableHelper.readString(in);
        String type = ParcelableHelper.readString(in);
        // A null name reads back as null, not as ELEMENT, because this assignment runs after the
        // field initializer.
        elementType = type != null ? ElementType.valueOf(type) : null;
        predefinedName = ParcelableHelper.readString(in);
        String parent = ParcelableHelper.readString(in);
        // UUID.fromString throws IllegalArgumentException on text that is not a valid UUID.
        parentId = parent != null ? UUID.fromString(parent) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first; the writes below must match the Parcel constructor's reads one
        // for one, or every later field is read into the wrong place.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, name);
        ParcelableHelper.write(dest, sequenceNumber);
        ParcelableHelper.write(dest, displayName);
        ParcelableHelper.write(dest, priority != null ? priority.toString() : null);
        ParcelableHelper.write(dest, searchName);
        ParcelableHelper.write(dest, elementType != null ? elementType.name() : null);
        ParcelableHelper.write(dest, predefinedName);
        ParcelableHelper.write(dest, parentId != null ? parentId.toString() : null);
    }

    public String getName() {
        return name;
    }

    /** Sets the name and the search name made from it. */
    public void setName(String name) {
        String oldValue = this.name;
        this.name = name;
        notifyFieldChanged(FIELD_NAME, oldValue, name);
        // Runs even when the name did not change, so the search name is recomputed under the
        // current trim setting; setSearchName notifies only if the result differs. For example, "
        // Milk " becomes " milk ", or "milk" when trimming is on.
        setSearchName(name);
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /** The element's code: its sequence number. */
    public String getCode() {
        // Returns the same value as getSequenceNumber; this class has no setter for it.
        return sequenceNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        String oldValue = this.displayName;
        this.displayName = displayName;
        notifyFieldChanged(FIELD_DISPLAY_NAME, oldValue, displayName);
    }

    public OrmDecimal getPriority() {
        return priority;
    }

    public void setPriority(OrmDecimal priority) {
        OrmDecimal oldValue = this.priority;
        this.priority = priority;
        notifyFieldChanged(FIELD_PRIORITY, oldValue, priority);
    }

    public String getSearchName() {
        return searchName;
    }

    /**
     * Stores the text in lower case, trimmed when TrimWhiteSpaces is set for the open account.
     */
    public void setSearchName(String text) {
        String value = text;
        if (value != null) {
            // Lower-casing follows the device's default locale, so the stored text depends on it;
            // a Turkish locale, for instance, lowers "I" to a dotless i.
            value = value.toLowerCase(Locale.getDefault());
            // The preference is read only while an account is open; with no account the text is
            // never trimmed. Boolean.TRUE.equals treats a null preference value as false.
            if (ProjectHelper.instance().getAccount() != null && Boolean.TRUE.equals(TrimWhiteSpaces.get()))
                value = value.trim();
        }
        String oldValue = this.searchName;
        this.searchName = value;
        notifyFieldChanged(FIELD_SEARCH_NAME, oldValue, value);
    }

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType elementType) {
        ElementType oldValue = this.elementType;
        this.elementType = elementType;
        notifyFieldChanged(FIELD_ELEMENT_TYPE, oldValue, elementType);
    }

    /** Whether the catalog's DAO predefined this element. */
    public boolean isPredefined() {
        return predefinedName != null;
    }

    /** The name under which the catalog's DAO predefines this element, or null. */
    public String getPredefinedName() {
        return predefinedName;
    }

    public void setPredefinedName(String predefinedName) {
        String oldValue = this.predefinedName;
        this.predefinedName = predefinedName;
        notifyFieldChanged(FIELD_PREDEFINED_NAME, oldValue, predefinedName);
    }

    public UUID getParentId() {
        return parentId;
    }

    /** The parent, read from the open account's database; null when there is none. */
    @SuppressWarnings("unchecked")
    public <C extends OrmCatalog> C getParent() throws SQLException {
        // With no parent id, no database read happens.
        if (parentId == null)
            return null;
        // Queries the DAO registered for the runtime class, so the parent comes from the same
        // table as this element. The cast to C is unchecked, so asking for the wrong type fails at
        // the caller's assignment.
        return (C) ((Dao<OrmCatalog, UUID>) ProjectHelper.instance().getDao(getClass())).queryForId(parentId);
    }

    public void setParent(OrmCatalog parent) {
        UUID oldValue = this.parentId;
        // Only the parent's id is kept, so a parent that has no id yet clears the link, just as
        // null does.
        this.parentId = parent != null ? parent.getId() : null;
        notifyFieldChanged(FIELD_PARENT_ID, oldValue, parentId);
    }

    @Override
    public String toString() {
        // An unnamed element shows as empty text rather than null.
        return name != null ? name : "";
    }
}
