/*
 * Catalog model for a cash register that links through foreign columns to its organization, its
 * currency and the department distribution it uses. ORMLite stores each link as the id of the
 * referenced row and, because foreignAutoRefresh is set, loads the referenced object when the
 * register is read. The same three objects travel in an Android Parcel after the OrmCatalog part.
 * Each setter reports the old and new value under its column name through notifyFieldChanged, and
 * display names come from string resources through the platform's context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Кассы ККМ"
 */
@DatabaseTable(tableName = "cash_register", daoClass = CashRegisterDao.class)
public class OrmCashRegister extends OrmCatalog {
    /**
     * Column names shared by the field annotations and the change notifications, so a query or
     * listener using them matches the stored column.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_CASH_REGISTER_DISTRIBUTION = "cash_register_distribution";

    public static final Parcelable.Creator<OrmCashRegister> CREATOR = new Parcelable.Creator<OrmCashRegister>() {
        @Override
        public OrmCashRegister createFromParcel(Parcel in) {
            return new OrmCashRegister(in);
        }

        @Override
        public OrmCashRegister[] newArray(int size) {
            return new OrmCashRegister[size];
        }
    };

    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_CASH_REGISTER_DISTRIBUTION, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegisterDistribution cashRegisterDistribution;

    public OrmCashRegister() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields, then organization, currency
     * and distribution. Each nested object is rebuilt with its own class loader, and a null
     * written there comes back as null.
     */
    public OrmCashRegister(Parcel in) {
        super(in);
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        cashRegisterDistribution = in.readParcelable(OrmCashRegisterDistribution.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(currency, flags);
        dest.writeParcelable(cashRegisterDistribution, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        // The old value is kept before the assignment so the change notification can carry both
        // values.
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmCashRegisterDistribution getCashRegisterDistribution() {
        return cashRegisterDistribution;
    }

    public void setCashRegisterDistribution(OrmCashRegisterDistribution cashRegisterDistribution) {
        OrmCashRegisterDistribution oldValue = this.cashRegisterDistribution;
        this.cashRegisterDistribution = cashRegisterDistribution;
        notifyFieldChanged(FIELD_CASH_REGISTER_DISTRIBUTION, oldValue, cashRegisterDistribution);
    }

    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to hold a context when called, since the name is read from string
        // resources on every call.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_plural);
    }
}
