/*
 * Keeps the cash in a cash register as a register of signed movements, one per recording document.
 * writeMovement and deleteMovement find a document's row by an id derived from the document's id,
 * so recording again replaces the row and deleting removes it. getAmountRemain sums all rows.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.utils.Utils;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO of OrmCashRegisterCash.
 */
public class CashRegisterCashDao extends ModelDao<OrmCashRegisterCash> {
    public CashRegisterCashDao(Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterCashDao(ConnectionSource connectionSource, Class<OrmCashRegisterCash> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The cash in the cash register: the sum of its movements. */
    public OrmCurrencyNumber getAmountRemain() throws SQLException {
        // SQLite's total() returns 0.0 rather than NULL over no rows, so an empty register gives
        // zero. The sum covers every row of the table, whatever cash register it belongs to.
        String[] row = queryRaw("SELECT total(" + OrmCashRegisterCash.FIELD_AMOUNT + ") FROM `"
                + getTableInfo().getTableName() + "`").getFirstResult();
        return OrmCurrencyNumber.valueOf(row[0]).trim();
    }

    /**
     * Records the document's movement of cash (negative: cash taken out), in place of the one it
     * made before.
     */
    public void writeMovement(OrmDocument recorder, OrmCashRegister cashRegister, OrmCurrencyNumber amount) throws SQLException {
        OrmCashRegisterCash movement = new OrmCashRegisterCash();
        // The id depends only on the recorder's id, so createOrUpdate below overwrites the
        // document's earlier movement instead of adding a second one.
        movement.setId(movementId(recorder));
        movement.setSyncState(OrmCashRegisterCash.SyncState.LOCAL);
        movement.setCreatedAt(recorder.getCreatedAt());
        // The period is the recorder's period date, else its posting date, else the current time.
        movement.setPeriod(Utils.firstNonNull(recorder.getPeriodAt(), recorder.getPostedAt(), DateTime.now()));
        movement.setCashRegister(cashRegister);
        movement.setAmount(amount);
        createOrUpdate(movement);
    }

    /** Removes the document's movement of cash, if it made one. */
    public void deleteMovement(OrmDocument recorder) throws SQLException {
        deleteById(movementId(recorder));
    }

    private static UUID movementId(OrmDocument recorder) {
        // A name-based UUID from a fixed prefix and the document id, so the same document always
        // gives the same id and deleteMovement can find the row without a query.
        return UUID.nameUUIDFromBytes(("cash_register_cash:" + recorder.getId()).getBytes(Charset.forName("UTF-8")));
    }
}
