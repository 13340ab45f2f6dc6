/*
 * Holds the shared part of a prepayment line: a reference to the payment document and the amount
 * taken from it. The document is kept as its simple class name plus its UUID rather than as a
 * foreign key, so any document class can be referenced. Subclasses add their own table mapping.
 * The fields follow the superclass state in the Parcel as strings, and null stays null in both
 * directions.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;

import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Строка предоплат документа: документ оплаты и его сумма (общая часть строк чека и заказа
 * покупателя)
 */
public abstract class AbstractPrepayItem extends OrmDocumentItem {
    /**
     * The document is referenced by two columns, type and id, which setDocument always writes
     * together.
     */
    public static final String FIELD_DOCUMENT_TYPE = "document_type";
    public static final String FIELD_DOCUMENT_ID = "document_id";
    public static final String FIELD_AMOUNT = "amount";

    @DatabaseField(columnName = FIELD_DOCUMENT_TYPE)                  private String documentType;
    @DatabaseField(columnName = FIELD_DOCUMENT_ID)                    private UUID documentId;
    /**
     * Starts at zero rather than null, but reading from a Parcel can set it to null when null was
     * written.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public AbstractPrepayItem() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    protected AbstractPrepayItem(Parcel in) {
        super(in);
        documentType = ParcelableHelper.readString(in);
        String documentIdValue = ParcelableHelper.readString(in);
        documentId = documentIdValue != null ? UUID.fromString(documentIdValue) : null;
        String amountValue = ParcelableHelper.readString(in);
        // The amount travels as a plain decimal string and is rebuilt through BigDecimal, so its
        // scale survives the trip.
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, documentType);
        ParcelableHelper.write(dest, documentId != null ? documentId.toString() : null);
        // toPlainString is used because BigDecimal.toString can give exponent notation such as
        // 1E+3; both forms parse back, but the plain form is the one the reader gets.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
    }

    public String getDocumentType() {
        return documentType;
    }

    public UUID getDocumentId() {
        return documentId;
    }

    public void setDocument(OrmDocument document) {
        // A null document clears both columns. Otherwise the type is the class's simple name
        // without its package.
        setDocument(document != null ? document.getClass().getSimpleName() : null, document != null ? document.getId() : null);
    }

    /** Points at a model by its simple class name and id. */
    public void setDocument(String type, UUID id) {
        String oldType = this.documentType;
        UUID oldId = this.documentId;
        this.documentType = type;
        this.documentId = id;
        // The type is reported before the id, each with its own old value, even when nothing
        // changed.
        notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldType, type);
        notifyFieldChanged(FIELD_DOCUMENT_ID, oldId, id);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }
}
