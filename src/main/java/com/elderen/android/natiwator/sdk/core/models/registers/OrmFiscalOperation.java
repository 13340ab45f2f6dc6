/*
 * Holds one row of the fiscal_operation table, mapped by ORMLite. Each row links a cash register,
 * an organization and a base document to a fiscal document's numbers, sign, date, taxation type
 * and total, under a period and a record id. Each setter keeps the old value, stores the new one
 * and passes both, with the field's column-name constant, to notifyFieldChanged. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order, after the
 * superclass state. The base document is stored only as a type name and an id, and is loaded on
 * demand into a transient cache.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Регистр "Фискальные операции"
 */
@DatabaseTable(tableName = "fiscal_operation", daoClass = FiscalOperationDao.class)
public class OrmFiscalOperation extends OrmModel {
    /**
     * Column names for the mapped fields. Each setter also passes its constant to
     * notifyFieldChanged, so renaming a constant changes both the schema column and the change
     * key.
     */
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_RECORD_ID = "record_id";
    public static final String FIELD_DOCUMENT_BASE_TYPE = "document_base_type";
    public static final String FIELD_DOCUMENT_BASE_ID = "document_base_id";
    public static final String FIELD_OPERATION_OBJECT = "operation_object";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_TAXATION_TYPE = "taxation_type";
    public static final String FIELD_FISCAL_DOCUMENT_NUMBER = "fiscal_document_number";
    public static final String FIELD_FISCAL_DOCUMENT_SIGN = "fiscal_document_sign";
    public static final String FIELD_FISCAL_DOCUMENT_DATE_TIME = "fiscal_document_date_time";
    public static final String FIELD_FISCAL_RECEIPT_NUMBER = "fiscal_receipt_number";
    public static final String FIELD_SHIFT_NUMBER = "shift_number";
    public static final String FIELD_FN_NUMBER = "fn_number";
    public static final String FIELD_REGISTRATION_NUMBER = "registration_number";
    public static final String FIELD_FNS_URL = "fns_url";
    public static final String FIELD_TOTAL = "total";

