/*
 * Forwards the client helper, model class, CouponDao and repository to CatalogController without
 * adding behaviour. The app builds it with the generic ModelRepository for OrmCoupon on the
 * account database's connection.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponDao;

/**
 * Справочник "Купоны"
 */
public class CouponController extends CatalogController<OrmCoupon> {
    public CouponController(ClientHelper clientHelper, Class<OrmCoupon> modelClass, CouponDao dao, RestRepository<OrmCoupon> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
