/*
 * Root of all persisted models. ORMLite stores its UUID key, sync state, deletion mark and the two
 * timestamps, and the class also tracks changes in memory. Every setter in the hierarchy goes
 * through notifyFieldChanged, which drops changes that leave a value equal, sets the dirty flag
 * and calls each registered FieldObserver in the order they were registered. newModel and dirty
 * are not database columns, but they travel through a Parcel, so a model passed between Android
 * components keeps its state. Equality and hash codes rest on the id, falling back to object
 * identity while the id is null.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Основа всех моделей: идентификатор, состояние синхронизации, пометка удаления, даты создания и изменения,
 * уведомления об изменении полей. Модели равны, когда равны их идентификаторы.
 */
public abstract class OrmModel implements Parcelable, Observable<OrmModel.FieldObserver> {
    public static final String FIELD_ID = "id";
    public static final String FIELD_SYNC_STATE = "sync_state";
    public static final String FIELD_DELETED = "deleted";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";

    /** Where a model stands towards the server. */
    public enum SyncState {
        /** Made or changed on this device and not yet accepted by the server. */
        LOCAL,
        /** As the server holds it. */
        VERIFIED
    }

    /** Called after a setter changed a field. */
    public interface FieldObserver {
        void onFieldChanged(OrmModel model, String field, Object oldValue, Object newValue);
    }

    /**
     * Primary key; while it is null, the model equals only itself.
     */
    @DatabaseField(id = true, columnName = FIELD_ID)                  private UUID      id;
    /**
     * A model built in code starts as LOCAL.
     */
    @DatabaseField(columnName = FIELD_SYNC_STATE)                     private SyncState syncState = SyncState.LOCAL;
    @DatabaseField(columnName = FIELD_DELETED)                        private boolean   deleted;
    @DatabaseField(columnName = FIELD_CREATED_AT)                     private DateTime  createdAt;
    @DatabaseField(columnName = FIELD_UPDATED_AT)                     private DateTime  updatedAt;

    /**
     * A CopyOnWriteArrayList lets observers register or unregister while a notification runs; the
     * loop walks a snapshot and never throws ConcurrentModificationException.
     */
    private final transient List<FieldObserver> observers = new CopyOnWriteArrayList<>();
    private transient boolean dirty;
    /**
     * Not a column, so a model ORMLite builds through the no-argument constructor also starts as
     * true until setNew(false) is called.
     */
    private transient boolean newModel = true;

    public OrmModel() {
    }

    /**
     * Fields are read in the order writeToParcel writes them; subclasses read theirs after.
     */
    protected OrmModel(Parcel in) {
        String id = ParcelableHelper.readString(in);
        this.id = id != null ? UUID.fromString(id) : null;
        String syncState = ParcelableHelper.readString(in);
        // A null name reads back as null, overriding the LOCAL initializer.
        this.syncState = syncState != null ? SyncState.valueOf(syncState) : null;
        this.deleted = ParcelableHelper.readBoolean(in);
        this.createdAt = ParcelableHelper.readDateTime(in);
        this.updatedAt = ParcelableHelper.readDateTime(in);
        // newModel and dirty come last, matching writeToParcel; subclass fields follow them.
        this.newModel = ParcelableHelper.readBoolean(in);
        this.dirty = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, id != null ? id.toString() : null);
        ParcelableHelper.write(dest, syncState != null ? syncState.name() : null);
        ParcelableHelper.write(dest, deleted);
        ParcelableHelper.write(dest, createdAt);
        ParcelableHelper.write(dest, updatedAt);
        ParcelableHelper.write(dest, newModel);
        ParcelableHelper.write(dest, dirty);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        UUID oldValue = this.id;
        this.id = id;
        // Changing the id changes equals and hashCode, so a model already placed in a hash-based
        // set or map can no longer be found there.
        notifyFieldChanged(FIELD_ID, oldValue, id);
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        SyncState oldValue = this.syncState;
        this.syncState = syncState;
        notifyFieldChanged(FIELD_SYNC_STATE, oldValue, syncState);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        boolean oldValue = this.deleted;
        this.deleted = deleted;
        notifyFieldChanged(FIELD_DELETED, oldValue, deleted);
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        DateTime oldValue = this.createdAt;
        this.createdAt = createdAt;
        notifyFieldChanged(FIELD_CREATED_AT, oldValue, createdAt);
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        DateTime oldValue = this.updatedAt;
        this.updatedAt = updatedAt;
        notifyFieldChanged(FIELD_UPDATED_AT, oldValue, updatedAt);
    }

    /** Singular name of the kind of model, for the user. */
    public String getCanonicalName() {
        return getClass().getSimpleName();
    }

    /** Plural name of the kind of model, for the user. */
    public String getCanonicalPluralName() {
        return getClass().getSimpleName();
    }

    /** Whether a field changed since the model was made, loaded or stored. */
    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        // Clears the flag without telling observers.
        dirty = false;
    }

    /** Whether the model hasn't been stored in (or read from) the database yet. */
    public boolean isNew() {
        return newModel;
    }

    public void setNew(boolean newModel) {
        this.newModel = newModel;
    }

    @Override
    public void registerObserver(FieldObserver observer) {
        // Null and duplicate observers are ignored; duplicates are judged by the observer's
        // equals.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void unregisterObserver(FieldObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the observers that a field (by its column name) changed. Nothing is told when the
     * value stays equal.
     */
    protected void notifyFieldChanged(String field, Object oldValue, Object newValue) {
        notifyFieldChanged(field, oldValue, newValue, false);
    }

    /**
     * Tells the observers that a field changed; with {@code force} they are told even when the
     * value stays equal (a change announced on the item by a screen).
     */
    public void notifyFieldChanged(String field, Object oldValue, Object newValue, boolean force) {
        // oldValue == newValue covers two nulls and the same reference; otherwise the old value's
        // equals decides. For example, calling setName("a") when the name is already "a" returns
        // here and leaves dirty unchanged; force skips this check entirely.
        if (!force && (oldValue == newValue || (oldValue != null && oldValue.equals(newValue))))
            return;
        // Set before observers run, so they already see isDirty() as true.
        dirty = true;
        for (FieldObserver observer : observers)
            observer.onFieldChanged(this, field, oldValue, newValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires an exact class match, so an instance of another model class with the same id is
        // not equal.
        if (o == null || getClass() != o.getClass())
            return false;
        // Two distinct instances whose ids are both null are never equal.
        return id != null && id.equals(((OrmModel) o).id);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash, which matches equals while the id is null; the hash
        // changes once an id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
