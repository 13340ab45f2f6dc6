/*
 * A controller for OrmProductKind records that adds nothing: it pins the DAO to ProductKindDao and
 * relies on CatalogController for everything else.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;

/**
 * Справочник "Виды товаров"
 */
public class ProductKindController extends CatalogController<OrmProductKind> {
    /**
     * Hands its arguments straight to the base class; the repository's model type must match
     * OrmProductKind.
     */
    public ProductKindController(ClientHelper clientHelper, Class<OrmProductKind> modelClass, ProductKindDao dao, RestRepository<OrmProductKind> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
