/*
 * Holds one line of a product selection, with catalog references, quantity, price, discounts, VAT
 * rate, taxation system and the sums derived from them. The numeric fields start at zero, but the
 * Parcel constructor restores null for any value written as null, so the static helpers read them
 * through null guards. updateProductItemAmount derives amount, VAT amount and amount with VAT from
 * price, quantity, discounts and rate. fetchDiscount, fetchPriceWithDiscount and
 * fetchAmountWithVat read those stored sums, so they reflect the last recomputation. The
 * findProductItem overloads match lines by model id through sameId.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Collection;

/**
 * Строка подбора товаров: товар, характеристика, упаковка, количество, цена, скидки, НДС и суммы
 */
@ModelConfig(virtual = true)
@DatabaseTable(tableName = "product_item", daoClass = ProductItemDao.class)
public class ProductItem extends OrmModel {
    /**
     * These column names also serve as the keys in the notifyFieldChanged calls in the setters.
     */
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_AUTO_DISCOUNT_PERCENT = "auto_discount_percent";
    public static final String FIELD_MANUAL_DISCOUNT_PERCENT = "manual_discount_percent";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_VAT_AMOUNT = "vat_amount";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
    public static final String FIELD_TAXATION_TYPE = "taxation_type";

    public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    /**
     * All seven catalog references are ORMLite foreign fields with foreignAutoRefresh, so reading
     * a row also loads the objects it refers to.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
    private OrmSerialNumber serialNumber;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    /**
     * Numeric fields default to zero so that a fresh item computes cleanly; they can still become
     * null through a setter or the Parcel constructor.
     */
    @DatabaseField(columnName = FIELD_QUANTITY)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_PRICE)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)
    private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)
    private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

    /**
     * A null vatRate means no rate was chosen; updateProductItemAmount then charges no VAT, the
     * same as with NoVat or Vat0.
     */
    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;

    @DatabaseField(columnName = FIELD_VAT_AMOUNT)
    private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
    private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_TAXATION_TYPE)
    private OrmTaxationType taxationType;

    public ProductItem() {
    }

    /**
     * Reads in the exact order writeToParcel writes: base fields, then references, then decimals
     * and enum codes. A null string restores a null field, not zero.
     */
    public ProductItem(Parcel in) {
        super(in);
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        series = in.readParcelable(OrmProductSeries.class.getClassLoader());
        serialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
        warehouse = in.readParcelable(OrmWarehouse.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        String quantityValue = ParcelableHelper.readString(in);
        quantity = quantityValue != null ? OrmDecimal.valueOf(quantityValue) : null;
        String priceValue = ParcelableHelper.readString(in);
        price = priceValue != null ? OrmCurrencyNumber.valueOf(priceValue) : null;
        String autoDiscountPercentValue = ParcelableHelper.readString(in);
        autoDiscountPercent = autoDiscountPercentValue != null ? OrmDecimal.valueOf(autoDiscountPercentValue) : null;
        String manualDiscountPercentValue = ParcelableHelper.readString(in);
        manualDiscountPercent = manualDiscountPercentValue != null ? OrmDecimal.valueOf(manualDiscountPercentValue) : null;
        // Enumerations travel as their code strings and are looked up again through
        // OrmEnumeration.valueOf.
        vatRate = OrmEnumeration.valueOf(OrmVatRate.class, ParcelableHelper.readString(in));
        String vatAmountValue = ParcelableHelper.readString(in);
        vatAmount = vatAmountValue != null ? OrmCurrencyNumber.valueOf(vatAmountValue) : null;
        String amountValue = ParcelableHelper.readString(in);
        amount = amountValue != null ? OrmCurrencyNumber.valueOf(amountValue) : null;
        String amountWithVatValue = ParcelableHelper.readString(in);
        amountWithVat = amountWithVatValue != null ? OrmCurrencyNumber.valueOf(amountWithVatValue) : null;
        taxationType = OrmEnumeration.valueOf(OrmTaxationType.class, ParcelableHelper.readString(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(series, flags);
        dest.writeParcelable(serialNumber, flags);
        dest.writeParcelable(warehouse, flags);
        dest.writeParcelable(priceType, flags);
        // toPlainString avoids scientific notation, so a value such as 1E+3 is written as 1000 and
        // parses back to the same number.
        ParcelableHelper.write(dest, quantity != null ? quantity.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, price != null ? price.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, autoDiscountPercent != null ? autoDiscountPercent.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, manualDiscountPercent != null ? manualDiscountPercent.toBigDecimal().toPlainString() : null);
        // Enumerations are written as their getValue() strings, which match the valueOf lookups on
        // the read side.
        ParcelableHelper.write(dest, vatRate != null ? vatRate.getValue() : null);
        ParcelableHelper.write(dest, vatAmount != null ? vatAmount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountWithVat != null ? amountWithVat.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, taxationType != null ? taxationType.getValue() : null);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        // Each setter captures the old value first so that the change notification carries both
        // the old and the new value.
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

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal oldValue = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldValue = this.price;
        this.price = price;
        notifyFieldChanged(FIELD_PRICE, oldValue, price);
    }

    public OrmDecimal getAutoDiscountPercent() {
        return autoDiscountPercent;
    }

    public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
        OrmDecimal oldValue = this.autoDiscountPercent;
        this.autoDiscountPercent = autoDiscountPercent;
        notifyFieldChanged(FIELD_AUTO_DISCOUNT_PERCENT, oldValue, autoDiscountPercent);
    }

    public OrmDecimal getManualDiscountPercent() {
        return manualDiscountPercent;
    }

    public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
        OrmDecimal oldValue = this.manualDiscountPercent;
        this.manualDiscountPercent = manualDiscountPercent;
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, oldValue, manualDiscountPercent);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
    }

    public OrmCurrencyNumber getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(OrmCurrencyNumber vatAmount) {
        OrmCurrencyNumber oldValue = this.vatAmount;
        this.vatAmount = vatAmount;
        notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, vatAmount);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public OrmCurrencyNumber getAmountWithVat() {
        return amountWithVat;
    }

    public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
        OrmCurrencyNumber oldValue = this.amountWithVat;
        this.amountWithVat = amountWithVat;
        notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, amountWithVat);
    }

    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    public void setTaxationType(OrmTaxationType taxationType) {
        OrmTaxationType oldValue = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
    }

    /**
     * The first item with the product, feature and unit (by id; a null feature or unit matches any:
     * "is the product in the list"), any serial number; null when there is none.
     */
    public static ProductItem findProductItem(Collection<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        // For example, with a null feature, an item for the same product with any feature and the
        // given unit matches. A null product matches only items without a product, because sameId
        // treats two nulls as equal. The serial number is never compared, so among several serial
        // lines the first one is returned.
        for (ProductItem item : list)
            if (sameId(item.getProduct(), product) && (feature == null || sameId(item.getFeature(), feature))
                    && (unit == null || sameId(item.getUnit(), unit)))
                return item;
        return null;
    }

    /** The first item with the product, feature, unit and serial number; null when there is none. */
    public static ProductItem findProductItem(Collection<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        // Every argument must match exactly, null included: a null serial number finds only an
        // item without one, never a line that has a serial number.
        for (ProductItem item : list)
            if (sameId(item.getProduct(), product) && sameId(item.getFeature(), feature) && sameId(item.getUnit(), unit)
                    && sameId(item.getSerialNumber(), serialNumber))
                return item;
        return null;
    }

    /**
     * Recomputes the item's sums: amount = price x quantity less the automatic and manual
     * discounts (fractions of one), then the VAT at the item's rate, included in the amount or
     * added on top of it.
     */
    public static void updateProductItemAmount(ProductItem item, boolean amountIncludeVat) {
        // Worked example: price 100 and quantity 3 give a total of 300. Discounts of 0.05 and 0.10
        // add up to 0.15 rather than compounding, so 45 comes off and the amount is 255.
        OrmCurrencyNumber total = fetchTotal(item);
        OrmDecimal discountPercent = valueOrZero(item.getAutoDiscountPercent()).add(valueOrZero(item.getManualDiscountPercent()));
        // The discount is trimmed before it is subtracted, so the amount is the trimmed total less
        // a trimmed discount.
        OrmCurrencyNumber amount = total.subtract(total.multiply(discountPercent).trim());
        OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
        OrmCurrencyNumber amountWithVat = amount;
        // getRate() gives the percentage as an OrmDecimal, for example 20 for Vat20.
        OrmDecimal rate = item.getVatRate() != null ? item.getVatRate().getRate() : null;
        // A null rate (no vatRate, or NoVat) and a zero rate (Vat0) both skip this block, which
        // leaves the VAT at zero and amountWithVat equal to amount.
        if (rate != null && !rate.isZero()) {
            if (amountIncludeVat) {
                // Here the VAT is taken out of a gross amount: at 20 percent, 255 x 20 / 120 =
                // 42.5, and amountWithVat stays 255 because the amount already includes the VAT.
                vatAmount = amount.multiply(rate).divide(rate.add(OrmDecimal.valueOf(100))).trim();
            } else {
                // Here the VAT is added on top: 255 x 20 / 100 = 51, so amountWithVat becomes 306.
                vatAmount = amount.multiply(rate).divide(OrmDecimal.valueOf(100)).trim();
                amountWithVat = amount.add(vatAmount);
            }
        }
        // The three sums are assigned only after all of them are computed, so each setter sends
        // its change notification with final values, amount first.
        item.setAmount(amount);
        item.setVatAmount(vatAmount);
        item.setAmountWithVat(amountWithVat);
    }

    /** The discount in money: price x quantity less the amount. */
    public static OrmCurrencyNumber fetchDiscount(ProductItem item) {
        // With the example above this is 300 - 255 = 45. A null amount gives the whole total. The
        // total uses the current price and quantity, even if the amount was computed before they
        // changed.
        return fetchTotal(item).subtract(item.getAmount() != null ? item.getAmount() : OrmCurrencyNumber.ZERO);
    }

    /** The price of one unit after the discounts: the amount over the quantity, or the price for a zero quantity. */
    public static OrmCurrencyNumber fetchPriceWithDiscount(ProductItem item) {
        OrmCurrencyNumber price = item.getPrice() != null ? item.getPrice() : OrmCurrencyNumber.ZERO;
        // Returning the plain price here avoids dividing by zero and covers items whose amount was
        // never set.
        if (item.getQuantity() == null || item.getQuantity().isZero() || item.getAmount() == null)
            return price;
        // For example, an amount of 255 over a quantity of 3 gives 85.
        return item.getAmount().divide(item.getQuantity()).trim();
    }

    /** The total to pay for the items: their amounts when these include VAT, else their amounts with VAT. */
    public static OrmCurrencyNumber fetchAmountWithVat(Collection<ProductItem> list, boolean amountIncludeVat) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (ProductItem item : list) {
            // With VAT included, amount already holds the gross sum, and updateProductItemAmount
            // sets amountWithVat equal to it anyway; otherwise amountWithVat holds it. Items
            // without the chosen sum are skipped, and an empty list gives zero. For example, 255
            // and 100 give 355.
            OrmCurrencyNumber value = amountIncludeVat ? item.getAmount() : item.getAmountWithVat();
            if (value != null)
                result = result.add(value);
        }
        return result;
    }

    /**
     * Gives price times quantity before discounts, trimmed; updateProductItemAmount and
     * fetchDiscount both use it, so they start from the same total.
     */
    private static OrmCurrencyNumber fetchTotal(ProductItem item) {
        // A null price or quantity counts as zero, so the total is then zero rather than an
        // exception.
        OrmCurrencyNumber price = item.getPrice() != null ? item.getPrice() : OrmCurrencyNumber.ZERO;
        return price.multiply(valueOrZero(item.getQuantity())).trim();
    }

    /**
     * Turns null into zero for the decimal fields, which can be null after parcelling or a setter
     * call.
     */
    private static OrmDecimal valueOrZero(OrmDecimal value) {
        return value != null ? value : OrmDecimal.ZERO;
    }

    private static boolean sameId(OrmModel a, OrmModel b) {
        // Two nulls match and a single null never does; a model without an id never matches
        // anything, not even itself. Otherwise the ids are compared with equals.
        return a == null ? b == null : b != null && a.getId() != null && a.getId().equals(b.getId());
    }
}
