/*
 * Adds the product text search to a query builder. When the search text is non-empty, the where
 * clause is rebuilt to match only element rows whose barcode, sequence number, article or search
 * name matches the text, sorted by search_name. A null condition set or empty text returns the
 * builder unchanged.
 */
package com.elderen.android.rmk.products.shared.adapters;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.UUID;

public class ProductQuerySearchStatement<T extends OrmProduct> extends OrmQuerySearchStatement<T> {
    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> qb) throws Exception {
        if ((conditions != null) && (conditions.text() != null) && (!conditions.text().isEmpty())) {
            // A subquery returns the product column of barcode rows whose barcode matches the
            // pattern, and it feeds the "id" IN test below.
            QueryBuilder<OrmProductBarcode,UUID> barcodeQb = ((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).queryBuilder();
            // Spaces become wildcards, so "red tea" becomes "%red%tea%", which matches both words
            // in that order with anything between them.
            barcodeQb.selectRaw("product").where().like("barcode", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

            qb.orderBy("search_name", true);

            // reset clears any conditions already on this Where before the element_type test and
            // the OR group are added.
            Where<T, UUID> where = qb.where(false);
            where.reset();
            where.and(where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                      where.or(where.in("id", barcodeQb),
                               where.like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")),
                               where.like("article", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")),
                               where.like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")))
            );
        }

        return qb;
    }
}
