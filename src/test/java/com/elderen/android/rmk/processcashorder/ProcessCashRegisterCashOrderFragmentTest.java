/*
 * Hosts the cash order fragment through DocumentJobFixture and presses process on an income order
 * whose amount is left untouched. It checks that the refusal message appears, that the fragment
 * keeps the same order object, and that the cash register cash remainder stays zero. The fixture
 * is made before each test and closed after it, and remain() reads the remainder through the
 * fixture's helper.
 */
package com.elderen.android.rmk.processcashorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A cash order of zero is refused on its screen (orders that move the cash: CashRegisterDrawerJobTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ProcessCashRegisterCashOrderFragmentTest {
    private DocumentJobFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    private OrmCurrencyNumber remain() throws Exception {
        // The DAO for OrmCashRegisterCash is cast to CashRegisterCashDao to reach getAmountRemain.
        // It must return ZERO, since the refused order posts nothing.
        return ((CashRegisterCashDao) fixture.helper.getDao(OrmCashRegisterCash.class)).getAmountRemain();
    }

    @Test
    public void anOrderOfZeroIsRefused() throws Exception {
        ProcessCashRegisterCashOrderFragment fragment = fixture.host(ProcessCashRegisterCashOrderFragment.class,
                "cashOrderType", OrmCashRegisterCashOrderType.Income);
        // The order is kept so the check after the click can show that the fragment did not
        // replace its object with a new order.
        OrmCashRegisterCashOrder order = fragment.getValue("object");
        fragment.requireView().findViewById(R.id.bn_process).performClick();
        // DocumentJobFixture.await polls until the decor view shows the message, since the refusal
        // appears after the click's work runs.
        assertTrue(DocumentJobFixture.await(() -> DocumentJobFixture.shows(fragment.requireActivity().getWindow().getDecorView(),
                fragment.getString(R.string.msg_amount_must_be_greater_zero))));
        assertEquals(order, fragment.getValue("object"));
        // A zero remainder confirms that the refused order moved no cash.
        assertEquals(OrmCurrencyNumber.ZERO, remain());
    }
}
