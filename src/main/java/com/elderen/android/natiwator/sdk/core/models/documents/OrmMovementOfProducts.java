/*
 * Models a transfer of products from a sender warehouse to a recipient warehouse for an
 * organization, with a note and product lines kept in a separate table. ORMLite maps the document
 * and each OrmProductItem line to their tables and loads the referenced catalog objects through
 * foreignAutoRefresh. The Parcel constructor and writeToParcel carry the same fields across
 * processes in a fixed order. Every setter except the one for the line collection reports the old
 * and new value through notifyFieldChanged under the matching FIELD_ constant. Each line points
 * back to its document, and because that link is never written to the Parcel, the document
 * restores it when it is rebuilt.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * Документ "Перемещение товаров"
 */
@DatabaseTable(tableName = "movement_of_products", daoClass = MovementOfProductsDao.class)
public class OrmMovementOfProducts extends OrmDocument {
    /**
     * Column names in the document table, also used as the field keys that the setters pass to
     * notifyFieldChanged.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_WAREHOUSE_SENDER = "warehouse_sender";
    public static final String FIELD_WAREHOUSE_RECIPIENT = "warehouse_recipient";
    public static final String FIELD_NOTE = "note";

    /**
     * Android rebuilds documents from a Parcel through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OrmMovementOfProducts> CREATOR = new Parcelable.Creator<OrmMovementOfProducts>() {
        @Override
        public OrmMovementOfProducts createFromParcel(Parcel in) {
            return new OrmMovementOfProducts(in);
        }

        @Override
        public OrmMovementOfProducts[] newArray(int size) {
            return new OrmMovementOfProducts[size];
        }
    };

    /**
     * With foreignAutoRefresh, ORMLite queries the referenced organization and warehouses when the
     * document is read, instead of leaving only their ids filled.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_WAREHOUSE_SENDER, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouseSender;
    @DatabaseField(columnName = FIELD_WAREHOUSE_RECIPIENT, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouseRecipient;
    @DatabaseField(columnName = FIELD_NOTE)                           private String note;
    /**
     * ownerColumn is the same name as OrmProductItem.FIELD_OWNER, the column where each line
     * stores its document. The collection starts empty, so a new document returns a non-null list
     * until setProductItemList or unparcelling replaces it.
     */
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmProductItem> productItemList = new OrmCollection<>();

    public OrmMovementOfProducts() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmMovementOfProducts(Parcel in) {
        super(in);
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        warehouseSender = in.readParcelable(OrmWarehouse.class.getClassLoader());
        warehouseRecipient = in.readParcelable(OrmWarehouse.class.getClassLoader());
        note = ParcelableHelper.readString(in);
        // Lines are rebuilt through OrmProductItem.CREATOR. Each line then gets this document
        // assigned directly to its owner field, so no notifyFieldChanged is raised while the
        // document is being rebuilt.
        productItemList = new OrmCollection<>(in.createTypedArrayList(OrmProductItem.CREATOR));
        for (OrmProductItem item : productItemList)
            item.owner = this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or moving a write here without the matching read in the Parcel constructor shifts
        // every later read and corrupts the rebuilt document.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(warehouseSender, flags);
        dest.writeParcelable(warehouseRecipient, flags);
        ParcelableHelper.write(dest, note);
        // writeTypedList stores each line's fields without a class name, so every element is read
        // back as a plain OrmProductItem.
        dest.writeTypedList(productItemList);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        // The previous value is kept before the assignment so notifyFieldChanged receives both the
        // old and the new value. The other setters follow the same pattern.
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmWarehouse getWarehouseSender() {
        return warehouseSender;
    }

    public void setWarehouseSender(OrmWarehouse warehouseSender) {
        OrmWarehouse oldValue = this.warehouseSender;
        this.warehouseSender = warehouseSender;
        notifyFieldChanged(FIELD_WAREHOUSE_SENDER, oldValue, warehouseSender);
    }

    public OrmWarehouse getWarehouseRecipient() {
        return warehouseRecipient;
    }

    public void setWarehouseRecipient(OrmWarehouse warehouseRecipient) {
        OrmWarehouse oldValue = this.warehouseRecipient;
        this.warehouseRecipient = warehouseRecipient;
        notifyFieldChanged(FIELD_WAREHOUSE_RECIPIENT, oldValue, warehouseRecipient);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        String oldValue = this.note;
        this.note = note;
        notifyFieldChanged(FIELD_NOTE, oldValue, note);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        return productItemList;
    }

    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        // Replaces the collection reference as given. No notification is sent, and each line keeps
        // whatever owner it already had.
        this.productItemList = productItemList;
    }

