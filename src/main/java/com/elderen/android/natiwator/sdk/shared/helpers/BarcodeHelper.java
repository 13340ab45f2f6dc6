/*
 * Maps a scanned string to the records it names, and turns a decimal numeral code back into a
 * UUID. parse tries the marking code parser first, because that result decides two things: whether
 * the product is looked up by GTIN or by the raw string, and whether a loyalty card is looked up
 * at all. The answer nests one result per kind in BarcodeParseResult, each null when nothing of
 * that kind matched. The DAOs are fetched from the project helper on every call.
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.UUID;

/**
 * What a scanned code stands for in the open account: a product (by its barcode, or by the GTIN
 * of a marking code) and a loyalty card (by its number).
 */
public final class BarcodeHelper {
    private BarcodeHelper() {
    }

    /** A product code: the product barcode found and the marking code read, either may be null. */
    public static class ProductParseResult {
        private final OrmProductBarcode productBarcode;
        private final MarkingCode markingCode;

        /**
         * Package-private, so callers outside this package only receive results from parse.
         */
        ProductParseResult(OrmProductBarcode productBarcode, MarkingCode markingCode) {
            this.productBarcode = productBarcode;
            this.markingCode = markingCode;
        }

        public OrmProductBarcode getProductBarcode() {
            return productBarcode;
        }

        public MarkingCode getMarkingCode() {
            return markingCode;
        }

        /**
         * Null for a marking code whose GTIN matched no barcode record, while getMarkingCode is
         * then still set.
         */
        public OrmProduct getProduct() {
            return productBarcode != null ? productBarcode.getProduct() : null;
        }

        public OrmProductFeature getFeature() {
            return productBarcode != null ? productBarcode.getFeature() : null;
        }

        public OrmProductUnit getUnit() {
            return productBarcode != null ? productBarcode.getUnit() : null;
        }

        /** Product barcodes name no series. */
        public OrmProductSeries getSeries() {
            return null;
        }

        /** Product barcodes name no serial number. */
        public OrmSerialNumber getSerialNumber() {
            return null;
        }
    }

    /** A loyalty card's code. */
    public static class LoyaltyCardParseResult {
        private final OrmLoyaltyCard loyaltyCard;

        LoyaltyCardParseResult(OrmLoyaltyCard loyaltyCard) {
            this.loyaltyCard = loyaltyCard;
        }

        public OrmLoyaltyCard getLoyaltyCard() {
            return loyaltyCard;
        }
    }

    /** What a code was found to be; a part is null when the code isn't that. */
    public static class BarcodeParseResult {
        private final ProductParseResult productBarcodeParseResult;
        private final LoyaltyCardParseResult loyaltyCardBarcodeParseResult;

        BarcodeParseResult(ProductParseResult productBarcodeParseResult, LoyaltyCardParseResult loyaltyCardBarcodeParseResult) {
            this.productBarcodeParseResult = productBarcodeParseResult;
            this.loyaltyCardBarcodeParseResult = loyaltyCardBarcodeParseResult;
        }

        public ProductParseResult getProductBarcodeParseResult() {
            return productBarcodeParseResult;
        }

        public LoyaltyCardParseResult getLoyaltyCardBarcodeParseResult() {
            return loyaltyCardBarcodeParseResult;
        }
    }

    /**
     * Looks the code up: a marking code by its GTIN, any other code as a product barcode, and as
     * a loyalty card's number. Null when it is none of these.
     */
    public static BarcodeParseResult parse(String barcode) throws SQLException {
        // Null or empty input is answered before any DAO is fetched.
        if (barcode == null || barcode.isEmpty())
            return null;
        ProjectHelper helper = ProjectHelper.instance();
        ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) helper.getDao(OrmProductBarcode.class);
        LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao) helper.getDao(OrmLoyaltyCard.class);

        // A null markingCode means the string did not parse as a marking code; that choice routes
        // the rest of the method.
        MarkingCode markingCode = MarkingCodeParser.instance().parse(barcode);
        // For a marking code only its GTIN is looked up, never the scanned text as a whole.
        OrmProductBarcode productBarcode = markingCode != null
                ? productBarcodeDao.queryForGtin(markingCode.getGtin())
                : productBarcodeDao.queryForBarcode(barcode);
        // A parsed marking code alone is enough for a product result, so a marked item unknown to
        // the database still comes back, with a null barcode.
        ProductParseResult productResult = productBarcode != null || markingCode != null
                ? new ProductParseResult(productBarcode, markingCode) : null;

        // Cards are looked up only for codes that are not marking codes. A plain string may match
        // both a product barcode and a card, and then both parts are set.
        OrmLoyaltyCard loyaltyCard = markingCode == null ? loyaltyCardDao.getByCardNumber(barcode) : null;
        LoyaltyCardParseResult loyaltyCardResult = loyaltyCard != null ? new LoyaltyCardParseResult(loyaltyCard) : null;

        // Null rather than an empty result when nothing matched, so callers test the return value
        // itself.
        if (productResult == null && loyaltyCardResult == null)
            return null;
        return new BarcodeParseResult(productResult, loyaltyCardResult);
    }

    /**
     * The id that a printed numeral code stands for: the 128 bits of the UUID as a decimal
     * number. Null when the code is no such number.
     */
    public static UUID objectIdFromNumeralCode(String code) {
        // At most 39 digits, the length of the largest 128-bit value; the bitLength check then
        // drops 39-digit numbers above 2^128 - 1. Signs, spaces and separators fail the pattern.
        if (code == null || !code.matches("\\d{1,39}"))
            return null;
        BigInteger value = new BigInteger(code);
        if (value.bitLength() > 128)
            return null;
        // 2^64 - 1, with all 64 low bits set.
        BigInteger mask = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
        // The upper 64 bits become the most significant half and the lower 64 the least. longValue
        // keeps the low 64 bits, so halves at or above 2^63 turn negative, matching UUID's signed
        // longs. Example: 18446744073709551617 (2^64 + 1) gives
        // 00000000-0000-0001-0000-000000000001.
        return new UUID(value.shiftRight(64).longValue(), value.and(mask).longValue());
    }
}
