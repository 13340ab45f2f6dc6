/*
 * Stores and reads fiscal operations; each points to the document it was made for by the
 * document's simple class name and id. create is overridden so that every operation gets a period
 * before it is written. getByDocumentBase lists a document's operations ordered by that period.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of OrmFiscalOperation.
 */
public class FiscalOperationDao extends ModelDao<OrmFiscalOperation> {
    public FiscalOperationDao(Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(dataClass);
    }

    public FiscalOperationDao(ConnectionSource connectionSource, Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** An operation stored without a period gets its fiscal document's date-time, else now (quietly: stored off the main thread). */
    @Override
    public int create(OrmFiscalOperation operation) throws SQLException {
        if (operation != null && operation.getPeriod() == null)
            getTableInfo().getFieldTypeByColumnName(OrmFiscalOperation.FIELD_PERIOD).assignField(operation,
                    operation.getFiscalDocumentDateTime() != null ? operation.getFiscalDocumentDateTime() : DateTime.now(), false, null);
        return super.create(operation);
    }

    /** The fiscal operations made for the document, in the order they were made. */
    public List<OrmFiscalOperation> getByDocumentBase(OrmDocument document) throws SQLException {
        // Ordered by period, ascending. Operations that share a period come back in no set order.
        return query(queryBuilder().orderBy(OrmFiscalOperation.FIELD_PERIOD, true).where()
                .eq(OrmFiscalOperation.FIELD_DOCUMENT_BASE_TYPE, new SelectArg(document.getClass().getSimpleName()))
                .and().eq(OrmFiscalOperation.FIELD_DOCUMENT_BASE_ID, new SelectArg(document.getId()))
                .prepare());
    }
}
