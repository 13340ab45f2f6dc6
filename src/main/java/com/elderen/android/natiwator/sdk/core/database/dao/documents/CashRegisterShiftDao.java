/*
 * Handles the life of a cash register shift: finding the open one, preparing a new unsaved one,
 * and closing it. Closing runs in a fixed order. First the shift is posted as closed. Then a sales
 * report pointing at the shift is created and posted. Only after that, when cash collection is
 * asked for, is the remaining cash taken out as a movement of that report.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO of OrmCashRegisterShift.
 */
public class CashRegisterShiftDao extends DocumentDao<OrmCashRegisterShift> {
    public CashRegisterShiftDao(Class<OrmCashRegisterShift> dataClass) throws SQLException {
        super(dataClass);
    }

    public CashRegisterShiftDao(ConnectionSource connectionSource, Class<OrmCashRegisterShift> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The open shift: the latest posted shift that is open; null when there is none. */
    public OrmCashRegisterShift fetchShift() throws SQLException {
        QueryBuilder<OrmCashRegisterShift, UUID> builder = queryBuilder();
        // Only posted, not-deleted shifts with Open status count, so a new shift that is saved but
        // not posted is not found.
        builder.where().eq(OrmCashRegisterShift.FIELD_STATUS, new SelectArg(OrmCashRegisterShiftStatus.Open))
                .and().eq(OrmCashRegisterShift.FIELD_POSTED, true)
                .and().eq(OrmModel.FIELD_DELETED, false);
        // Newest start first, so when several open shifts exist the latest one is returned.
        builder.orderBy(OrmCashRegisterShift.FIELD_STARTED_AT, false);
        return queryForFirst(builder.prepare());
    }

    /**
     * A new, unsaved open shift starting now, at the cash register and organization of the
     * employee working on this device.
     */
    public OrmCashRegisterShift getNewShift() throws SQLException {
        EmployeeDao employeeDao = DaoManager.createDao(getConnectionSource(), OrmEmployee.class);
        OrmEmployee employee = employeeDao.fetchEmployee();
        OrmCashRegisterShift shift = newElement();
        DateTime now = DateTime.now();
        shift.setStatus(OrmCashRegisterShiftStatus.Open);
        shift.setStartedAt(now);
        // Start and period get the same instant, so the shift is dated when it opened.
        shift.setPeriodAt(now);
        // Without an employee, the shift gets no responsible person, cash register or
        // organization.
        if (employee != null) {
            shift.setResponsible(employee);
            shift.setCashRegister(employee.getCashRegister());
            // The employee's own organization wins. Otherwise the cash register's is used: an
            // employee without an organization at a register of organization A gives A. With
            // neither, the result is null.
            shift.setOrganization(employee.getOrganization() != null || employee.getCashRegister() == null
                    ? employee.getOrganization() : employee.getCashRegister().getOrganization());
        }
        return shift;
    }

    /**
     * Closes the shift now and makes its sales report, posted. With collection of cash, the
     * report takes all cash out of the cash register.
     */
    public OrmSalesReport performClosingShiftOperation(OrmCashRegisterShift shift, boolean performCollectionCash) throws SQLException {
        DateTime now = DateTime.now();
        shift.setStatus(OrmCashRegisterShiftStatus.Closed);
        shift.setFinishedAt(now);
        // Once posted with Closed status, the shift is no longer returned by fetchShift.
        makePosted(shift, PostMode.POST);

        DocumentDao<OrmSalesReport> salesReportDao = DaoManager.createDao(getConnectionSource(), OrmSalesReport.class);
        OrmSalesReport salesReport = salesReportDao.newElement();
        salesReport.setPeriodAt(now);
        salesReport.setOrganization(shift.getOrganization());
        salesReport.setCashRegister(shift.getCashRegister());
        salesReport.setCashRegisterShift(shift);
        salesReportDao.makePosted(salesReport, PostMode.POST);

        if (performCollectionCash) {
            CashRegisterCashDao cashDao = DaoManager.createDao(getConnectionSource(), OrmCashRegisterCash.class);
            // Example: a remainder of 500 writes -500 against the sales report, cancelling the
            // remainder just read, while a zero remainder writes nothing.
            OrmCurrencyNumber amount = cashDao.getAmountRemain();
            if (!amount.isZero())
                cashDao.writeMovement(salesReport, shift.getCashRegister(), OrmCurrencyNumber.ZERO.subtract(amount));
        }
        return salesReport;
    }
}
