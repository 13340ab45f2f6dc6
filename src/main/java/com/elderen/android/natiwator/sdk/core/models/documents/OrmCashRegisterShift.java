/*
 * Models a cash register shift as an ORMLite row in cash_register_shift and as an Android
 * Parcelable. Setters pass the old and new value to notifyFieldChanged under the column name.
 * Parceling writes the superclass state first, then status, organization, cash register and the
 * two times, and the Parcel constructor reads them back in that order. isExpired decides from the
 * status and the start time alone.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * Документ "Кассовая смена"
 */
@DatabaseTable(tableName = "cash_register_shift", daoClass = CashRegisterShiftDao.class)
public class OrmCashRegisterShift extends OrmDocument {
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_STARTED_AT = "started_at";
    public static final String FIELD_FINISHED_AT = "finished_at";

    /**
     * Android uses this creator to rebuild shifts, including those parceled inside cash orders and
     * checks.
     */
    public static final Parcelable.Creator<OrmCashRegisterShift> CREATOR = new Parcelable.Creator<OrmCashRegisterShift>() {
        @Override
        public OrmCashRegisterShift createFromParcel(Parcel in) {
            return new OrmCashRegisterShift(in);
        }

        @Override
        public OrmCashRegisterShift[] newArray(int size) {
            return new OrmCashRegisterShift[size];
        }
    };

    /**
     * isExpired compares this value with OrmCashRegisterShiftStatus.Open.
     */
    @DatabaseField(columnName = FIELD_STATUS)                         private OrmCashRegisterShiftStatus status;
    /**
     * Organization and cash register rows are loaded together with the shift because of
     * foreignAutoRefresh.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true) private OrmCashRegister cashRegister;
    /**
     * Start and finish are separate columns; finishedAt stays null until its setter gives it a
     * value.
     */
    @DatabaseField(columnName = FIELD_STARTED_AT)                     private DateTime startedAt;
    @DatabaseField(columnName = FIELD_FINISHED_AT)                    private DateTime finishedAt;

    /**
     * ORMLite creates rows it reads through this no-argument constructor.
     */
    public OrmCashRegisterShift() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCashRegisterShift(Parcel in) {
        super(in);
        // Status travels as its getValue string and is matched back through
        // OrmEnumeration.valueOf.
        status = OrmEnumeration.valueOf(OrmCashRegisterShiftStatus.class, ParcelableHelper.readString(in));
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        // Both times go through the ParcelableHelper pair that writeToParcel uses, start before
        // finish.
        startedAt = ParcelableHelper.readDateTime(in);
        finishedAt = ParcelableHelper.readDateTime(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, status != null ? status.getValue() : null);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(cashRegister, flags);
        ParcelableHelper.write(dest, startedAt);
        ParcelableHelper.write(dest, finishedAt);
    }

    public OrmCashRegisterShiftStatus getStatus() {
        return status;
    }

    public void setStatus(OrmCashRegisterShiftStatus status) {
        OrmCashRegisterShiftStatus oldValue = this.status;
        this.status = status;
        // Changing the status leaves both times as they were; no time is stamped here.
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(DateTime startedAt) {
        DateTime oldValue = this.startedAt;
        this.startedAt = startedAt;
        notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
    }

    public DateTime getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(DateTime finishedAt) {
        DateTime oldValue = this.finishedAt;
        this.finishedAt = finishedAt;
        notifyFieldChanged(FIELD_FINISHED_AT, oldValue, finishedAt);
    }

    /** An open shift lasts at most 24 hours from its start; after that it must be closed. */
    public boolean isExpired() {
        // Example: an open shift started at 08:00 counts as expired from 08:00 the next day on,
        // because plusHours(24) is then no longer after now. A shift in any other status, or with
        // no start time, is never expired, and finishedAt is not consulted.
        return OrmCashRegisterShiftStatus.Open.equals(status) && startedAt != null && !startedAt.plusHours(24).isAfterNow();
    }

    @Override
    public String getCanonicalName() {
        // The display name is a string resource from the platform's context, so it follows the
        // device locale.
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_shift);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_shift_plural);
    }
}