    /**
     * Android uses this creator to rebuild instances passed through a Parcel; it hands the work to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<OrmFiscalOperation> CREATOR = new Parcelable.Creator<OrmFiscalOperation>() {
        @Override
        public OrmFiscalOperation createFromParcel(Parcel in) {
            return new OrmFiscalOperation(in);
        }

        @Override
        public OrmFiscalOperation[] newArray(int size) {
            return new OrmFiscalOperation[size];
        }
    };

    /**
     * Each row is positioned in time by period, which toString also uses for the date it shows.
     */
    @DatabaseField(columnName = FIELD_PERIOD)                         private DateTime period;
    @DatabaseField(columnName = FIELD_RECORD_ID)                      private UUID recordId;
    @DatabaseField(columnName = FIELD_DOCUMENT_BASE_TYPE)             private String documentBaseType;
    @DatabaseField(columnName = FIELD_DOCUMENT_BASE_ID)               private UUID documentBaseId;
    /**
     * Cache of the document named by documentBaseType and documentBaseId. It carries no
     * DatabaseField annotation and is not written to the parcel, so it starts null after a
     * database read or after unparcelling, and getDocumentBase fills it.
     */
    private transient OrmDocument documentBase;
    /**
     * With foreignAutoRefresh, ORMLite loads the referenced cash register row when this row is
     * read, instead of leaving an object with only its id set. The organization field below works
     * the same way.
     */
    @DatabaseField(columnName = FIELD_OPERATION_OBJECT, foreign = true, foreignAutoRefresh = true) private OrmCashRegister operationObject;
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_TAXATION_TYPE)                  private OrmTaxationType taxationType;
    /**
     * The three counters are primitive longs, so an unset value is 0 rather than null, both in the
     * database and in the parcel.
     */
    @DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_NUMBER)         private long fiscalDocumentNumber;
    @DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_SIGN)           private String fiscalDocumentSign;
    @DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_DATE_TIME)      private DateTime fiscalDocumentDateTime;
    @DatabaseField(columnName = FIELD_FISCAL_RECEIPT_NUMBER)          private long fiscalReceiptNumber;
    @DatabaseField(columnName = FIELD_SHIFT_NUMBER)                   private long shiftNumber;
    @DatabaseField(columnName = FIELD_FN_NUMBER)                      private String fnNumber;
    @DatabaseField(columnName = FIELD_REGISTRATION_NUMBER)            private String registrationNumber;
    @DatabaseField(columnName = FIELD_FNS_URL)                        private String fnsUrl;
    /**
     * New instances start at ZERO, but a parcel that carried a null total restores null. Callers
     * therefore cannot assume the total is non-null.
     */
    @DatabaseField(columnName = FIELD_TOTAL)                          private OrmCurrencyNumber total = OrmCurrencyNumber.ZERO;

    public OrmFiscalOperation() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmFiscalOperation(Parcel in) {
        super(in);
        // Each read takes the next value from the parcel, so this sequence must mirror
        // writeToParcel exactly. One missing or extra read shifts every later field.
        period = ParcelableHelper.readDateTime(in);
        String recordIdValue = ParcelableHelper.readString(in);
        // UUIDs travel as strings, and null is mapped back to null. A malformed string makes
        // UUID.fromString throw IllegalArgumentException.
        recordId = recordIdValue != null ? UUID.fromString(recordIdValue) : null;
        documentBaseType = ParcelableHelper.readString(in);
        String documentBaseIdValue = ParcelableHelper.readString(in);
        documentBaseId = documentBaseIdValue != null ? UUID.fromString(documentBaseIdValue) : null;
        // The class loader of the expected type is passed so Android can find the nested model's
        // Parcelable creator.
        operationObject = in.readParcelable(OrmCashRegister.class.getClassLoader());
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        // The taxation type travels as the string from getValue() and is turned back into an
        // OrmTaxationType through OrmEnumeration.valueOf.
        taxationType = OrmEnumeration.valueOf(OrmTaxationType.class, ParcelableHelper.readString(in));
        fiscalDocumentNumber = in.readLong();
        fiscalDocumentSign = ParcelableHelper.readString(in);
        fiscalDocumentDateTime = ParcelableHelper.readDateTime(in);
        fiscalReceiptNumber = in.readLong();
        shiftNumber = in.readLong();
        fnNumber = ParcelableHelper.readString(in);
        registrationNumber = ParcelableHelper.readString(in);
        fnsUrl = ParcelableHelper.readString(in);
        String totalValue = ParcelableHelper.readString(in);
        // The total travels as a decimal string. For example, 12.50 is written as "12.50" and
        // rebuilt as a BigDecimal with scale 2, so the scale survives the trip.
        total = totalValue != null ? new OrmCurrencyNumber(new BigDecimal(totalValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state is written first because the Parcel constructor calls super(in) before
        // it reads this class's fields.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, period);
        // A null id is written as a null string, so the reader can tell an absent id from a
        // present one.
        ParcelableHelper.write(dest, recordId != null ? recordId.toString() : null);
        ParcelableHelper.write(dest, documentBaseType);
        ParcelableHelper.write(dest, documentBaseId != null ? documentBaseId.toString() : null);
        dest.writeParcelable(operationObject, flags);
        dest.writeParcelable(organization, flags);
        // Only the enumeration's value string is written, matching the OrmEnumeration.valueOf call
        // on the read side.
        ParcelableHelper.write(dest, taxationType != null ? taxationType.getValue() : null);
        dest.writeLong(fiscalDocumentNumber);
        ParcelableHelper.write(dest, fiscalDocumentSign);
        ParcelableHelper.write(dest, fiscalDocumentDateTime);
        dest.writeLong(fiscalReceiptNumber);
        dest.writeLong(shiftNumber);
        ParcelableHelper.write(dest, fnNumber);
        ParcelableHelper.write(dest, registrationNumber);
        ParcelableHelper.write(dest, fnsUrl);
        // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as "1000". A
        // null total stays null instead of becoming ZERO.
        ParcelableHelper.write(dest, total != null ? total.toBigDecimal().toPlainString() : null);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        // The old value is captured before the assignment so the notification can carry both the
        // old and the new value. Every setter in this class follows the same pattern.
        DateTime oldValue = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldValue, period);
    }

    public UUID getRecordId() {
        return recordId;
    }

    public void setRecordId(UUID recordId) {
        UUID oldValue = this.recordId;
        this.recordId = recordId;
        notifyFieldChanged(FIELD_RECORD_ID, oldValue, recordId);
    }

    public String getDocumentBaseType() {
        return documentBaseType;
    }

    public UUID getDocumentBaseId() {
        return documentBaseId;
    }

    /**
     * The document base, read by its model type and id from the open account's database; null when
     * there is none.
     */
    public OrmDocument getDocumentBase() throws SQLException {
        if (documentBase == null) {
            // The lookup runs only while the cache is null. A found document is kept; a null
            // result leaves the cache empty, so the next call queries again.
            documentBase = ProjectHelper.instance().findModel(documentBaseType, documentBaseId);
        }
        return documentBase;
    }

    public void setDocumentBase(OrmDocument documentBase) {
        // Stores the document's simple class name and its id through the two-argument overload. A
        // null document sets both to null.
        setDocumentBase(documentBase != null ? documentBase.getClass().getSimpleName() : null, documentBase != null ? documentBase.getId() : null);
        // This assignment comes after the overload call because that call clears the cache;
        // assigning first would have the value wiped out.
        this.documentBase = documentBase;
    }

    /** Points at a model by its simple class name and id. */
    public void setDocumentBase(String type, UUID id) {
        String oldType = this.documentBaseType;
        UUID oldId = this.documentBaseId;
        this.documentBaseType = type;
        this.documentBaseId = id;
        // Clearing the cache makes getDocumentBase look up the new type and id instead of
        // returning the previous document.
        this.documentBase = null;
        // Two separate notifications are sent, first for the type and then for the id, each with
        // its own old value.
        notifyFieldChanged(FIELD_DOCUMENT_BASE_TYPE, oldType, type);
        notifyFieldChanged(FIELD_DOCUMENT_BASE_ID, oldId, id);
    }

    public OrmCashRegister getOperationObject() {
        return operationObject;
    }

    public void setOperationObject(OrmCashRegister operationObject) {
        OrmCashRegister oldValue = this.operationObject;
        this.operationObject = operationObject;
        notifyFieldChanged(FIELD_OPERATION_OBJECT, oldValue, operationObject);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    public void setTaxationType(OrmTaxationType taxationType) {
        OrmTaxationType oldValue = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
    }

    public long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public void setFiscalDocumentNumber(long fiscalDocumentNumber) {
        long oldValue = this.fiscalDocumentNumber;
        this.fiscalDocumentNumber = fiscalDocumentNumber;
        notifyFieldChanged(FIELD_FISCAL_DOCUMENT_NUMBER, oldValue, fiscalDocumentNumber);
    }

    public String getFiscalDocumentSign() {
        return fiscalDocumentSign;
    }

    public void setFiscalDocumentSign(String fiscalDocumentSign) {
        String oldValue = this.fiscalDocumentSign;
        this.fiscalDocumentSign = fiscalDocumentSign;
        notifyFieldChanged(FIELD_FISCAL_DOCUMENT_SIGN, oldValue, fiscalDocumentSign);
    }

    public DateTime getFiscalDocumentDateTime() {
        return fiscalDocumentDateTime;
    }

    public void setFiscalDocumentDateTime(DateTime fiscalDocumentDateTime) {
        DateTime oldValue = this.fiscalDocumentDateTime;
        this.fiscalDocumentDateTime = fiscalDocumentDateTime;
        notifyFieldChanged(FIELD_FISCAL_DOCUMENT_DATE_TIME, oldValue, fiscalDocumentDateTime);
    }

    public long getFiscalReceiptNumber() {
        return fiscalReceiptNumber;
    }

    public void setFiscalReceiptNumber(long fiscalReceiptNumber) {
        long oldValue = this.fiscalReceiptNumber;
        this.fiscalReceiptNumber = fiscalReceiptNumber;
        notifyFieldChanged(FIELD_FISCAL_RECEIPT_NUMBER, oldValue, fiscalReceiptNumber);
    }

    public long getShiftNumber() {
        return shiftNumber;
    }

    public void setShiftNumber(long shiftNumber) {
        long oldValue = this.shiftNumber;
        this.shiftNumber = shiftNumber;
        notifyFieldChanged(FIELD_SHIFT_NUMBER, oldValue, shiftNumber);
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public void setFnNumber(String fnNumber) {
        String oldValue = this.fnNumber;
        this.fnNumber = fnNumber;
        notifyFieldChanged(FIELD_FN_NUMBER, oldValue, fnNumber);
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        String oldValue = this.registrationNumber;
        this.registrationNumber = registrationNumber;
        notifyFieldChanged(FIELD_REGISTRATION_NUMBER, oldValue, registrationNumber);
    }

    public String getFnsUrl() {
        return fnsUrl;
    }

    public void setFnsUrl(String fnsUrl) {
        String oldValue = this.fnsUrl;
        this.fnsUrl = fnsUrl;
        notifyFieldChanged(FIELD_FNS_URL, oldValue, fnsUrl);
    }

    public OrmCurrencyNumber getTotal() {
        return total;
    }

    public void setTotal(OrmCurrencyNumber total) {
        OrmCurrencyNumber oldValue = this.total;
        this.total = total;
        notifyFieldChanged(FIELD_TOTAL, oldValue, total);
    }

    @Override
    public String getCanonicalName() {
        // The display name comes from a string resource through the platform's application
        // context, so it follows the app's current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.register_fiscal_operation);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_fiscal_operation_plural);
    }

    /** The operation with its fiscal document's number and date. */
    @Override
    public String toString() {
        // Joins the canonical name with the short document format, filled with
        // fiscalDocumentNumber and the date of period (not fiscalDocumentDateTime). For number 15,
        // the result is the name, a space, then the format rendered with 15 and that date.
        return getCanonicalName() + " " + ElderenPlatform.instance().getContext().getString(R.string.format_default_short_document,
                fiscalDocumentNumber, DateTimeHelper.dateFormat(period));
    }
}
