/*
 * Stores a product feature catalog entry whose owner is recorded as a class simple name plus a
 * UUID instead of as a foreign key, so any model type can be the owner. setOwner writes both parts
 * and reports two changes, and getOwner resolves them back through ProjectHelper. The Parcel pair
 * carries both parts as strings after the base catalog state.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Справочник "Характеристики товаров" (владелец - товар или вид товара)
 */
@DatabaseTable(tableName = "product_feature", daoClass = ProductFeatureDao.class)
public class OrmProductFeature extends OrmCatalog {
    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";

    public static final Parcelable.Creator<OrmProductFeature> CREATOR = new Parcelable.Creator<OrmProductFeature>() {
        @Override
        public OrmProductFeature createFromParcel(Parcel in) {
            return new OrmProductFeature(in);
        }

        @Override
        public OrmProductFeature[] newArray(int size) {
            return new OrmProductFeature[size];
        }
    };

    /**
     * Holds the owner's simple class name, for example "OrmProduct" after setOwner(product).
     * Together with ownerId it identifies the owner row.
     */
    @DatabaseField(columnName = FIELD_OWNER_TYPE)
    private String ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID)
    private UUID ownerId;

    public OrmProductFeature() {
    }

    public OrmProductFeature(Parcel in) {
        super(in);
        ownerType = ParcelableHelper.readString(in);
        // The UUID travels as its string form. A null is kept as null instead of being passed to
        // UUID.fromString, which would throw.
        String ownerIdValue = ParcelableHelper.readString(in);
        ownerId = ownerIdValue != null ? UUID.fromString(ownerIdValue) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId != null ? ownerId.toString() : null);
    }

    /** The owner (its class and id are stored), read from the open account's database; null when there is none. */
    public <C extends OrmCatalog> C getOwner() throws SQLException {
        return ProjectHelper.instance().findModel(ownerType, ownerId);
    }

    /**
     * Passing null clears both parts. Both fields are assigned before either notification, so a
     * listener called for the type change already sees the new id. Because the key is
     * getSimpleName, rows written before a class rename keep the old name.
     */
    public void setOwner(OrmModel owner) {
        String oldType = this.ownerType;
        UUID oldId = this.ownerId;
        this.ownerType = owner != null ? owner.getClass().getSimpleName() : null;
        this.ownerId = owner != null ? owner.getId() : null;
        notifyFieldChanged(FIELD_OWNER_TYPE, oldType, ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldId, ownerId);
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_feature);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_feature_plural);
    }
}
