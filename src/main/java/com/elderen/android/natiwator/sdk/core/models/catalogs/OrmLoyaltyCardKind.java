/*
 * Maps a loyalty card kind to the loyalty_card_kind table and lets it cross Android component
 * boundaries as a Parcelable. It holds a personalized flag, a status enumeration, and a start and
 * an expiry time. Each setter reports its change to notifyFieldChanged under the column name. The
 * Parcel constructor reads the four fields in the same order writeToParcel writes them, after the
 * base class's fields.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import org.joda.time.DateTime;

/**
 * Справочник "Виды карт лояльности"
 */
@DatabaseTable(tableName = "loyalty_card_kind", daoClass = LoyaltyCardKindDao.class)
public class OrmLoyaltyCardKind extends OrmCatalog {
    /**
     * Column names, reused as the keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERSONALIZED = "personalized";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_STARTED_AT = "started_at";
    public static final String FIELD_EXPIRED_AT = "expired_at";

    public static final Parcelable.Creator<OrmLoyaltyCardKind> CREATOR = new Parcelable.Creator<OrmLoyaltyCardKind>() {
        @Override
        public OrmLoyaltyCardKind createFromParcel(Parcel in) {
            return new OrmLoyaltyCardKind(in);
        }

        @Override
        public OrmLoyaltyCardKind[] newArray(int size) {
            return new OrmLoyaltyCardKind[size];
        }
    };

    /**
     * This is a primitive boolean, so an unset value reads as false rather than null.
     */
    @DatabaseField(columnName = FIELD_PERSONALIZED)
    private boolean personalized;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmLoyaltyCardKindStatus status;

    @DatabaseField(columnName = FIELD_STARTED_AT)
    private DateTime startedAt;

    @DatabaseField(columnName = FIELD_EXPIRED_AT)
    private DateTime expiredAt;

    /**
     * ORMLite uses this no-argument constructor when it builds instances from rows.
     */
    public OrmLoyaltyCardKind() {
    }

    public OrmLoyaltyCardKind(Parcel in) {
        super(in);
        personalized = ParcelableHelper.readBoolean(in);
        // The status is sent as its getValue string, or null when unset, and is turned back into
        // the constant by OrmEnumeration.valueOf.
        status = OrmEnumeration.valueOf(OrmLoyaltyCardKindStatus.class, ParcelableHelper.readString(in));
        // startedAt and expiredAt are read with the same helper that writes them, and they must
        // stay in the order writeToParcel uses.
        startedAt = ParcelableHelper.readDateTime(in);
        expiredAt = ParcelableHelper.readDateTime(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, personalized);
        ParcelableHelper.write(dest, status != null ? status.getValue() : null);
        ParcelableHelper.write(dest, startedAt);
        ParcelableHelper.write(dest, expiredAt);
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        // The old value is captured before the assignment so that the notification carries both
        // states; the other setters follow the same pattern.
        boolean oldValue = this.personalized;
        this.personalized = personalized;
        notifyFieldChanged(FIELD_PERSONALIZED, oldValue, personalized);
    }

    public OrmLoyaltyCardKindStatus getStatus() {
        return status;
    }

    public void setStatus(OrmLoyaltyCardKindStatus status) {
        OrmLoyaltyCardKindStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(DateTime startedAt) {
        DateTime oldValue = this.startedAt;
        this.startedAt = startedAt;
        notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
    }

    public DateTime getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(DateTime expiredAt) {
        DateTime oldValue = this.expiredAt;
        this.expiredAt = expiredAt;
        notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
    }
}
