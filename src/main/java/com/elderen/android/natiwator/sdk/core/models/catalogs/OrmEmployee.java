/*
 * Catalog model for an employee, holding the workplace defaults linked to them: cash register,
 * currency, organization, price type and warehouse. Each is a foreign column that ORMLite fills
 * from the referenced table when the employee is read, because foreignAutoRefresh is set. The five
 * objects are parceled after the OrmCatalog part in a fixed order. Every setter reports the old
 * and new value under its column name through notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Справочник "Сотрудники" с настройками рабочего места: касса, валюта, организация, вид цен, склад
 */
@DatabaseTable(tableName = "employee", daoClass = EmployeeDao.class)
public class OrmEmployee extends OrmCatalog {
    /**
     * Column names used both by the annotations and by the change notifications, so the two name
     * the same column.
     */
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";

    public static final Parcelable.Creator<OrmEmployee> CREATOR = new Parcelable.Creator<OrmEmployee>() {
        @Override
        public OrmEmployee createFromParcel(Parcel in) {
            return new OrmEmployee(in);
        }

        @Override
        public OrmEmployee[] newArray(int size) {
            return new OrmEmployee[size];
        }
    };

    /**
     * Stored as the register's id. The employee's own currency and organization are separate
     * columns, so they can differ from the ones on the register.
     */
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    public OrmEmployee() {
    }

    public OrmEmployee(Parcel in) {
        super(in);
        // Reads the five links in the same order writeToParcel writes them. Moving one line on
        // either side would hand a value to the wrong field or fail on a class mismatch.
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each nested object writes its whole parceled state, including its own links, so the cash
        // register brings its organization, currency and distribution along with it.
        dest.writeParcelable(cashRegister, flags);
        dest.writeParcelable(currency, flags);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(priceType, flags);
        dest.writeParcelable(warehouse, flags);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        // Every setter follows the same pattern: keep the old value, assign, then notify, so a
        // listener reading the field sees the new value.
        OrmCashRegister oldValue = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, oldValue, cashRegister);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }
}