    @Override
    public String getCanonicalName() {
        // Resolved from string resources through the context held by ElderenPlatform.instance() on
        // every call, so the text follows the current resource configuration.
        return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products_plural);
    }

    /**
     * Строка товаров перемещения
     */
    @DatabaseTable(tableName = "movement_of_products_product_item", daoClass = MovementOfProductsProductItemDao.class)
    public static class OrmProductItem extends OrmDocumentItem {
        /**
         * Column names of the line table, also used as the keys passed to notifyFieldChanged.
         */
        public static final String FIELD_OWNER = "owner_id";
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_QUANTITY = "quantity";

        public static final Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
            @Override
            public OrmProductItem createFromParcel(Parcel in) {
                return new OrmProductItem(in);
            }

            @Override
            public OrmProductItem[] newArray(int size) {
                return new OrmProductItem[size];
            }
        };

        /**
         * Foreign without autorefresh, so a line loaded on its own carries an owner with only its
         * id filled in. transient keeps the field out of Java serialization.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmMovementOfProducts owner;
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;
        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true) private OrmProductSeries series;
        @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber serialNumber;
        /**
         * New lines start at zero. quantity can still become null through setQuantity or through a
         * Parcel that carried a null.
         */
        @DatabaseField(columnName = FIELD_QUANTITY)                       private OrmDecimal quantity = OrmDecimal.ZERO;

        public OrmProductItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmProductItem(Parcel in) {
            super(in);
            product = in.readParcelable(OrmProduct.class.getClassLoader());
            feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
            unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
            series = in.readParcelable(OrmProductSeries.class.getClassLoader());
            serialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
            String quantityValue = ParcelableHelper.readString(in);
            // For example, "2.500" is read back as a value with scale 3. A null string gives a
            // null quantity, mirroring the null check in writeToParcel.
            quantity = quantityValue != null ? new OrmDecimal(new BigDecimal(quantityValue)) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(product, flags);
            dest.writeParcelable(feature, flags);
            dest.writeParcelable(unit, flags);
            dest.writeParcelable(series, flags);
            dest.writeParcelable(serialNumber, flags);
            // The quantity travels as a plain decimal string without an exponent. For example,
            // 1E+3 is written as "1000" and read back with scale 0.
            ParcelableHelper.write(dest, quantity != null ? quantity.toBigDecimal().toPlainString() : null);
        }

        public OrmMovementOfProducts getOwner() {
            return owner;
        }

        public void setOwner(OrmMovementOfProducts owner) {
            OrmMovementOfProducts oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmProduct getProduct() {
            return product;
        }

        public void setProduct(OrmProduct product) {
            OrmProduct oldValue = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
        }

        public OrmProductFeature getFeature() {
            return feature;
        }

        public void setFeature(OrmProductFeature feature) {
            OrmProductFeature oldValue = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
        }

        public OrmProductUnit getUnit() {
            return unit;
        }

        public void setUnit(OrmProductUnit unit) {
            OrmProductUnit oldValue = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldValue, unit);
        }

        public OrmProductSeries getSeries() {
            return series;
        }

        public void setSeries(OrmProductSeries series) {
            OrmProductSeries oldValue = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldValue, series);
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber) {
            OrmSerialNumber oldValue = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
        }

        public OrmDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(OrmDecimal quantity) {
            OrmDecimal oldValue = this.quantity;
            this.quantity = quantity;
            notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
        }

        /** The first line of the product, feature, unit and serial number (null matches only null). */
        public static OrmProductItem findProductItem(List<OrmProductItem> list, OrmProduct product, OrmProductFeature feature,
                                                     OrmProductUnit unit, OrmSerialNumber serialNumber) {
            // A linear scan that returns the first match, or null for an empty list or when
            // nothing matches. Series is not compared, so lines that differ only by series count
            // as the same. Equality comes from each catalog type's equals, and a null list throws
            // a NullPointerException.
            for (OrmProductItem item : list)
                if (Objects.equals(item.getProduct(), product) && Objects.equals(item.getFeature(), feature)
                        && Objects.equals(item.getUnit(), unit) && Objects.equals(item.getSerialNumber(), serialNumber))
                    return item;
            return null;
        }
    }
}
