/*
 * Catalog model that maps a cash register's products to numbered departments. It holds a default
 * department number and a list of lines, each giving the department for one product kind. The
 * lines live in their own table and point back to their distribution through the owner column
 * named in DatabaseRelation. When parceled, the default number and then the whole list follow the
 * OrmCatalog part, and findProductKindItem lets a caller pick the line for a given kind.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionProductKindItemDao;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Collection;

/**
 * Справочник "Распределение по отделам ККМ": номер отдела по умолчанию и номера отделов по видам товаров
 */
@DatabaseTable(tableName = "cash_register_distribution", daoClass = CashRegisterDistributionDao.class)
public class OrmCashRegisterDistribution extends OrmCatalog {
    public static final String FIELD_DEFAULT_CHECK_SECTION_NUMBER = "default_check_section_number";

    public static final Parcelable.Creator<OrmCashRegisterDistribution> CREATOR = new Parcelable.Creator<OrmCashRegisterDistribution>() {
        @Override
        public OrmCashRegisterDistribution createFromParcel(Parcel in) {
            return new OrmCashRegisterDistribution(in);
        }

        @Override
        public OrmCashRegisterDistribution[] newArray(int size) {
            return new OrmCashRegisterDistribution[size];
        }
    };

    /**
     * Plain int column, so a new instance holds 0 until a number is set.
     */
    @DatabaseField(columnName = FIELD_DEFAULT_CHECK_SECTION_NUMBER)
    private int defaultCheckSectionNumber;

    /**
     * Starts as an empty collection, so a new distribution has no lines rather than null. It
     * becomes null only when read from a parcel whose presence flag was 0.
     */
    @DatabaseRelation(ownerColumn = "owner")
    private OrmCollection<OrmProductKindItem> productKindItemList = new OrmCollection<>();

    public OrmCashRegisterDistribution() {
    }

    public OrmCashRegisterDistribution(Parcel in) {
        super(in);
        defaultCheckSectionNumber = ParcelableHelper.readInt(in);
        // The leading int is the presence flag written by writeToParcel. A 0 leaves the list null,
        // and any other value reads a typed list of lines through their CREATOR and wraps it in a
        // new OrmCollection.
        productKindItemList = in.readInt() != 0 ? new OrmCollection<>(in.createTypedArrayList(OrmProductKindItem.CREATOR)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, defaultCheckSectionNumber);
        // The flag goes before the list so the reader knows whether list data follows and a null
        // list survives the round trip.
        dest.writeInt(productKindItemList != null ? 1 : 0);
        if (productKindItemList != null)
            dest.writeTypedList(productKindItemList);
    }

    public int getDefaultCheckSectionNumber() {
        return defaultCheckSectionNumber;
    }

    public void setDefaultCheckSectionNumber(int defaultCheckSectionNumber) {
        int oldValue = this.defaultCheckSectionNumber;
        this.defaultCheckSectionNumber = defaultCheckSectionNumber;
        notifyFieldChanged(FIELD_DEFAULT_CHECK_SECTION_NUMBER, oldValue, defaultCheckSectionNumber);
    }

    /**
     * Returns the live collection, not a copy, and there is no setter, so callers add or remove
     * lines through this reference.
     */
    public OrmCollection<OrmProductKindItem> getProductKindItemList() {
        return productKindItemList;
    }

    /**
     * Строка "Отделы по видам товаров": номер отдела ККМ для товаров вида.
     */
    @DatabaseTable(tableName = "cash_register_distribution_product_kind_item", daoClass = CashRegisterDistributionProductKindItemDao.class)
    public static class OrmProductKindItem extends OrmDocumentItem {
        /**
         * Column names shared by the annotations and notifyFieldChanged. FIELD_OWNER is the same
         * name as the ownerColumn given in the distribution's DatabaseRelation.
         */
        public static final String FIELD_OWNER = "owner";
        public static final String FIELD_PRODUCT_KIND = "product_kind";
        public static final String FIELD_SECTION_NUMBER = "section_number";

        public static final Parcelable.Creator<OrmProductKindItem> CREATOR = new Parcelable.Creator<OrmProductKindItem>() {
            @Override
            public OrmProductKindItem createFromParcel(Parcel in) {
                return new OrmProductKindItem(in);
            }

            @Override
            public OrmProductKindItem[] newArray(int size) {
                return new OrmProductKindItem[size];
            }
        };

        /** Transient for Gson: the line is written inside its distribution, not the other way round. */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)
        private transient OrmCashRegisterDistribution owner;

        /**
         * The product kind has foreignAutoRefresh and the owner does not, so reading a line loads
         * the full kind while the owner comes back holding only its id.
         */
        @DatabaseField(columnName = FIELD_PRODUCT_KIND, foreign = true, foreignAutoRefresh = true)
        private OrmProductKind productKind;

        @DatabaseField(columnName = FIELD_SECTION_NUMBER)
        private int sectionNumber;

        public OrmProductKindItem() {
        }

        /**
         * Restores only the product kind and section number after the base fields. The owner is
         * not in the parcel, so a line read here has a null owner until setOwner is called.
         */
        public OrmProductKindItem(Parcel in) {
            super(in);
            productKind = in.readParcelable(OrmProductKind.class.getClassLoader());
            sectionNumber = ParcelableHelper.readInt(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(productKind, flags);
            ParcelableHelper.write(dest, sectionNumber);
        }

        public OrmCashRegisterDistribution getOwner() {
            return owner;
        }

        public void setOwner(OrmCashRegisterDistribution owner) {
            OrmCashRegisterDistribution oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmProductKind getProductKind() {
            return productKind;
        }

        public void setProductKind(OrmProductKind productKind) {
            OrmProductKind oldValue = this.productKind;
            this.productKind = productKind;
            notifyFieldChanged(FIELD_PRODUCT_KIND, oldValue, productKind);
        }

        public int getSectionNumber() {
            return sectionNumber;
        }

        public void setSectionNumber(int sectionNumber) {
            int oldValue = this.sectionNumber;
            this.sectionNumber = sectionNumber;
            notifyFieldChanged(FIELD_SECTION_NUMBER, oldValue, sectionNumber);
        }

        /** The first line of the list for the product kind; null when there is none or no kind is given. */
        public static OrmProductKindItem findProductKindItem(Collection<OrmProductKindItem> list, OrmProductKind productKind) {
            // Matching compares ids, not object identity, so a kind loaded separately from the
            // line still matches. Lines with no kind are skipped, and among duplicates the
            // earliest line wins. For example, lines [A with kind k1, B with no kind, C with kind
            // k2] and a kind whose id equals k2's give C.
            if (list == null || productKind == null)
                return null;
            for (OrmProductKindItem item : list)
                if (item.getProductKind() != null && productKind.getId().equals(item.getProductKind().getId()))
                    return item;
            return null;
        }
    }
}
