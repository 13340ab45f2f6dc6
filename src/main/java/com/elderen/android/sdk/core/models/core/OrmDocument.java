/*
 * Base for document models. It carries a number, a period date, a posted flag with its time, and a
 * responsible party. The responsible party is stored loosely as a class name plus an id string, so
 * a model of any type can be referenced. Setters use the same record, assign and notify pattern as
 * OrmModel, so only real changes mark a document dirty. Parcel reading and writing add these six
 * fields after OrmModel's, in one fixed order. toString builds the user-facing title from the
 * canonical name, a string resource, the number and a date.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

/**
 * Документ: номер, дата, проведение и ответственный (модель любого типа: имя класса и
 * идентификатор).
 */
public abstract class OrmDocument extends OrmModel {
    public static final String FIELD_SEQUENCE_NUMBER = "sequence_number";
    public static final String FIELD_PERIOD_AT = "period_at";
    public static final String FIELD_POSTED = "posted";
    public static final String FIELD_POSTED_AT = "posted_at";
    public static final String FIELD_RESPONSIBLE_TYPE = "responsible_type";
    public static final String FIELD_RESPONSIBLE_ID = "responsible_id";

    @DatabaseField(columnName = FIELD_SEQUENCE_NUMBER)                private String   sequenceNumber;
    @DatabaseField(columnName = FIELD_PERIOD_AT)                      private DateTime periodAt;
    /**
     * A primitive, so an unset document reads as not posted, never as null.
     */
    @DatabaseField(columnName = FIELD_POSTED)                         private boolean  posted;
    @DatabaseField(columnName = FIELD_POSTED_AT)                      private DateTime postedAt;
    /**
     * Holds only a class name, not a database reference; turning it back into a model is left to
     * callers.
     */
    @DatabaseField(columnName = FIELD_RESPONSIBLE_TYPE)               private String   responsibleType;
    @DatabaseField(columnName = FIELD_RESPONSIBLE_ID)                 private String   responsibleId;

    public OrmDocument() {
    }

    protected OrmDocument(Parcel in) {
        super(in);
        // The reads must follow writeToParcel's order exactly, after OrmModel's fields.
        sequenceNumber = ParcelableHelper.readString(in);
        periodAt = ParcelableHelper.readDateTime(in);
        posted = ParcelableHelper.readBoolean(in);
        postedAt = ParcelableHelper.readDateTime(in);
        responsibleType = ParcelableHelper.readString(in);
        responsibleId = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, sequenceNumber);
        ParcelableHelper.write(dest, periodAt);
        ParcelableHelper.write(dest, posted);
        ParcelableHelper.write(dest, postedAt);
        ParcelableHelper.write(dest, responsibleType);
        ParcelableHelper.write(dest, responsibleId);
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        String oldValue = this.sequenceNumber;
        this.sequenceNumber = sequenceNumber;
        notifyFieldChanged(FIELD_SEQUENCE_NUMBER, oldValue, sequenceNumber);
    }

    public DateTime getPeriodAt() {
        return periodAt;
    }

    public void setPeriodAt(DateTime periodAt) {
        DateTime oldValue = this.periodAt;
        this.periodAt = periodAt;
        notifyFieldChanged(FIELD_PERIOD_AT, oldValue, periodAt);
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        boolean oldValue = this.posted;
        this.posted = posted;
        notifyFieldChanged(FIELD_POSTED, oldValue, posted);
    }

    public DateTime getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(DateTime postedAt) {
        DateTime oldValue = this.postedAt;
        this.postedAt = postedAt;
        notifyFieldChanged(FIELD_POSTED_AT, oldValue, postedAt);
    }

    public String getResponsibleType() {
        return responsibleType;
    }

    public String getResponsibleId() {
        return responsibleId;
    }

    /** Stores the responsible model as its simple class name and id (null clears both). */
    public void setResponsible(OrmModel responsible) {
        String oldType = this.responsibleType;
        String oldId = this.responsibleId;
        // Only the simple class name is stored, without the package.
        this.responsibleType = responsible != null ? responsible.getClass().getSimpleName() : null;
        // A responsible model that has no id yet is stored with its type and a null id.
        this.responsibleId = responsible != null && responsible.getId() != null ? responsible.getId().toString() : null;
        // Sends two notifications, one per column, with the type first and then the id.
        notifyFieldChanged(FIELD_RESPONSIBLE_TYPE, oldType, responsibleType);
        notifyFieldChanged(FIELD_RESPONSIBLE_ID, oldId, responsibleId);
    }

    /** The kind of document with its number and date (… № 1 от 15.12.2026); empty while it has no number. */
    @Override
    public String toString() {
        // A document without a number shows as empty text, whatever else is set.
        if (sequenceNumber == null)
            return "";
        // When periodAt is unset the creation time gives the date; the format text comes from the
        // platform's Android context resources.
        return getCanonicalName() + " " + ElderenPlatform.instance().getContext().getString(R.string.format_default_short_document,
                sequenceNumber, DateTimeHelper.dateFormat(periodAt != null ? periodAt : getCreatedAt()));
    }
}
