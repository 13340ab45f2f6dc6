/*
 * Maps a contract with a partner to the partner_contract table and carries it through Parcels. It
 * links three other catalogs (partner, organization and price type) as ORMLite foreign columns,
 * which store only ids and load the referenced rows when a contract is read. Its own columns are a
 * contract type string, a flag and a decimal manual discount limit. Setters report each change to
 * notifyFieldChanged under the column name. The parcel holds the referenced objects in full, in
 * the same order the Parcel constructor reads them.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Договоры с контрагентами"
 */
@DatabaseTable(tableName = "partner_contract", daoClass = PartnerContractDao.class)
public class OrmPartnerContract extends OrmCatalog {
    /**
     * Column names, reused as change-notification keys.
     */
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CONTRACT_TYPE = "contract_type";
    public static final String FIELD_LIMIT_MANUAL_DISCOUNT = "limit_manual_discount";
    public static final String FIELD_MANUAL_DISCOUNT_LIMIT = "manual_discount_limit";
    public static final String FIELD_PRICE_TYPE = "price_type";

    public static final Parcelable.Creator<OrmPartnerContract> CREATOR = new Parcelable.Creator<OrmPartnerContract>() {
        @Override
        public OrmPartnerContract createFromParcel(Parcel in) {
            return new OrmPartnerContract(in);
        }

        @Override
        public OrmPartnerContract[] newArray(int size) {
            return new OrmPartnerContract[size];
        }
    };

    /**
     * foreignAutoRefresh makes ORMLite query the partner row whenever a contract is loaded, so
     * getPartner returns a filled object rather than one that holds only the id.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_CONTRACT_TYPE)
    private String contractType;

    /**
     * The flag and the limit are separate columns, and setting one in this class doesn't change
     * the other.
     */
    @DatabaseField(columnName = FIELD_LIMIT_MANUAL_DISCOUNT)
    private boolean limitManualDiscount;

    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_LIMIT)
    private OrmDecimal manualDiscountLimit;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    /**
     * ORMLite needs this constructor to build instances from rows.
     */
    public OrmPartnerContract() {
    }

    public OrmPartnerContract(Parcel in) {
        super(in);
        // Each referenced catalog is rebuilt with its own class loader so that its CREATOR is
        // found; the order (partner, organization, then later the price type) must match
        // writeToParcel.
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        contractType = ParcelableHelper.readString(in);
        limitManualDiscount = ParcelableHelper.readBoolean(in);
        String manualDiscountLimitValue = ParcelableHelper.readString(in);
        // A null string stands for an unset limit; otherwise, the plain decimal text is parsed by
        // OrmDecimal.valueOf.
        manualDiscountLimit = manualDiscountLimitValue != null ? OrmDecimal.valueOf(manualDiscountLimitValue) : null;
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(partner, flags);
        dest.writeParcelable(organization, flags);
        ParcelableHelper.write(dest, contractType);
        ParcelableHelper.write(dest, limitManualDiscount);
        // The limit is written as plain digits without an exponent, so 5E+1 becomes "50".
        ParcelableHelper.write(dest, manualDiscountLimit != null ? manualDiscountLimit.toBigDecimal().toPlainString() : null);
        dest.writeParcelable(priceType, flags);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        String oldValue = this.contractType;
        this.contractType = contractType;
        notifyFieldChanged(FIELD_CONTRACT_TYPE, oldValue, contractType);
    }

    public boolean isLimitManualDiscount() {
        return limitManualDiscount;
    }

    public void setLimitManualDiscount(boolean limitManualDiscount) {
        boolean oldValue = this.limitManualDiscount;
        this.limitManualDiscount = limitManualDiscount;
        notifyFieldChanged(FIELD_LIMIT_MANUAL_DISCOUNT, oldValue, limitManualDiscount);
    }

    public OrmDecimal getManualDiscountLimit() {
        return manualDiscountLimit;
    }

    public void setManualDiscountLimit(OrmDecimal manualDiscountLimit) {
        OrmDecimal oldValue = this.manualDiscountLimit;
        this.manualDiscountLimit = manualDiscountLimit;
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_LIMIT, oldValue, manualDiscountLimit);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }
}
