/*
 * Keeps the cash register balance in step with cash orders. After the base posting, a posted order
 * writes one signed cash movement, and an unposted one removes the movement it wrote.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCashRegisterCashOrder.
 */
public class CashRegisterCashOrderDao extends DocumentDao<OrmCashRegisterCashOrder> {
    public CashRegisterCashOrderDao(Class<OrmCashRegisterCashOrder> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterCashOrderDao(ConnectionSource connectionSource, Class<OrmCashRegisterCashOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Stores the order; posted, it puts its amount into the cash register (an outcome order
     * takes it out), unposted it takes back what it did.
     */
    @Override
    public OrmCashRegisterCashOrder makePosted(OrmCashRegisterCashOrder cashOrder, PostMode mode) throws SQLException {
        // The base call runs first, so isPosted below reflects the state it leaves.
        super.makePosted(cashOrder, mode);
        CashRegisterCashDao cashDao = DaoManager.createDao(getConnectionSource(), OrmCashRegisterCash.class);
        if (cashOrder.isPosted()) {
            // A missing amount counts as zero, so a movement is still written.
            OrmCurrencyNumber amount = cashOrder.getAmount() != null ? cashOrder.getAmount() : OrmCurrencyNumber.ZERO;
            // Example: an outcome order for 100 writes -100, and any other type writes +100.
            if (OrmCashRegisterCashOrderType.Outcome.equals(cashOrder.getType()))
                amount = OrmCurrencyNumber.ZERO.subtract(amount);
            cashDao.writeMovement(cashOrder, cashOrder.getCashRegister(), amount);
        } else {
            // Deleting, rather than writing zero, clears the order's earlier effect on the
            // balance.
            cashDao.deleteMovement(cashOrder);
        }
        return cashOrder;
    }
}
