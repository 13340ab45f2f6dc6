/*
 * Adds two product rules that need no database access. getProductTaxationType picks a taxation
 * type through a fixed chain of fallbacks, and isGiftCardValid checks a product step by step and
 * reports the first failure as a ValidationResult with a message, or success with none.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Set;

/**
 * Справочник "Товары"
 */
public class ProductDao extends CatalogDao<OrmProduct> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public ProductDao(Class<OrmProduct> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public ProductDao(ConnectionSource connectionSource, Class<OrmProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The taxation system a line of the product is sold under: the product's own, else the
     * default one, else the only available one (null when none of these says).
     */
    public OrmTaxationType getProductTaxationType(OrmProduct product, OrmTaxationType defaultTaxationType,
                                                  Set<OrmTaxationType> availableTaxationTypes) {
        // The product's own type wins over everything else, even when it is not among the
        // available types.
        if (product != null && product.getTaxationType() != null)
            return product.getTaxationType();
        // Next comes the caller's default, again without checking it against the available set.
        if (defaultTaxationType != null)
            return defaultTaxationType;
        // A single available type is chosen only when it is unambiguous: with {A} the result is A,
        // while with {A, B} or an empty set it falls through to null.
        if (availableTaxationTypes != null && availableTaxationTypes.size() == 1)
            return availableTaxationTypes.iterator().next();
        return null;
    }

    /** Whether the product can be sold or paid with as a gift card: a live gift card of a kind. */
    public OrmValueValidator.ValidationResult isGiftCardValid(OrmProduct giftCard) {
        // A null product also fails here, so the later checks never see null.
        if (giftCard == null || !OrmProductType.GiftCard.equals(giftCard.getType()))
            return OrmValueValidator.ValidationResult.newInstance(false,
                    String.format("%s не является подарочной картой", StringHelper.toString(giftCard, "Товар")));
        // Only a product already known to be a gift card reaches the deletion check, so each
        // message names exactly one failure.
        if (giftCard.isDeleted())
            return OrmValueValidator.ValidationResult.newInstance(false,
                    String.format("Подарочная карта %s помечена на удаление", StringHelper.toString(giftCard)));
        // A gift card without a kind is rejected last.
        if (giftCard.getGiftCardKind() == null)
            return OrmValueValidator.ValidationResult.newInstance(false,
                    String.format("У подарочной карты %s не задан вид", StringHelper.toString(giftCard)));
        // Success carries a null message; the cast picks the String overload of newInstance.
        return OrmValueValidator.ValidationResult.newInstance(true, (String) null);
    }
}
