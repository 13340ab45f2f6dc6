/*
 * Maps one loyalty card to the loyalty_card table through ORMLite and also carries it between
 * Android components as a Parcelable. The owner is kept as two plain columns, a simple class name
 * and an id, rather than as a foreign key, so setOwner writes both and getOwner resolves them
 * through ProjectHelper. The partner, by contrast, is a foreign column that ORMLite loads together
 * with the card. Every setter reports the old and new value to notifyFieldChanged under the column
 * name, and the Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them, after the base class's own fields.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Справочник "Карты лояльности" (владелец - вид карты лояльности)
 */
@DatabaseTable(tableName = "loyalty_card", daoClass = LoyaltyCardDao.class)
public class OrmLoyaltyCard extends OrmCatalog {
    /**
     * Column names, also passed to notifyFieldChanged, so change tracking is keyed by the same
     * strings as the table.
     */
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_CARD_NUMBER = "card_number";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_STATUS = "status";

    /**
     * Android rebuilds cards from a Parcel through this static field, which delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<OrmLoyaltyCard> CREATOR = new Parcelable.Creator<OrmLoyaltyCard>() {
        @Override
        public OrmLoyaltyCard createFromParcel(Parcel in) {
            return new OrmLoyaltyCard(in);
        }

        @Override
        public OrmLoyaltyCard[] newArray(int size) {
            return new OrmLoyaltyCard[size];
        }
    };

    @DatabaseField(columnName = FIELD_OWNER_TYPE)
    private String ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID)
    private UUID ownerId;

    @DatabaseField(columnName = FIELD_CARD_NUMBER)
    private String cardNumber;

    /**
     * Only the partner's id is stored in this column; foreignAutoRefresh makes ORMLite query the
     * whole partner row whenever the card is loaded.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmLoyaltyCardStatus status;

    /**
     * ORMLite needs a no-argument constructor to build instances from the rows it reads.
     */
    public OrmLoyaltyCard() {
    }

    public OrmLoyaltyCard(Parcel in) {
        // The base class reads its own fields first, matching the super.writeToParcel call that
        // writes them first.
        super(in);
        ownerType = ParcelableHelper.readString(in);
        String ownerIdValue = ParcelableHelper.readString(in);
        // The id travels as text, and a null written for a missing owner comes back as null
        // instead of being parsed.
        ownerId = ownerIdValue != null ? UUID.fromString(ownerIdValue) : null;
        cardNumber = ParcelableHelper.readString(in);
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        // The status travels as its getValue string and is mapped back to the enumeration constant
        // by OrmEnumeration.valueOf.
        status = OrmEnumeration.valueOf(OrmLoyaltyCardStatus.class, ParcelableHelper.readString(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
        ParcelableHelper.write(dest, cardNumber);
        // The partner is written as a nested Parcelable, so its whole state goes into the parcel,
        // not only its id.
        dest.writeParcelable(partner, flags);
        ParcelableHelper.write(dest, status != null ? status.getValue() : null);
    }

    /** The owner (its class and id are stored), read from the open account's database; null when there is none. */
    public <C extends OrmCatalog> C getOwner() throws SQLException {
        // Resolves the pair written by setOwner: the owner's simple class name and its id.
        return ProjectHelper.instance().findModel(ownerType, ownerId);
    }

    public void setOwner(OrmModel owner) {
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        // Passing null clears both columns together; for an OrmLoyaltyCardKind owner, the type
        // column holds "OrmLoyaltyCardKind" and the id column holds that kind's id.
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        // Two notifications are sent, one per column, because the owner is spread over both.
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, ownerId);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        String oldValue = this.cardNumber;
        this.cardNumber = cardNumber;
        notifyFieldChanged(FIELD_CARD_NUMBER, oldValue, cardNumber);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmLoyaltyCardStatus getStatus() {
        return status;
    }

    public void setStatus(OrmLoyaltyCardStatus status) {
        OrmLoyaltyCardStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    @Override
    public String getCanonicalName() {
        // Reads a localized string resource, so the platform must already hold an application
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card_plural);
    }
}
