/*
 * Extends ModelController, not CatalogController, for ProductSelectionItem records read through
 * ProductSelectionItemDao; it adds no methods and keeps no state of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;

/**
 * Товар в списке подбора с остатком, резервом и ценой (строка запроса к таблице товаров)
 */
public class ProductSelectionItemController extends ModelController<ProductSelectionItem> {
    /**
     * All four arguments are passed to ModelController unchanged; only the DAO's declared type
     * narrows what can be wired in here.
     */
    public ProductSelectionItemController(ClientHelper clientHelper, Class<ProductSelectionItem> modelClass, ProductSelectionItemDao dao, RestRepository<ProductSelectionItem> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
