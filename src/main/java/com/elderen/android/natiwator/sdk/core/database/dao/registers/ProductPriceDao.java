/*
 * Works out the price of a document line from the product price register. Three overloads take a
 * check line, a customer order line or a selection line and feed the six-argument fetchPrice. That
 * method picks the matching price row, converts it between units, and removes VAT when the amounts
 * exclude it. unitRatio gives how many of the product's own units a unit holds, which makes the
 * unit conversion possible.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO of OrmProductPrice.
 */
public class ProductPriceDao extends ModelDao<OrmProductPrice> {
    public ProductPriceDao(Class<OrmProductPrice> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductPriceDao(ConnectionSource connectionSource, Class<OrmProductPrice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The price of a check's line: its price type, else the check's. */
    public OrmCurrencyNumber fetchPrice(OrmCheck check, OrmCheck.OrmProductItem productItem) throws SQLException {
        // The line's own price type wins, and the check's is used only when the line has none. The
        // VAT rate always comes from the line.
        return fetchPrice(productItem.getProduct(), Utils.firstNonNull(productItem.getPriceType(), check.getPriceType()),
                productItem.getUnit(), productItem.getFeature(), check.isAmountIncludeVat(), productItem.getVatRate());
    }

    /** The price of a customer order's line: its price type, else the order's. */
    public OrmCurrencyNumber fetchPrice(OrmCustomerOrder customerOrder, OrmCustomerOrder.OrmProductItem productItem) throws SQLException {
        // Same choice as for checks: the line's price type, else the order's, with the order's VAT
        // setting.
        return fetchPrice(productItem.getProduct(), Utils.firstNonNull(productItem.getPriceType(), customerOrder.getPriceType()),
                productItem.getUnit(), productItem.getFeature(), customerOrder.isAmountIncludeVat(), productItem.getVatRate());
    }

    /** The price of a selected line at the price type. */
    public OrmCurrencyNumber fetchPrice(ProductItem productItem, OrmPriceType priceType, boolean amountIncludeVat) throws SQLException {
        return fetchPrice(productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(),
                amountIncludeVat, productItem.getVatRate());
    }

    /**
     * The product's price at the price type now: the latest price of the feature, else the one
     * set for no feature; converted from the price's unit to the given one (packages hold their
     * ratio of the product's unit), and less VAT when the amounts don't include it (prices do).
     * Zero when the product has no price there.
     */
    public OrmCurrencyNumber fetchPrice(OrmProduct product, OrmPriceType priceType, OrmProductUnit unit,
                                        OrmProductFeature feature, boolean amountIncludeVat, OrmVatRate vatRate) throws SQLException {
        // Without a product or a price type there is nothing to look up, so the price is zero.
        if (product == null || priceType == null)
            return OrmCurrencyNumber.ZERO;
        QueryBuilder<OrmProductPrice, UUID> builder = queryBuilder();
        Where<OrmProductPrice, UUID> where = builder.where();
        where.and(where.eq(OrmProductPrice.FIELD_PRODUCT, new SelectArg(product.getId())),
                where.eq(OrmProductPrice.FIELD_PRICE_TYPE, new SelectArg(priceType.getId())),
                where.or(where.isNull(OrmProductPrice.FIELD_PERIOD),
                        where.le(OrmProductPrice.FIELD_PERIOD, new SelectArg(DateTime.now()))),
                OrmHelper.extractId(feature) != null
                        ? where.or(where.isNull(OrmProductPrice.FIELD_FEATURE),
                                where.eq(OrmProductPrice.FIELD_FEATURE, new SelectArg(feature.getId())))
                        : where.isNull(OrmProductPrice.FIELD_FEATURE));
        // "feature IS NULL" is 0 for rows of the feature and 1 for featureless rows, so rows of
        // the feature come first. Within each group the latest period comes first. In SQLite, NULL
        // sorts lowest, so an undated row comes after dated ones. For example, a featureless price
        // from last week loses to the feature's price from last year.
        builder.orderByRaw("`" + OrmProductPrice.FIELD_FEATURE + "` IS NULL");
        builder.orderBy(OrmProductPrice.FIELD_PERIOD, false);
        OrmProductPrice productPrice = queryForFirst(builder.prepare());
        // A row with no price counts as no price.
        if (productPrice == null || productPrice.getPrice() == null)
            return OrmCurrencyNumber.ZERO;

        // The stored price is per the row's unit; multiplying by the wanted unit's ratio and
        // dividing by the row's converts it. For example, 120 per box of 12 pieces, asked per
        // piece, gives 120 × 1 / 12 = 10.
        OrmCurrencyNumber price = productPrice.getPrice()
                .multiply(unitRatio(unit)).divide(unitRatio(productPrice.getUnit()));
        // Takes out the VAT the price includes: price × 100 / (rate + 100). For example, 120 at
        // rate 20 gives 120 × 100 / 120 = 100. A missing or zero rate leaves the price as is.
        if (!amountIncludeVat && vatRate != null && vatRate.getRate() != null && !vatRate.getRate().isZero())
            price = price.multiply(OrmDecimal.valueOf(100)).divide(vatRate.getRate().add(OrmDecimal.valueOf(100)));
        return price.trim();
    }

    /** How many of the product's own units the unit holds: one unless it is a package. */
    private static OrmDecimal unitRatio(OrmProductUnit unit) {
        // A missing unit, or one that is not a package, counts as the product's own unit, with
        // ratio 1.
        if (unit == null || !OrmProductUnitType.Package.equals(unit.getType()))
            return OrmDecimal.ONE;
        OrmDecimal ownerUnits = unit.getQuantityOfOwnerUnitIncludedInPackage();
        OrmDecimal packages = unit.getQuantityOfPackageIncludedInOwnerUnit();
        // Without a count of owner units, the ratio falls back to 1.
        if (ownerUnits == null || ownerUnits.isZero())
            return OrmDecimal.ONE;
        // A package of 12 owner units per 1 package gives 12, and 6 units per 2 packages gives 3.
        // A missing or zero package count leaves the owner-unit count itself.
        return packages == null || packages.isZero() ? ownerUnits : ownerUnits.divide(packages);
    }
}
