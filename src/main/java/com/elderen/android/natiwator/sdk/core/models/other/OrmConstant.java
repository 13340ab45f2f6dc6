/*
 * Stores a named account setting as three strings (name, value type and value) in the constant
 * table, and turns the value back into a typed object on demand. The setters report each change
 * with its old and new value through notifyFieldChanged. The Parcel constructor mirrors
 * writeToParcel, so the model can be passed between Android components. fetchValue chooses the
 * conversion by valueType; for a model reference it finds the model's controller through
 * ProjectHelper and loads the row by UUID.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Константа: именованное значение учётной записи (флаг или ссылка на элемент справочника)
 */
@DatabaseTable(tableName = "constant", daoClass = ConstantDao.class)
public class OrmConstant extends OrmModel {
    /**
     * These column names are shared by the field annotations and by the notifyFieldChanged calls
     * in the setters.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_VALUE_TYPE = "value_type";
    public static final String FIELD_VALUE = "value";

    public static final Parcelable.Creator<OrmConstant> CREATOR = new Parcelable.Creator<OrmConstant>() {
        @Override
        public OrmConstant createFromParcel(Parcel in) {
            return new OrmConstant(in);
        }

        @Override
        public OrmConstant[] newArray(int size) {
            return new OrmConstant[size];
        }
    };

    @DatabaseField(columnName = FIELD_NAME)
    private String name;

    @DatabaseField(columnName = FIELD_VALUE_TYPE)
    private String valueType;

    @DatabaseField(columnName = FIELD_VALUE)
    private String value;

    public OrmConstant() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base fields;
     * reordering either side would corrupt every field that follows.
     */
    public OrmConstant(Parcel in) {
        super(in);
        name = ParcelableHelper.readString(in);
        valueType = ParcelableHelper.readString(in);
        value = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, name);
        ParcelableHelper.write(dest, valueType);
        ParcelableHelper.write(dest, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The old value is captured before the assignment so that the change notification can
        // carry both values.
        String oldValue = this.name;
        this.name = name;
        notifyFieldChanged(FIELD_NAME, oldValue, name);
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        String oldValue = this.valueType;
        this.valueType = valueType;
        notifyFieldChanged(FIELD_VALUE_TYPE, oldValue, valueType);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String oldValue = this.value;
        this.value = value;
        notifyFieldChanged(FIELD_VALUE, oldValue, value);
    }

    /** Value types besides model references (which are stored as the model's simple class name). */
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_STRING = "String";
    public static final String TYPE_NUMBER = "Number";

    /**
     * The value as its type says: a Boolean, a String, an OrmDecimal, or the referenced model read
     * from the open account's database (null when it isn't there).
     */
    public Object fetchValue() throws SQLException {
        // If either part is missing, the result is null rather than a default.
        if (valueType == null || value == null)
            return null;
        switch (valueType) {
            case TYPE_BOOLEAN:
                // Boolean.valueOf gives true only for "true", in any letter case; any other text
                // gives false.
                return Boolean.valueOf(value);
            case TYPE_STRING:
                return value;
            case TYPE_NUMBER:
                return OrmDecimal.valueOf(value);
            default:
                // Any other type is taken as a model class name, and an unknown name finds no
                // controller, so the result is null. UUID.fromString throws
                // IllegalArgumentException when the value is not a UUID, and queryForId returns
                // null for a missing row.
                ModelController<?> controller = ProjectHelper.instance().getController(valueType);
                return controller != null ? controller.getDao().queryForId(UUID.fromString(value)) : null;
        }
    }
}
