/*
 * Holds the shared part of a sale line: the product references, the VAT rate, the quantity, the
 * price, the discounts and the derived sums. Callers set the price, quantity, manual discount
 * percent, automatic discount amount and rate, and then call updateProductItemAmount, which fills
 * in the manual discount amount, the automatic percent, the amount, the VAT and the amount with
 * VAT. The static fetch helpers read those stored sums for one line or a list and give gross
 * figures either way, since amountIncludeVat says whether the price already holds VAT. The find
 * helpers pick out lines by their references. All fields follow the superclass state in the Parcel
 * in one fixed order.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Строка товаров документа продажи: товар, количество, цена, скидки, НДС и суммы (общая часть
 * строк чека и заказа покупателя)
 */
public abstract class AbstractProductItem extends OrmDocumentItem {
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_MANUAL_DISCOUNT_PERCENT = "manual_discount_percent";
    public static final String FIELD_MANUAL_DISCOUNT_AMOUNT = "manual_discount_amount";
    public static final String FIELD_AUTO_DISCOUNT_PERCENT = "auto_discount_percent";
    public static final String FIELD_AUTO_DISCOUNT_AMOUNT = "auto_discount_amount";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_VAT_AMOUNT = "vat_amount";
    public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
    /**
     * Divisor for VAT rates: fetchVatAmount treats a rate as a percentage, so a rate of 20 means
     * 20%.
     */
    private static final OrmDecimal HUNDRED = OrmDecimal.valueOf(100);

