/*
 * Hands everything to CatalogController unchanged. The ContactKindDao parameter type is what the
 * app's DaoManager.createDao call infers, so the model class has to declare that DAO for the cast
 * to succeed.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;

/**
 * Справочник "Виды контактной информации"
 */
public class ContactKindController extends CatalogController<OrmContactKind> {
    public ContactKindController(ClientHelper clientHelper, Class<OrmContactKind> modelClass, ContactKindDao dao, RestRepository<OrmContactKind> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
