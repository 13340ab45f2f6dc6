/*
 * Controls OrmCheck records, optionally under a name other than the base class's, and answers
 * whether a customer order already has a check, trusting the server's answer first and falling
 * back to the local checks table. The name is fixed at construction and read only by getName.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Документ "Чек"
 */
public class CheckController extends ModelController<OrmCheck> {
    /**
     * Null means the base class's name is used.
     */
    private final String name;

    /**
     * Delegates with a null name, so getName falls back to the base class.
     */
    public CheckController(ClientHelper clientHelper, Class<OrmCheck> modelClass, CheckDao dao, RestRepository<OrmCheck> repository) {
        this(clientHelper, modelClass, dao, repository, null);
    }

    /**
     * A controller of checks found under another name: the refund checks, "OrmCheckRefund", kept
     * in the checks' table with a repository of their own.
     */
    public CheckController(ClientHelper clientHelper, Class<OrmCheck> modelClass, CheckDao dao, RestRepository<OrmCheck> repository, String name) {
        super(clientHelper, modelClass, dao, repository);
        this.name = name;
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }

    /**
     * Whether a check was made from the order found: the server says so, or a check posted here
     * is based on it.
     */
    public boolean isHasReceipt(CustomerOrderRepository.ResultPayloadOutput output) {
        // The server's flag wins outright; the local query runs only when the server says no.
        if (output.isHasReceipt())
            return true;
        try {
            // Counts checks that reference the order's id, are posted and are not deleted; one is
            // enough. SelectArg passes the id as a bound argument rather than as text in the SQL.
            return getDao().queryBuilder().where()
                    .eq(OrmCheck.FIELD_CUSTOMER_ORDER, new SelectArg(output.getCustomerOrder().getId()))
                    .and().eq(OrmCheck.FIELD_POSTED, true)
                    .and().eq(OrmModel.FIELD_DELETED, false)
                    .countOf() > 0;
        } catch (SQLException e) {
            // A database error is printed and read as no check, so callers get false instead of an
            // exception.
            e.printStackTrace();
            return false;
        }
    }
}
