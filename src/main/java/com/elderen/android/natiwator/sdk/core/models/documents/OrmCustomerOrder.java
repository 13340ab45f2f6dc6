/*
 * Persists a customer order and its product and prepayment lines in three ORMLite tables, and
 * carries the same graph between Android components through a Parcel. The lines are tied to the
 * order by the owner_id column of their tables, which both the order's DatabaseRelation and each
 * line's FIELD_OWNER name. Every setter of a stored field hands old and new value to
 * notifyFieldChanged, while the two line collections are swapped without any notification. Parcel
 * reading mirrors writeToParcel step for step, and the order reconnects each rebuilt line to
 * itself after reading it.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;

/**
 * Документ "Заказ покупателя"
 */
@DatabaseTable(tableName = "customer_order", daoClass = CustomerOrderDao.class)
public class OrmCustomerOrder extends OrmDocument {
    /**
     * These constants feed both the column annotations and the notifyFieldChanged keys, so
     * renaming one changes the column and the change key together.
     */
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_LOYALTY_CARD = "loyalty_card";
    public static final String FIELD_COUPON = "coupon";
    public static final String FIELD_PAYMENT_OPTION = "payment_option";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_NOTE = "note";

    /**
     * Android calls this when unparcelling an order; it only forwards to the Parcel constructor,
     * so any change to the parcel layout belongs there and in writeToParcel.
     */
    public static final Parcelable.Creator<OrmCustomerOrder> CREATOR = new Parcelable.Creator<OrmCustomerOrder>() {
        @Override
        public OrmCustomerOrder createFromParcel(Parcel in) {
            return new OrmCustomerOrder(in);
        }

        @Override
        public OrmCustomerOrder[] newArray(int size) {
            return new OrmCustomerOrder[size];
        }
    };

    /**
     * Status has no foreign reference; in a Parcel it travels as the string from getValue() and is
     * mapped back with OrmEnumeration.valueOf.
     */
    @DatabaseField(columnName = FIELD_STATUS)                         private OrmCustomerOrderStatus status;
    /**
     * foreignAutoRefresh makes ORMLite load the whole referenced catalog row when the order is
     * read, not only its id; the same holds for the eight references below.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true) private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true) private OrmPartner partner;
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true) private OrmPartnerContract contract;
    @DatabaseField(columnName = FIELD_LOYALTY_CARD, foreign = true, foreignAutoRefresh = true) private OrmLoyaltyCard loyaltyCard;
    @DatabaseField(columnName = FIELD_COUPON, foreign = true, foreignAutoRefresh = true) private OrmCoupon coupon;
    @DatabaseField(columnName = FIELD_PAYMENT_OPTION, foreign = true, foreignAutoRefresh = true) private OrmPaymentOption paymentOption;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true) private OrmPriceType priceType;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouse;
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true) private OrmCurrency currency;
    /**
     * New orders start at OrmCurrencyNumber.ZERO, but the field can become null through setAmount
     * or a Parcel that carried null, and both parcel methods accept that.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)             private boolean amountIncludeVat;
    @DatabaseField(columnName = FIELD_NOTE)                           private String note;
    /**
     * The owner column named here must stay equal to FIELD_OWNER in OrmProductItem and
     * OrmPrepayItem, or lines would not be found for their order.
     */
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmProductItem> productItemList = new OrmCollection<>();
    @DatabaseRelation(ownerColumn = "owner_id")
    private OrmCollection<OrmPrepayItem> prepayItemList = new OrmCollection<>();

