/*
 * Builds the stock and price report queries with the ORMLite QueryBuilder and runs them on an
 * in-memory SQLite database. Each test gets a fresh database: setUp creates three tables from the
 * nested classes and fills in products (one group, three elements, one deleted) and stock rows in
 * two warehouses. Each test then joins a grouped subquery to an outer query. rows() prepares the
 * SQL, collects its bound arguments in order and runs it raw, so the results compare as string
 * arrays. The price test adds its own price rows before it builds its queries.
 */
package com.elderen.android.rmk.products.shared.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The queries of the stock and price reports (ProductListInStockReportFragment, ProcessCheckProductFragment's
 * product list, ProductPriceReportFragment), built as the screens build them, on a small SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductReportQueryTest {

    /**
     * Row of the product table: a string id, a lowercased search_name for LIKE searches,
     * element_type GROUP or ELEMENT, and a deleted flag.
     */
    @DatabaseTable(tableName = "product")
    public static class Product {
        @DatabaseField(id = true, columnName = "id") String id;
        @DatabaseField(columnName = "name") String name;
        @DatabaseField(columnName = "search_name") String searchName;
        @DatabaseField(columnName = "element_type") String elementType;
        @DatabaseField(columnName = "deleted") boolean deleted;
    }

    /**
     * One stock row per product and warehouse; product holds a Product id as a plain string, so
     * the joins match on values and no foreign key is involved.
     */
    @DatabaseTable(tableName = "product_in_stock")
    public static class ProductInStock {
        @DatabaseField(generatedId = true, columnName = "id") long id;
        @DatabaseField(columnName = "product") String product;
        @DatabaseField(columnName = "warehouse") String warehouse;
        @DatabaseField(columnName = "in_stock") double inStock;
        @DatabaseField(columnName = "in_reserve") double inReserve;
    }

    /**
     * A price per product, unit and price type; the row with the largest period is the newest one.
     */
    @DatabaseTable(tableName = "product_price")
    public static class ProductPrice {
        @DatabaseField(generatedId = true, columnName = "id") long id;
        @DatabaseField(columnName = "product") String product;
        @DatabaseField(columnName = "unit") String unit;
        @DatabaseField(columnName = "price_type") String priceType;
        @DatabaseField(columnName = "period") long period;
        @DatabaseField(columnName = "price") double price;
    }

    private Dao<Product, String> productDao;
    private Dao<ProductInStock, Long> inStockDao;
    private Dao<ProductPrice, Long> priceDao;

    @Before
    public void setUp() throws Exception {
        // SQLiteDatabase.create(null) opens an in-memory database, and @Before runs for every
        // test, so no test sees another's rows.
        ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.create(null));
        TableUtils.createTable(source, Product.class);
        TableUtils.createTable(source, ProductInStock.class);
        TableUtils.createTable(source, ProductPrice.class);
        productDao = DaoManager.createDao(source, Product.class);
        inStockDao = DaoManager.createDao(source, ProductInStock.class);
        priceDao = DaoManager.createDao(source, ProductPrice.class);

        // Stock per warehouse in stock/reserve: w1 holds a 5/1, b 2/2 and d 9/0; w2 holds a 3/0
        // and c 4/0; d is deleted, and g is a group with no stock.
        product("g", "Напитки", "GROUP", false);
        product("a", "Сок яблочный", "ELEMENT", false);
        product("b", "Сок вишнёвый", "ELEMENT", false);
        product("c", "Вода", "ELEMENT", false);
        product("d", "Сок старый", "ELEMENT", true);
        stock("a", "w1", 5, 1);
        stock("a", "w2", 3, 0);
        stock("b", "w1", 2, 2);
        stock("c", "w2", 4, 0);
        stock("d", "w1", 9, 0);
    }

    /** ProductListInStockReportFragment: totals of one warehouse, only what is in stock, then searched. */
    @Test
    public void inStockReportListsTheWarehouseTotalsAndSearchesThem() throws Exception {
        QueryBuilder<ProductInStock, Long> innerBuilder = inStockDao.queryBuilder();
        // The grouped totals builder is marked as a subquery and becomes the join target below;
        // its columns are read outside as `product_in_stock`.
        innerBuilder.subquery();
        innerBuilder.selectRaw("product", "total(in_stock) as in_stock", "total(in_reserve) as in_reserve");
        innerBuilder.groupBy("product");
        Where<ProductInStock, Long> innerWhere = innerBuilder.where();
        innerWhere.eq("warehouse", new SelectArg(SqlType.STRING, "w1"));
        // The HAVING clause keeps only positive available stock: b in w1 has 2 − 2 = 0 and drops
        // out, while a has 5 − 1 = 4 and stays.
        innerBuilder.having("total(in_stock) - total(in_reserve) > 0");
        // The Where is removed only when no clause was pushed on it; here the warehouse clause
        // holds, so the totals cover w1 alone.
        if (innerWhere.getClauseStackLevel() == 0) {
            innerBuilder.setWhere(null);
        }

        QueryBuilder<Product, String> builder = productDao.queryBuilder();
        builder.selectRaw("`product_in_stock`.`product` as product", "`product`.`name` as name",
                "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
                "ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve");
        // The inner join on product.id = product keeps only products that have a row in the
        // subquery, so c, with no stock in w1, is gone.
        builder.join("id", "product", innerBuilder, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
        builder.orderByRaw("name");

        // w1: a 5 (reserve 1), b 2 (reserve 2: nothing available), d 9; c has none there
        assertEquals("[[d, Сок старый, 9, 0], [a, Сок яблочный, 5, 1]]", rows(productDao, builder));

        // the search of the screen: its text as an argument after the sub-select's
        Where<Product, String> w = builder.where(false);
        Where<Product, String> where = builder.where();
        where.raw("(`product`.`search_name` LIKE ?)", new SelectArg(SqlType.STRING, "%яблоч%"));
        if (w.getClauseStackLevel() > 0) {
            where.and().raw(w.getStatement());
        }
        // The lowercase pattern matches search_name, which setUp lowercases; only the apple juice
        // matches.
        assertEquals("[[a, Сок яблочный, 5, 1]]", rows(productDao, builder));

        // overall stock: no warehouse clause, the empty Where is dropped
        innerWhere = innerBuilder.where();
        if (innerWhere.getClauseStackLevel() == 0) {
            innerBuilder.setWhere(null);
        }
        // where(false) keeps the search clause and adds the deleted filter, so d drops out and c
        // fails the search, which leaves a alone.
        builder.where(false).and().raw("`product`.`deleted` = 0");
        assertEquals("[[a, Сок яблочный, 8, 1]]", rows(productDao, builder));
    }

    /** ProcessCheckProductFragment: every product with its stock, groups included with none. */
    @Test
    public void checkProductListLeftJoinsStockToElements() throws Exception {
        // itemWhere serves twice: it filters the outer query and, through productQuery, the IN
        // list, so deleted products are left out in both places.
        QueryBuilder<Product, String> itemQuery = productDao.queryBuilder();
        Where<Product, String> itemWhere = itemQuery.where();
        itemWhere.eq("deleted", false);

        QueryBuilder<ProductInStock, Long> inStockQuery = inStockDao.queryBuilder();
        inStockQuery.subquery();
        inStockQuery.selectRaw("product", "total(in_stock) as in_stock", "total(in_reserve) as in_reserve");
        Where<ProductInStock, Long> inStockWhere = inStockQuery.where();
        inStockWhere.eq("warehouse", "w2");
        QueryBuilder<Product, String> productQuery = productDao.queryBuilder();
        productQuery.selectColumns("id");
        productQuery.setWhere(itemWhere);
        // and() is pushed only when a clause comes before the IN, joining it to the warehouse
        // filter.
        if (inStockWhere.getClauseStackLevel() > 0) {
            inStockWhere.and();
        }
        inStockWhere.in("product", productQuery);
        inStockQuery.groupBy("product");

        itemQuery.selectRaw("`product`.`id`", "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock");
        // The join condition requires ELEMENT, so the group matches no stock row; the LEFT join
        // keeps it with null totals, which ifnull turns into 0.
        itemQuery.join("`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`",
                inStockQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
        itemQuery.groupBy("id");
        // Groups always pass; elements need positive w2 stock: a 3 and c 4 pass, b has none in w2,
        // and d was already filtered as deleted.
        itemQuery.having("`product`.`element_type` = 'GROUP' OR total(`product_in_stock`.`in_stock`) > 0");
        itemQuery.orderBy("id", true);

        assertEquals("[[a, 3], [c, 4], [g, 0]]", rows(productDao, itemQuery));
    }

    /** ProductPriceReportFragment: the newest price of each price type and unit, sorted by price type. */
    @Test
    public void priceReportShowsTheNewestPriceOfEachTypeAndUnit() throws Exception {
        // For a: pcs retail at periods 1 and 3 (newest 12), box retail at 2 (100), pcs bulk at 2
        // and 1 (newest 9); b's row is filtered out by the product clause.
        price("a", "pcs", "retail", 1, 10);
        price("a", "pcs", "retail", 3, 12);
        price("a", "box", "retail", 2, 100);
        price("a", "pcs", "bulk", 2, 9);
        price("a", "pcs", "bulk", 1, 8);
        price("b", "pcs", "retail", 5, 50);

        QueryBuilder<ProductPrice, Long> qb2 = priceDao.queryBuilder();
        qb2.where().eq("product", "a");
        // Grouping by product, unit and price type with MAX(period) gives the newest period of
        // each combination.
        qb2.selectRaw("product", "unit", "price_type", "MAX(period) AS period");
        qb2.groupBy("product");
        qb2.groupBy("unit");
        qb2.groupBy("price_type");
        // The join table name lets the join condition below refer to the subquery as
        // grouped_product_price.
        qb2.setJoinTableName("grouped_product_price");
        qb2.subquery();

        QueryBuilder<ProductPrice, Long> qb = priceDao.queryBuilder();
        qb.where().eq("product", "a");
        // Matching all four columns, period included, keeps only the row whose period equals its
        // group's maximum, so the older retail 10 and bulk 8 drop out.
        qb.join("`product_price`.`product` = `grouped_product_price`.`product` "
                        + "AND `product_price`.`unit` = `grouped_product_price`.`unit` "
                        + "AND `product_price`.`price_type` = `grouped_product_price`.`price_type` "
                        + "AND `product_price`.`period` = `grouped_product_price`.`period`",
                qb2, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);
        // bulk sorts before retail, and within retail the price order puts 12.0 before 100.0.
        qb.orderBy("price_type", true).orderBy("price", true);

        List<String> found = new ArrayList<>();
        // query() maps rows onto ProductPrice objects, unlike the raw string rows the other tests
        // read.
        for (ProductPrice p : qb.query()) {
            found.add(p.priceType + " " + p.unit + " " + p.price);
        }
        assertEquals("[bulk pcs 9.0, retail pcs 12.0, retail box 100.0]", found.toString());
        // countOf counts over the same join, three newest rows.
        assertEquals(3, qb.countOf());
    }

    /** Reads a raw query as the lists read it, with the arguments that it collected. */
    private static String rows(Dao<?, ?> dao, QueryBuilder<?, ?> builder) throws Exception {
        // prepareStatementInfo renders the SQL together with its argument holders in placeholder
        // order, subquery arguments included; queryRaw needs them as strings.
        StatementBuilder.StatementInfo info = builder.prepareStatementInfo();
        List<String> args = new ArrayList<>();
        for (ArgumentHolder arg : info.getArgList()) {
            args.add(String.valueOf(arg.getSqlArgValue()));
        }
        List<String> rows = new ArrayList<>();
        // getResults reads every row into memory; each row is an array of column strings in the
        // select order.
        for (String[] row : dao.queryRaw(info.getStatement(), args.toArray(new String[0])).getResults()) {
            rows.add(Arrays.toString(row));
        }
        return rows.toString();
    }

    private void product(String id, String name, String type, boolean deleted) throws Exception {
        Product p = new Product();
        p.id = id;
        p.name = name;
        // The lowercased name fills search_name, which the lowercase LIKE patterns depend on.
        p.searchName = name.toLowerCase();
        p.elementType = type;
        p.deleted = deleted;
        productDao.create(p);
    }

    private void stock(String product, String warehouse, double inStock, double inReserve) throws Exception {
        ProductInStock s = new ProductInStock();
        s.product = product;
        s.warehouse = warehouse;
        s.inStock = inStock;
        s.inReserve = inReserve;
        inStockDao.create(s);
    }

    private void price(String product, String unit, String priceType, long period, double price) throws Exception {
        ProductPrice p = new ProductPrice();
        p.product = product;
        p.unit = unit;
        p.priceType = priceType;
        p.period = period;
        p.price = price;
        priceDao.create(p);
    }
}
