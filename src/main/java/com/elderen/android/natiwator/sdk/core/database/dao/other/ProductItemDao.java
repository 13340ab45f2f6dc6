/*
 * Converts between selection lines (ProductItem) and the stored lines of checks, customer orders
 * and movements of products. Check and customer order lines share AbstractProductItem, so two
 * private helpers copy their common fields in each direction. Each list method then adds the one
 * field of its own document: the taxation type for checks, the warehouse for orders. Movement
 * lines are copied field by field, with no prices, discounts, VAT or amounts. Going to a document,
 * lines are numbered 1, 2, 3 by their position, and ids are copied both ways, so a line keeps its
 * id through a round trip.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.documents.AbstractProductItem;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Строка подбора товаров: товар, характеристика, упаковка, количество, цена, скидки, НДС и суммы
 */
public class ProductItemDao extends ModelDao<ProductItem> {
    public ProductItemDao(Class<ProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductItemDao(ConnectionSource connectionSource, Class<ProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The check's lines as selection lines, with their ids. */
    public static OrmCollection<ProductItem> fromCheckProductItemList(List<OrmCheck.OrmProductItem> list) {
        // Builds a new collection and only reads the input. An empty list gives an empty
        // collection, and a null list throws NullPointerException in the loop.
        OrmCollection<ProductItem> result = new OrmCollection<>();
        for (OrmCheck.OrmProductItem item : list) {
            // fromProductItem does not copy the taxation type, so it is added here for check
            // lines.
            ProductItem productItem = fromProductItem(item);
            productItem.setTaxationType(item.getTaxationType());
            result.add(productItem);
        }
        return result;
    }

    /** Selection lines as the check's lines, numbered in their order. */
    public static OrmCollection<OrmCheck.OrmProductItem> toCheckProductItemList(List<ProductItem> list) {
        OrmCollection<OrmCheck.OrmProductItem> result = new OrmCollection<>();
        for (ProductItem productItem : list) {
            // result.size() + 1 is read before the add, so with three input lines the numbers are
            // 1, 2, 3 in input order. Any earlier numbering of the lines is not used.
            OrmCheck.OrmProductItem item = toProductItem(productItem, new OrmCheck.OrmProductItem(), result.size() + 1);
            // toProductItem leaves the taxation type out, so it is copied back separately.
            item.setTaxationType(productItem.getTaxationType());
            result.add(item);
        }
        return result;
    }

    /** Selection lines as the customer order's lines, numbered in their order. */
    public static OrmCollection<OrmCustomerOrder.OrmProductItem> toCustomerOrderProductItemList(List<ProductItem> list) {
        OrmCollection<OrmCustomerOrder.OrmProductItem> result = new OrmCollection<>();
        for (ProductItem productItem : list) {
            // Customer order lines take the same shared fields and numbering as check lines, plus
            // their warehouse, which toProductItem does not copy.
            OrmCustomerOrder.OrmProductItem item = toProductItem(productItem, new OrmCustomerOrder.OrmProductItem(), result.size() + 1);
            item.setWarehouse(productItem.getWarehouse());
            result.add(item);
        }
        return result;
    }

    /** The movement's lines as selection lines, with their ids. */
    public static OrmCollection<ProductItem> fromMovementOfProductsProductItemList(List<OrmMovementOfProducts.OrmProductItem> list) {
        OrmCollection<ProductItem> result = new OrmCollection<>();
        for (OrmMovementOfProducts.OrmProductItem item : list) {
            // Movement lines do not go through fromProductItem. Only identity, product data and
            // quantity are copied, so price type, price, discounts, VAT and amounts keep whatever
            // a new ProductItem starts with.
            ProductItem productItem = new ProductItem();
            productItem.setId(item.getId());
            productItem.setProduct(item.getProduct());
            productItem.setFeature(item.getFeature());
            productItem.setUnit(item.getUnit());
            productItem.setSeries(item.getSeries());
            productItem.setSerialNumber(item.getSerialNumber());
            productItem.setQuantity(item.getQuantity());
            result.add(productItem);
        }
        return result;
    }

    /** Selection lines as the movement's lines, numbered in their order. */
    public static OrmCollection<OrmMovementOfProducts.OrmProductItem> toMovementOfProductsProductItemList(List<ProductItem> list) {
        OrmCollection<OrmMovementOfProducts.OrmProductItem> result = new OrmCollection<>();
        for (ProductItem productItem : list) {
            OrmMovementOfProducts.OrmProductItem item = new OrmMovementOfProducts.OrmProductItem();
            item.setId(productItem.getId());
            // Numbered as in the other to-methods: the position in the list plus one, counted
            // before the add.
            item.setLineNumber(result.size() + 1);
            item.setProduct(productItem.getProduct());
            item.setFeature(productItem.getFeature());
            item.setUnit(productItem.getUnit());
            item.setSeries(productItem.getSeries());
            item.setSerialNumber(productItem.getSerialNumber());
            item.setQuantity(productItem.getQuantity());
            result.add(item);
        }
        return result;
    }

    /**
     * Copies into a new ProductItem the id, product data, quantity, pricing, discount, VAT and
     * amount fields read from an AbstractProductItem. Taxation type and warehouse are left to the
     * callers.
     */
    private static ProductItem fromProductItem(AbstractProductItem item) {
        ProductItem productItem = new ProductItem();
        productItem.setId(item.getId());
        productItem.setProduct(item.getProduct());
        productItem.setFeature(item.getFeature());
        productItem.setUnit(item.getUnit());
        productItem.setSeries(item.getSeries());
        productItem.setSerialNumber(item.getSerialNumber());
        productItem.setPriceType(item.getPriceType());
        productItem.setQuantity(item.getQuantity());
        productItem.setPrice(item.getPrice());
        productItem.setAutoDiscountPercent(item.getAutoDiscountPercent());
        productItem.setManualDiscountPercent(item.getManualDiscountPercent());
        productItem.setVatRate(item.getVatRate());
        productItem.setVatAmount(item.getVatAmount());
        productItem.setAmount(item.getAmount());
        productItem.setAmountWithVat(item.getAmountWithVat());
        return productItem;
    }

    /**
     * Fills the new document line the caller passes in and returns it. Returning it keeps the
     * concrete type T, so the caller can set its own extra field afterwards. The caller decides
     * the line number.
     */
    private static <T extends AbstractProductItem> T toProductItem(ProductItem productItem, T item, int lineNumber) {
        item.setId(productItem.getId());
        item.setLineNumber(lineNumber);
        item.setProduct(productItem.getProduct());
        item.setFeature(productItem.getFeature());
        item.setUnit(productItem.getUnit());
        item.setSeries(productItem.getSeries());
        item.setSerialNumber(productItem.getSerialNumber());
        item.setPriceType(productItem.getPriceType());
        item.setQuantity(productItem.getQuantity());
        item.setPrice(productItem.getPrice());
        item.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
        item.setManualDiscountPercent(productItem.getManualDiscountPercent());
        item.setVatRate(productItem.getVatRate());
        item.setVatAmount(productItem.getVatAmount());
        item.setAmount(productItem.getAmount());
        item.setAmountWithVat(productItem.getAmountWithVat());
        return item;
    }
}