    /**
     * ORMLite builds rows through this no-argument constructor before filling the annotated
     * fields.
     */
    public OrmCustomerOrder() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    public OrmCustomerOrder(Parcel in) {
        super(in);
        status = OrmEnumeration.valueOf(OrmCustomerOrderStatus.class, ParcelableHelper.readString(in));
        // Each reference is read with its own class's loader; a null reference written by
        // writeParcelable comes back as null.
        organization = in.readParcelable(OrmOrganization.class.getClassLoader());
        partner = in.readParcelable(OrmPartner.class.getClassLoader());
        contract = in.readParcelable(OrmPartnerContract.class.getClassLoader());
        loyaltyCard = in.readParcelable(OrmLoyaltyCard.class.getClassLoader());
        coupon = in.readParcelable(OrmCoupon.class.getClassLoader());
        paymentOption = in.readParcelable(OrmPaymentOption.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        currency = in.readParcelable(OrmCurrency.class.getClassLoader());
        // The amount travels as a decimal string; a null string gives a null amount, not ZERO.
        String amountValue = ParcelableHelper.readString(in);
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
        amountIncludeVat = ParcelableHelper.readBoolean(in);
        note = ParcelableHelper.readString(in);
        // createTypedArrayList rebuilds each line with OrmProductItem.CREATOR; the product list
        // must be read before the prepay list because writeToParcel writes it first.
        productItemList = new OrmCollection<>(in.createTypedArrayList(OrmProductItem.CREATOR));
        // The back reference is restored by assigning the field directly, so no notifyFieldChanged
        // is raised for it while unparcelling.
        for (OrmProductItem item : productItemList)
            item.owner = this;
        prepayItemList = new OrmCollection<>(in.createTypedArrayList(OrmPrepayItem.CREATOR));
        for (OrmPrepayItem item : prepayItemList)
            item.owner = this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, because the Parcel constructor calls super(in) before
        // reading any field of this class.
        super.writeToParcel(dest, flags);
        // A missing status is written as a null string so the reader still consumes one entry and
        // stays aligned.
        ParcelableHelper.write(dest, status != null ? status.getValue() : null);
        dest.writeParcelable(organization, flags);
        dest.writeParcelable(partner, flags);
        dest.writeParcelable(contract, flags);
        dest.writeParcelable(loyaltyCard, flags);
        dest.writeParcelable(coupon, flags);
        dest.writeParcelable(paymentOption, flags);
        dest.writeParcelable(priceType, flags);
        dest.writeParcelable(warehouse, flags);
        dest.writeParcelable(currency, flags);
        // toPlainString keeps the scale, so 12.50 is written as "12.50" and parsed back by new
        // BigDecimal as 12.50 with scale 2.
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, note);
        // writeTypedList stores items without their class names, so the reader must use the
        // matching CREATOR in the same order.
        dest.writeTypedList(productItemList);
        dest.writeTypedList(prepayItemList);
    }

    public OrmCustomerOrderStatus getStatus() {
        return status;
    }

    /**
     * The old value is captured before assignment so notifyFieldChanged receives both the previous
     * and the new status; the other setters follow the same pattern.
     */
    public void setStatus(OrmCustomerOrderStatus status) {
        OrmCustomerOrderStatus oldValue = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldValue, status);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmPartnerContract getContract() {
        return contract;
    }

    public void setContract(OrmPartnerContract contract) {
        OrmPartnerContract oldValue = this.contract;
        this.contract = contract;
        notifyFieldChanged(FIELD_CONTRACT, oldValue, contract);
    }

    public OrmLoyaltyCard getLoyaltyCard() {
        return loyaltyCard;
    }

    public void setLoyaltyCard(OrmLoyaltyCard loyaltyCard) {
        OrmLoyaltyCard oldValue = this.loyaltyCard;
        this.loyaltyCard = loyaltyCard;
        notifyFieldChanged(FIELD_LOYALTY_CARD, oldValue, loyaltyCard);
    }

    public OrmCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(OrmCoupon coupon) {
        OrmCoupon oldValue = this.coupon;
        this.coupon = coupon;
        notifyFieldChanged(FIELD_COUPON, oldValue, coupon);
    }

    public OrmPaymentOption getPaymentOption() {
        return paymentOption;
    }

    public void setPaymentOption(OrmPaymentOption paymentOption) {
        OrmPaymentOption oldValue = this.paymentOption;
        this.paymentOption = paymentOption;
        notifyFieldChanged(FIELD_PAYMENT_OPTION, oldValue, paymentOption);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    /**
     * Null is accepted here; a null amount is then parcelled as a null string and read back as
     * null.
     */
    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    /**
     * Unlike the object setters, both values here are primitives and are passed as booleans to
     * notifyFieldChanged.
     */
    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, amountIncludeVat);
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

