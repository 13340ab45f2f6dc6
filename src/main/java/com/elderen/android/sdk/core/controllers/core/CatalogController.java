/*
 * A model controller whose DAO is always a CatalogDao, so getDao() can return it under that type.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Controller of a catalog.
 */
public class CatalogController<T extends OrmCatalog> extends ModelController<T> {

    public CatalogController(ClientHelper clientHelper, Class<T> modelClass, CatalogDao<T> dao, RestRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public CatalogDao<T> getDao() {
        // The cast holds because the constructor accepts only a CatalogDao.
        return (CatalogDao<T>) super.getDao();
    }
}
