/*
 * Checks OrmCashRegisterShift.isExpired on shifts built in memory, each with a status and a start
 * time set some hours before now. Open shifts count as expired from 24 hours on, and closed shifts
 * never do.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;

import org.joda.time.DateTime;
import org.junit.Test;

/** An open shift may last 24 hours (CashRegisterHelper refuses to go on with an expired one). */
public class OrmCashRegisterShiftTest {

    private static OrmCashRegisterShift shift(OrmCashRegisterShiftStatus status, int hoursAgo) {
        OrmCashRegisterShift shift = new OrmCashRegisterShift();
        shift.setStatus(status);
        shift.setStartedAt(DateTime.now().minusHours(hoursAgo));
        return shift;
    }

    @Test
    public void openShiftExpiresAfter24Hours() {
        assertFalse(shift(OrmCashRegisterShiftStatus.Open, 23).isExpired());
        // Time passes between setStartedAt and isExpired, so the 24-hour shift is at or just past
        // the limit, while the 23-hour shift stays an hour short.
        assertTrue(shift(OrmCashRegisterShiftStatus.Open, 24).isExpired());
    }

    @Test
    public void closedShiftNeverExpires() {
        // A closed shift is not expired even 25 hours after it started.
        assertFalse(shift(OrmCashRegisterShiftStatus.Closed, 25).isExpired());
    }
}
