/*
 * Catalog model for an identity card with a PIN code and barcode, linked to an owner that can be
 * of any model type. The owner is kept not as a foreign key but as two plain columns, the owner's
 * simple class name and its UUID. setCardOwner fills these columns, and getCardOwner hands them to
 * ProjectHelper to find the model. All four columns travel in the parcel after the OrmCatalog
 * part, with the UUID as a string.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Справочник "Карты идентификации" (владелец карты, например сотрудник, находится по PIN-коду)
 */
@DatabaseTable(tableName = "identity_card", daoClass = IdentityCardDao.class)
public class OrmIdentityCard extends OrmCatalog {
    public static final String FIELD_PIN_CODE = "pin_code";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_CARD_OWNER_TYPE = "card_owner_type";
    public static final String FIELD_CARD_OWNER_ID = "card_owner_id";

    public static final Parcelable.Creator<OrmIdentityCard> CREATOR = new Parcelable.Creator<OrmIdentityCard>() {
        @Override
        public OrmIdentityCard createFromParcel(Parcel in) {
            return new OrmIdentityCard(in);
        }

        @Override
        public OrmIdentityCard[] newArray(int size) {
            return new OrmIdentityCard[size];
        }
    };

    @DatabaseField(columnName = FIELD_PIN_CODE)
    private String pinCode;

    @DatabaseField(columnName = FIELD_BARCODE)
    private String barcode;

    @DatabaseField(columnName = FIELD_CARD_OWNER_TYPE)
    private String cardOwnerType;

    /**
     * UUID column paired with cardOwnerType. Within this class the two are set together only by
     * setCardOwner and the Parcel constructor.
     */
    @DatabaseField(columnName = FIELD_CARD_OWNER_ID)
    private UUID cardOwnerId;

    public OrmIdentityCard() {
    }

    public OrmIdentityCard(Parcel in) {
        super(in);
        pinCode = ParcelableHelper.readString(in);
        barcode = ParcelableHelper.readString(in);
        cardOwnerType = ParcelableHelper.readString(in);
        // The UUID crosses the parcel as a string and is parsed only when one was written, so a
        // card without an owner reads back with a null id.
        String cardOwnerIdValue = ParcelableHelper.readString(in);
        cardOwnerId = cardOwnerIdValue != null ? UUID.fromString(cardOwnerIdValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, pinCode);
        ParcelableHelper.write(dest, barcode);
        ParcelableHelper.write(dest, cardOwnerType);
        ParcelableHelper.write(dest, cardOwnerId != null ? cardOwnerId.toString() : null);
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        String oldValue = this.pinCode;
        this.pinCode = pinCode;
        notifyFieldChanged(FIELD_PIN_CODE, oldValue, pinCode);
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        String oldValue = this.barcode;
        this.barcode = barcode;
        notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);
    }

    /** The card owner (its class and id are stored), read from the open account's database; null when there is none. */
    public <C extends OrmModel> C getCardOwner() throws SQLException {
        // Passes the stored class name and id on unchanged, and the result type C comes from the
        // caller's assignment.
        return ProjectHelper.instance().findModel(cardOwnerType, cardOwnerId);
    }

    public void setCardOwner(OrmModel cardOwner) {
        String oldType = this.cardOwnerType;
        UUID oldId = this.cardOwnerId;
        // Stores getSimpleName, so an owner of class OrmEmployee is recorded as OrmEmployee
        // without its package. A null owner clears both columns.
        this.cardOwnerType = cardOwner != null ? cardOwner.getClass().getSimpleName() : null;
        this.cardOwnerId = cardOwner != null ? cardOwner.getId() : null;
        // Two notifications follow, one per column, each with its own old and new value, so
        // listeners see the type and the id change separately.
        notifyFieldChanged(FIELD_CARD_OWNER_TYPE, oldType, cardOwnerType);
        notifyFieldChanged(FIELD_CARD_OWNER_ID, oldId, cardOwnerId);
    }
}
