/*
 * Base for one row of a document's table part, adding only a line number to OrmModel. Its setter
 * and Parcel code follow OrmModel's pattern, and the line number is written and read right after
 * the base fields.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

/**
 * Строка табличной части документа. Ссылку на документ-владелец объявляет подкласс.
 */
public abstract class OrmDocumentItem extends OrmModel {
    public static final String FIELD_LINE_NUMBER = "line_number";

    /**
     * A primitive int, so a row that was never numbered has line number 0.
     */
    @DatabaseField(columnName = FIELD_LINE_NUMBER)                    private int lineNumber;

    public OrmDocumentItem() {
    }

    protected OrmDocumentItem(Parcel in) {
        super(in);
        lineNumber = ParcelableHelper.readInt(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, lineNumber);
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        int oldValue = this.lineNumber;
        this.lineNumber = lineNumber;
        // The ints are boxed here; setting the same number again is dropped by
        // notifyFieldChanged's equality check.
        notifyFieldChanged(FIELD_LINE_NUMBER, oldValue, lineNumber);
    }
}
