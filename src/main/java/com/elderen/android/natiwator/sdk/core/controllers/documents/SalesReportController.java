/*
 * A controller for OrmSalesReport documents that adds nothing to ModelController beyond fixing the
 * DAO type to SalesReportDao.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Документ "Отчет о розничных продажах"
 */
public class SalesReportController extends ModelController<OrmSalesReport> {
    /**
     * Hands the helper, model class, DAO and repository to the base class unchanged, with no
     * checks here.
     */
    public SalesReportController(ClientHelper clientHelper, Class<OrmSalesReport> modelClass, SalesReportDao dao, RestRepository<OrmSalesReport> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
