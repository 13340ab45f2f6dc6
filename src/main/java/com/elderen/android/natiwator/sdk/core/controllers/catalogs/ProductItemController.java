/*
 * Extends ModelController rather than CatalogController and handles ProductItem records through
 * ProductItemDao and a matching repository, adding no methods of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;

/**
 * Строка подбора товаров: товар, характеристика, упаковка, количество, цена, скидки, НДС и суммы
 */
public class ProductItemController extends ModelController<ProductItem> {
    /**
     * The four arguments go to ModelController as given; this class stores nothing and checks
     * nothing beyond the declared DAO type.
     */
    public ProductItemController(ClientHelper clientHelper, Class<ProductItem> modelClass, ProductItemDao dao, RestRepository<ProductItem> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
