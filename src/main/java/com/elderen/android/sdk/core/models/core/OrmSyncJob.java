/*
 * Records which model waits to be sent, as the model's simple class name and its UUID, in the
 * sync_job table through ORMLite, and carries both across a Parcel after the base model's fields.
 * setModel fills both columns at once and reports each change through notifyFieldChanged, so the
 * base model's change tracking sees them.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * A model waiting to be sent to the server: its simple class name and id.
 */
@DatabaseTable(tableName = "sync_job", daoClass = SyncJobDao.class)
public class OrmSyncJob extends OrmModel {
    public static final String FIELD_MODEL_TYPE = "model_type";
    public static final String FIELD_MODEL_ID = "model_id";

    public static final Parcelable.Creator<OrmSyncJob> CREATOR = new Parcelable.Creator<OrmSyncJob>() {
        @Override public OrmSyncJob createFromParcel(Parcel in) {
            return new OrmSyncJob(in);
        }

        @Override public OrmSyncJob[] newArray(int size) {
            return new OrmSyncJob[size];
        }
    };

    @DatabaseField(columnName = FIELD_MODEL_TYPE)                     private String modelType;
    @DatabaseField(columnName = FIELD_MODEL_ID)                       private UUID   modelId;

    public OrmSyncJob() {
    }

    /**
     * Reads in the same order writeToParcel writes: base fields first, then the type, then the id
     * as a string. A null string comes back as a null id.
     */
    public OrmSyncJob(Parcel in) {
        super(in);
        modelType = ParcelableHelper.readString(in);
        String id = ParcelableHelper.readString(in);
        modelId = id != null ? UUID.fromString(id) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, modelType);
        ParcelableHelper.write(dest, modelId != null ? modelId.toString() : null);
    }

    public String getModelType() {
        return modelType;
    }

    public UUID getModelId() {
        return modelId;
    }

    /** Points the job at the model to send. */
    public void setModel(OrmModel model) {
        String oldType = this.modelType;
        UUID oldId = this.modelId;
        // The simple name is the key that SyncJob.sendPending groups jobs by and passes to
        // getController.
        this.modelType = model.getClass().getSimpleName();
        // The id is copied when the job is set. A model that has no id yet gives a null id, and
        // sendPending skips such a job.
        this.modelId = model.getId();
        notifyFieldChanged(FIELD_MODEL_TYPE, oldType, modelType);
        notifyFieldChanged(FIELD_MODEL_ID, oldId, modelId);
    }
}
