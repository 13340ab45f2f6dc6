/*
 * Models a retail sales report that references an organization, a cash register and a cash
 * register shift. ORMLite stores each reference as a foreign column and, through
 * foreignAutoRefresh, loads the referenced objects when the report is read. The Parcel constructor
 * and writeToParcel move the same three references after the superclass state. Each setter reports
 * the old and new value through notifyFieldChanged under the matching FIELD_ constant.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Документ "Отчет о розничных продажах"
 */
@DatabaseTable(tableName = "sales_report", daoClass = SalesReportDao.class)
public class OrmSalesReport extends OrmDocument {
    /**
     * Column names of the report table, also used as the field keys passed to notifyFieldChanged.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CASH_REGISTER_SHIFT = "cash_register_shift";

    /**
     * Android rebuilds reports from a Parcel through this creator, which calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OrmSalesReport> CREATOR = new Parcelable.Creator<OrmSalesReport>() {
        @Override
        public OrmSalesReport createFromParcel(Parcel in) {
            return new OrmSalesReport(in);
        }

        @Override
        public OrmSalesReport[] newArray(int size) {
            return new OrmSalesReport[size];
        }
    };

    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true) private OrmCashRegister cashRegister;
    @DatabaseField(columnName = FIELD_CASH_REGISTER_SHIFT, foreign = true, foreignAutoRefresh = true) private OrmCashRegisterShift cashRegisterShift;

    public OrmSalesReport() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmSalesReport(Parcel in) {
        super(in);
        // Each read gets its type's class loader so the stored class can be instantiated. A null
        // reference written by writeParcelable reads back as null.
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        cashRegister = in.readParcelable(OrmCashRegister.class.getClassLoader());
        cashRegisterShift = in.readParcelable(OrmCashRegisterShift.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor, so a new field needs its
        // read at the same position there.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(cashRegister, flags);
        dest.writeParcelable(cashRegisterShift, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        // The old value is captured before the assignment so notifyFieldChanged receives both
        // values.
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

    public OrmCashRegisterShift getCashRegisterShift() {
        return cashRegisterShift;
    }

    public void setCashRegisterShift(OrmCashRegisterShift cashRegisterShift) {
        OrmCashRegisterShift oldValue = this.cashRegisterShift;
        this.cashRegisterShift = cashRegisterShift;
        notifyFieldChanged(FIELD_CASH_REGISTER_SHIFT, oldValue, cashRegisterShift);
    }

    @Override
    public String getCanonicalName() {
        // The display name is resolved from string resources through ElderenPlatform's context on
        // each call.
        return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_sales_report_plural);
    }
}