    /**
     * Every reference is a foreign key with foreignAutoRefresh, so ORMLite loads each referenced
     * row when the line is read.
     */
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true) private OrmProduct product;
    @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true) private OrmProductFeature feature;
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true) private OrmProductUnit unit;
    @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true) private OrmProductSeries series;
    @DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true) private OrmSerialNumber serialNumber;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true) private OrmPriceType priceType;
    /**
     * Stored as an enumeration column; in a Parcel it travels as the string from getValue.
     */
    @DatabaseField(columnName = FIELD_VAT_RATE)                       private OrmVatRate vatRate;
    /**
     * All number fields start at zero so that a new line can be computed at once, but reading from
     * a Parcel sets a field to null when null was written.
     */
    @DatabaseField(columnName = FIELD_QUANTITY)                       private OrmDecimal quantity = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_PRICE)                          private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)        private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_AMOUNT)         private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)          private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_AMOUNT)           private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT)                         private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_VAT_AMOUNT)                     private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)                private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

    protected AbstractProductItem() {
    }

    /**
     * Fields are read after the superclass state, in the order writeToParcel writes them.
     */
    protected AbstractProductItem(Parcel in) {
        // The read order must match writeToParcel field for field: the six nested Parcelables,
        // then the rate, then ten numbers as strings. Changing one side alone shifts every later
        // field.
        super(in);
        product = in.readParcelable(OrmProduct.class.getClassLoader());
        feature = in.readParcelable(OrmProductFeature.class.getClassLoader());
        unit = in.readParcelable(OrmProductUnit.class.getClassLoader());
        series = in.readParcelable(OrmProductSeries.class.getClassLoader());
        serialNumber = in.readParcelable(OrmSerialNumber.class.getClassLoader());
        priceType = in.readParcelable(OrmPriceType.class.getClassLoader());
        // The rate is rebuilt from the value string that writeToParcel stores from getValue.
        vatRate = OrmEnumeration.valueOf(OrmVatRate.class, ParcelableHelper.readString(in));
        String quantityValue = ParcelableHelper.readString(in);
        // Each number comes back from a plain decimal string; a null string gives a null field
        // rather than zero.
        quantity = quantityValue != null ? new OrmDecimal(new BigDecimal(quantityValue)) : null;
        String priceValue = ParcelableHelper.readString(in);
        price = priceValue != null ? new OrmCurrencyNumber(new BigDecimal(priceValue)) : null;
        String manualDiscountPercentValue = ParcelableHelper.readString(in);
        manualDiscountPercent = manualDiscountPercentValue != null ? new OrmDecimal(new BigDecimal(manualDiscountPercentValue)) : null;
        String manualDiscountAmountValue = ParcelableHelper.readString(in);
        manualDiscountAmount = manualDiscountAmountValue != null ? new OrmCurrencyNumber(new BigDecimal(manualDiscountAmountValue)) : null;
        String autoDiscountPercentValue = ParcelableHelper.readString(in);
        autoDiscountPercent = autoDiscountPercentValue != null ? new OrmDecimal(new BigDecimal(autoDiscountPercentValue)) : null;
        String autoDiscountAmountValue = ParcelableHelper.readString(in);
        autoDiscountAmount = autoDiscountAmountValue != null ? new OrmCurrencyNumber(new BigDecimal(autoDiscountAmountValue)) : null;
        String amountValue = ParcelableHelper.readString(in);
        amount = amountValue != null ? new OrmCurrencyNumber(new BigDecimal(amountValue)) : null;
        String vatAmountValue = ParcelableHelper.readString(in);
        vatAmount = vatAmountValue != null ? new OrmCurrencyNumber(new BigDecimal(vatAmountValue)) : null;
        String amountWithVatValue = ParcelableHelper.readString(in);
        amountWithVat = amountWithVatValue != null ? new OrmCurrencyNumber(new BigDecimal(amountWithVatValue)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each referenced model is written as a nested Parcelable; null references are passed to
        // writeParcelable as they are.
        dest.writeParcelable(product, flags);
        dest.writeParcelable(feature, flags);
        dest.writeParcelable(unit, flags);
        dest.writeParcelable(series, flags);
        dest.writeParcelable(serialNumber, flags);
        dest.writeParcelable(priceType, flags);
        // The enumeration is written as its value string so that the reader can look it up with
        // OrmEnumeration.valueOf.
        ParcelableHelper.write(dest, vatRate != null ? vatRate.getValue() : null);
        // toPlainString avoids exponent notation, so the string is a plain decimal such as 1000
        // rather than 1E+3.
        ParcelableHelper.write(dest, quantity != null ? quantity.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, price != null ? price.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, manualDiscountPercent != null ? manualDiscountPercent.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, manualDiscountAmount != null ? manualDiscountAmount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, autoDiscountPercent != null ? autoDiscountPercent.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, autoDiscountAmount != null ? autoDiscountAmount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amount != null ? amount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, vatAmount != null ? vatAmount.toBigDecimal().toPlainString() : null);
        ParcelableHelper.write(dest, amountWithVat != null ? amountWithVat.toBigDecimal().toPlainString() : null);
    }

    public OrmProduct getProduct() {
        return product;
    }

    /**
     * Like every setter here, it records the old value first and reports old and new through
     * notifyFieldChanged; the derived sums are not recomputed until updateProductItemAmount runs.
     */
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

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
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

    public OrmDecimal getManualDiscountPercent() {
        return manualDiscountPercent;
    }

    public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
        OrmDecimal oldValue = this.manualDiscountPercent;
        this.manualDiscountPercent = manualDiscountPercent;
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, oldValue, manualDiscountPercent);
    }

    public OrmCurrencyNumber getManualDiscountAmount() {
        return manualDiscountAmount;
    }

    public void setManualDiscountAmount(OrmCurrencyNumber manualDiscountAmount) {
        OrmCurrencyNumber oldValue = this.manualDiscountAmount;
        this.manualDiscountAmount = manualDiscountAmount;
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_AMOUNT, oldValue, manualDiscountAmount);
    }

    public OrmDecimal getAutoDiscountPercent() {
        return autoDiscountPercent;
    }

    public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
        OrmDecimal oldValue = this.autoDiscountPercent;
        this.autoDiscountPercent = autoDiscountPercent;
        notifyFieldChanged(FIELD_AUTO_DISCOUNT_PERCENT, oldValue, autoDiscountPercent);
    }

    public OrmCurrencyNumber getAutoDiscountAmount() {
        return autoDiscountAmount;
    }

    public void setAutoDiscountAmount(OrmCurrencyNumber autoDiscountAmount) {
        OrmCurrencyNumber oldValue = this.autoDiscountAmount;
        this.autoDiscountAmount = autoDiscountAmount;
        notifyFieldChanged(FIELD_AUTO_DISCOUNT_AMOUNT, oldValue, autoDiscountAmount);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount;
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public OrmCurrencyNumber getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(OrmCurrencyNumber vatAmount) {
        OrmCurrencyNumber oldValue = this.vatAmount;
        this.vatAmount = vatAmount;
        notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, vatAmount);
    }

    public OrmCurrencyNumber getAmountWithVat() {
        return amountWithVat;
    }

    public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
        OrmCurrencyNumber oldValue = this.amountWithVat;
        this.amountWithVat = amountWithVat;
        notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, amountWithVat);
    }

    /**
     * Discount in money that a kind of line takes off its amount besides the manual and the
     * automatic discount; none here.
     */
    protected OrmCurrencyNumber getExtraDiscountAmount() {
        return OrmCurrencyNumber.ZERO;
    }

    /**
     * Recounts the line's sums from its price and quantity: the manual discount from its
     * percent, the automatic discount percent from its amount (set by the loyalty policies), the
     * amount less all discounts (never below zero), its VAT and the amount with VAT. Percents are
     * fractions of one (0.15 is 15%), as the contracts' manual discount limits. With
     * amountIncludeVat the price already holds the VAT.
     */
    public static void updateProductItemAmount(AbstractProductItem item, boolean amountIncludeVat) {
        // Price, quantity, both discount fields and the manual percent must be non-null here,
        // since each is used without a check.
        OrmCurrencyNumber amountWithoutDiscount = item.getPrice().multiply(item.getQuantity()).trim();
        // The manual discount is derived from its percent, so a manual discount amount set by hand
        // is overwritten. For example, price 100, quantity 2 and percent 0.1 give 200 and then 20.
        item.setManualDiscountAmount(amountWithoutDiscount.multiply(item.getManualDiscountPercent()).trim());
        // The automatic percent goes the other way, derived from the stored automatic amount: 10
        // off 200 gives 0.05. A zero base gives zero, which avoids dividing by zero.
        item.setAutoDiscountPercent(amountWithoutDiscount.isZero() ? OrmDecimal.ZERO
                : new OrmDecimal(item.getAutoDiscountAmount().divide(amountWithoutDiscount).toBigDecimal()));
        // All discounts come off the undiscounted sum, and the result is clamped at zero.
        // Continuing the example, 200 − 20 − 10 − 0 gives 170; discounts of 250 on that line would
        // give 0, not −50.
        OrmCurrencyNumber amount = amountWithoutDiscount.subtract(item.getManualDiscountAmount())
                .subtract(item.getAutoDiscountAmount()).subtract(item.getExtraDiscountAmount()).max(OrmCurrencyNumber.ZERO);
        item.setAmount(amount);
        // VAT is taken from the discounted amount, so it must come after setAmount; the amount
        // with VAT then reads the VAT just stored.
        item.setVatAmount(fetchVatAmount(amount, item.getVatRate(), amountIncludeVat));
        // When the price includes VAT, the amount is already gross. Otherwise VAT is added: at
        // rate 20, 170 gives 34 and the amount with VAT is 204.
        item.setAmountWithVat(amountIncludeVat ? amount : amount.add(item.getVatAmount()));
    }

    /** The line's price times quantity, with VAT. */
    public static OrmCurrencyNumber fetchAmountWithoutDiscount(AbstractProductItem item, boolean amountIncludeVat) {
        OrmCurrencyNumber amount = item.getPrice().multiply(item.getQuantity()).trim();
        // This is recomputed from price and quantity rather than read from a stored field, so it
        // is correct even before updateProductItemAmount. At price 100, quantity 2 and rate 20
        // without VAT in the price, it gives 240.
        return amountIncludeVat ? amount : amount.add(fetchVatAmount(amount, item.getVatRate(), false));
    }

    /** The line's amount less its discounts, with VAT. */
    public static OrmCurrencyNumber fetchAmountWithVat(AbstractProductItem item, boolean amountIncludeVat) {
        // Uses the stored amount, so the result is only current after updateProductItemAmount has
        // run.
        OrmCurrencyNumber amount = item.getAmount();
        return amountIncludeVat ? amount : amount.add(fetchVatAmount(amount, item.getVatRate(), false));
    }

    /** All discounts of the line, with VAT. */
    public static OrmCurrencyNumber fetchDiscount(AbstractProductItem item, boolean amountIncludeVat) {
        // The discount is the gross undiscounted sum less the gross discounted sum. In the running
        // example that is 240 − 204 = 36, which includes the VAT on the 30 of discounts.
        return fetchAmountWithoutDiscount(item, amountIncludeVat).subtract(fetchAmountWithVat(item, amountIncludeVat));
    }

    /** The price of one unit after the line's discounts, with VAT. */
    public static OrmCurrencyNumber fetchPriceWithDiscount(AbstractProductItem item, boolean amountIncludeVat) {
        // A zero quantity would divide by zero, so the gross list price is returned instead.
        if (item.getQuantity().isZero())
            return amountIncludeVat ? item.getPrice() : item.getPrice().add(fetchVatAmount(item.getPrice(), item.getVatRate(), false));
        // The gross amount is spread over the quantity: 204 over 2 gives 102.
        return fetchAmountWithVat(item, amountIncludeVat).divide(item.getQuantity()).trim();
    }

    /**
     * Sums each line's gross amount before discounts, not the stored discounted amount; an empty
     * list gives zero.
     */
    public static OrmCurrencyNumber fetchAmount(List<? extends AbstractProductItem> list, boolean amountIncludeVat) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (AbstractProductItem item : list)
            result = result.add(fetchAmountWithoutDiscount(item, amountIncludeVat));
        return result;
    }

    /**
     * Sums the gross discounted amounts of the lines; an empty list gives zero.
     */
    public static OrmCurrencyNumber fetchAmountWithVat(List<? extends AbstractProductItem> list, boolean amountIncludeVat) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (AbstractProductItem item : list)
            result = result.add(fetchAmountWithVat(item, amountIncludeVat));
        return result;
    }

    /**
     * Sums the per-line discounts; the total equals fetchAmount minus fetchAmountWithVat for the
     * same list.
     */
    public static OrmCurrencyNumber fetchDiscount(List<? extends AbstractProductItem> list, boolean amountIncludeVat) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (AbstractProductItem item : list)
            result = result.add(fetchDiscount(item, amountIncludeVat));
        return result;
    }

    /**
     * Uses each line's stored amount, so the lines must have been recomputed first; a line with no
     * rate adds zero.
     */
    public static OrmCurrencyNumber fetchVatAmount(List<? extends AbstractProductItem> list, boolean amountIncludeVat) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (AbstractProductItem item : list)
            result = result.add(fetchVatAmount(item.getAmount(), item.getVatRate(), amountIncludeVat));
        return result;
    }

    /** The VAT of the lines summed by rate, in the order the rates first appear. */
    public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<? extends AbstractProductItem> list, boolean amountIncludeVat) {
        // LinkedHashMap keeps the rates in the order they first appear in the list; a null rate
        // becomes its own key holding zero.
        Map<OrmVatRate, OrmCurrencyNumber> result = new LinkedHashMap<>();
        for (AbstractProductItem item : list) {
            // containsKey is used rather than a null check on get, so the null-rate key is handled
            // like any other rate.
            OrmCurrencyNumber amount = result.containsKey(item.getVatRate()) ? result.get(item.getVatRate()) : OrmCurrencyNumber.ZERO;
            result.put(item.getVatRate(), amount.add(fetchVatAmount(item.getAmount(), item.getVatRate(), amountIncludeVat)));
        }
        return result;
    }

    /** The first line of the product, feature and unit (null matches only null). */
    public static <T extends AbstractProductItem> T findProductItem(List<T> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        // The first match in list order wins; references are compared with equals, and an empty
        // list gives null.
        for (T item : list)
            if (Objects.equals(item.getProduct(), product) && Objects.equals(item.getFeature(), feature) && Objects.equals(item.getUnit(), unit))
                return item;
        return null;
    }

    /** The first line of the product, feature, unit and serial number (null matches only null). */
    public static <T extends AbstractProductItem> T findProductItem(List<T> list, OrmProduct product, OrmProductFeature feature,
                                                                   OrmProductUnit unit, OrmSerialNumber serialNumber) {
        // The full match list is built and its first element is returned, so the result is the
        // same as the first match in list order.
        List<T> found = findProductItemList(list, product, feature, unit, serialNumber);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The lines of the product, feature, unit and serial number (null matches only null). */
    public static <T extends AbstractProductItem> OrmCollection<T> findProductItemList(List<T> list, OrmProduct product, OrmProductFeature feature,
                                                                                       OrmProductUnit unit, OrmSerialNumber serialNumber) {
        OrmCollection<T> result = new OrmCollection<>();
        for (T item : list)
            if (Objects.equals(item.getProduct(), product) && Objects.equals(item.getFeature(), feature)
                    && Objects.equals(item.getUnit(), unit) && Objects.equals(item.getSerialNumber(), serialNumber))
                result.add(item);
        return result;
    }

    /** The lines of the product, feature, unit, series and serial number (null matches only null). */
    public static <T extends AbstractProductItem> OrmCollection<T> findProductItemList(List<T> list, OrmProduct product, OrmProductFeature feature,
                                                                                       OrmProductUnit unit, OrmProductSeries series, OrmSerialNumber serialNumber) {
        OrmCollection<T> result = new OrmCollection<>();
        // Narrows the five-reference match by series, so a line must match all six references.
        for (T item : findProductItemList(list, product, feature, unit, serialNumber))
            if (Objects.equals(item.getSeries(), series))
                result.add(item);
        return result;
    }

    /**
     * VAT of an amount at the rate: the part of it that is VAT when the amount includes VAT,
     * otherwise the VAT to add. No rate, or no VAT, gives zero.
     */
    static OrmCurrencyNumber fetchVatAmount(OrmCurrencyNumber amount, OrmVatRate vatRate, boolean amountIncludeVat) {
        // A missing rate, a rate with no number or a zero rate all give zero; the early return
        // also skips the division.
        if (vatRate == null || vatRate.getRate() == null || vatRate.getRate().isZero())
            return OrmCurrencyNumber.ZERO;
        OrmCurrencyNumber vat = amount.multiply(vatRate.getRate());
        // With VAT included, the VAT part is amount × rate / (100 + rate): 120 at rate 20 gives
        // 20. Without VAT, it is amount × rate / 100: 100 at rate 20 gives 20. Only the final
        // result is trimmed.
        return (amountIncludeVat ? vat.divide(vatRate.getRate().add(HUNDRED)) : vat.divide(HUNDRED)).trim();
    }
}
