/*
 * Unlike the catalog controllers beside it, this one extends the plain ModelController and passes
 * the helper, model class, ConstantDao and repository to it unchanged. The app builds it with a
 * generic repository for OrmConstant.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;

/**
 * Константа: именованное значение учётной записи (флаг или ссылка на элемент справочника)
 */
public class ConstantController extends ModelController<OrmConstant> {
    public ConstantController(ClientHelper clientHelper, Class<OrmConstant> modelClass, ConstantDao dao, RestRepository<OrmConstant> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