    /**
     * The collection is replaced as given: no notifyFieldChanged, and the owners of its items are
     * not set, unlike the Parcel constructor.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        this.productItemList = productItemList;
    }

    public OrmCollection<OrmPrepayItem> getPrepayItemList() {
        return prepayItemList;
    }

    /**
     * As with the product lines, the prepay items keep whatever owner they already had.
     */
    public void setPrepayItemList(OrmCollection<OrmPrepayItem> prepayItemList) {
        this.prepayItemList = prepayItemList;
    }

    @Override
    public String getCanonicalName() {
        // The name is looked up through the platform context at each call, so the platform must
        // already hold a context; the text follows the device locale.
        return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order);
    }

    @Override
    public String getCanonicalPluralName() {
        // Same lookup as the singular name, from a separate string resource.
        return ElderenPlatform.instance().getContext().getString(R.string.document_customer_order_plural);
    }

    /**
     * Строка товаров заказа покупателя
     */
    @DatabaseTable(tableName = "customer_order_product_item", daoClass = CustomerOrderProductItemDao.class)
    public static class OrmProductItem extends AbstractProductItem {
        /**
         * Must match the ownerColumn of the order's DatabaseRelation for this collection.
         */
        public static final String FIELD_OWNER = "owner_id";
        /**
         * Each product line stores its own warehouse, separate from the warehouse of the order.
         */
        public static final String FIELD_WAREHOUSE = "warehouse";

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
         * The owner is foreign without auto-refresh, so a line loaded by itself carries only the
         * owner's id; transient keeps it out of Java serialization.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCustomerOrder owner;
        @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true) private OrmWarehouse warehouse;

        public OrmProductItem() {
        }

        /**
         * Fields are read after the superclass state, in the order writeToParcel writes them.
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmProductItem(Parcel in) {
            // Superclass state is read first, mirroring writeToParcel, which writes it before the
            // warehouse.
            super(in);
            warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(warehouse, flags);
        }

        public OrmCustomerOrder getOwner() {
            return owner;
        }

        /**
         * Unlike the direct assignment in the order's Parcel constructor, this setter reports the
         * change through notifyFieldChanged.
         */
        public void setOwner(OrmCustomerOrder owner) {
            OrmCustomerOrder oldValue = this.owner;
            this.owner = owner;
            notifyFieldChanged(FIELD_OWNER, oldValue, owner);
        }

        public OrmWarehouse getWarehouse() {
            return warehouse;
        }

        public void setWarehouse(OrmWarehouse warehouse) {
            OrmWarehouse oldValue = this.warehouse;
            this.warehouse = warehouse;
            notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
        }

        /** The line the package code is bound to, or null. */
        public static OrmProductItem findProductItem(List<OrmProductItem> list, PackageBarcodeItem packageBarcodeItem) {
            // Linear scan that returns the first line whose id equals the package code's binding
            // key; lines with a null id are skipped. With ids x, null and y and binding key y, the
            // third line is returned; with no match the result is null.
            for (OrmProductItem item : list)
                if (item.getId() != null && item.getId().equals(packageBarcodeItem.getBindingKey()))
                    return item;
            return null;
        }
    }

    /**
     * Строка предоплат заказа покупателя
     */
    @DatabaseTable(tableName = "customer_order_prepay_item", daoClass = CustomerOrderPrepayItemDao.class)
    public static class OrmPrepayItem extends AbstractPrepayItem {
        /**
         * Must match the ownerColumn of the order's DatabaseRelation for the prepay collection.
         */
        public static final String FIELD_OWNER = "owner_id";

        public static final Parcelable.Creator<OrmPrepayItem> CREATOR = new Parcelable.Creator<OrmPrepayItem>() {
            @Override
            public OrmPrepayItem createFromParcel(Parcel in) {
                return new OrmPrepayItem(in);
            }

            @Override
            public OrmPrepayItem[] newArray(int size) {
                return new OrmPrepayItem[size];
            }
        };

        /**
         * There is no getter or setter here; the order's Parcel constructor writes this field
         * directly, which the enclosing class may do with a nested class's private field.
         */
        @DatabaseField(columnName = FIELD_OWNER, foreign = true)          private transient OrmCustomerOrder owner;

        public OrmPrepayItem() {
        }

        /**
         * The owner is not parcelled: the owning document sets it when it reads its items.
         */
        public OrmPrepayItem(Parcel in) {
            // No fields of its own are parcelled, so only superclass state is read, matching the
            // inherited writeToParcel.
            super(in);
        }
    }
}
