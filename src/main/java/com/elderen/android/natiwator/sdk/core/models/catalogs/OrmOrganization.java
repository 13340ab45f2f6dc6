/*
 * Maps an organization to the organization table and carries it through Parcels. Besides the
 * catalog fields, it stores one text column, itn, and two flags, use_vat and amount_include_vat.
 * Each setter records the previous value and reports it, with the new one, to notifyFieldChanged
 * under the column name. The Parcel constructor reads the three values in the order writeToParcel
 * writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Организации"
 */
@DatabaseTable(tableName = "organization", daoClass = OrganizationDao.class)
public class OrmOrganization extends OrmCatalog {
    /**
     * Column names, shared by the table mapping and the change notifications.
     */
    public static final String FIELD_ITN = "itn";
    public static final String FIELD_USE_VAT = "use_vat";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";

    public static final Parcelable.Creator<OrmOrganization> CREATOR = new Parcelable.Creator<OrmOrganization>() {
        @Override
        public OrmOrganization createFromParcel(Parcel in) {
            return new OrmOrganization(in);
        }

        @Override
        public OrmOrganization[] newArray(int size) {
            return new OrmOrganization[size];
        }
    };

    @DatabaseField(columnName = FIELD_ITN)
    private String itn;

    /**
     * Both flags are primitives and default to false for a new organization; setting one doesn't
     * change the other.
     */
    @DatabaseField(columnName = FIELD_USE_VAT)
    private boolean useVat;

    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat;

    /**
     * ORMLite builds instances from rows through this no-argument constructor.
     */
    public OrmOrganization() {
    }

    public OrmOrganization(Parcel in) {
        // The base fields come first in the parcel, so the base constructor must read them before
        // these fields are read.
        super(in);
        itn = ParcelableHelper.readString(in);
        useVat = ParcelableHelper.readBoolean(in);
        amountIncludeVat = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, itn);
        ParcelableHelper.write(dest, useVat);
        ParcelableHelper.write(dest, amountIncludeVat);
    }

    public String getItn() {
        return itn;
    }

    public void setItn(String itn) {
        String oldValue = this.itn;
        this.itn = itn;
        notifyFieldChanged(FIELD_ITN, oldValue, itn);
    }

    public boolean isUseVat() {
        return useVat;
    }

    public void setUseVat(boolean useVat) {
        boolean oldValue = this.useVat;
        this.useVat = useVat;
        notifyFieldChanged(FIELD_USE_VAT, oldValue, useVat);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
    }
}
