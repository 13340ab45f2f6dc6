/*
 * setUp gives the fixture's employee a retail price type and stores a price of 120 for tea, dated
 * yesterday, and a barcode for tea. Scanning that barcode on an outcome check therefore adds tea
 * at 120. The test sells bread for 500 so the register holds cash, then hosts
 * ProcessCheckProductFragment with type Outcome and posts a scanner event on the platform's event
 * bus. It presses process, drives the payment activity started for result with 120 in cash, and
 * finally reads the stored check and the register's remaining cash.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.processcheck.productitem.ProcessCheckProductFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.equipment.ScannerEquipment;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * An outcome check (a purchase from a customer) on the check screen: a product scanned, paid out
 * in cash, printed and kept closed; the cash paid out leaves the register.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class OutcomeCheckJobTest {
    private DocumentJobFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
        OrmPriceType retail = new OrmPriceType();
        retail.setName("Розничная");
        // The price type is stored before the employee and the price refer to it.
        fixture.store(retail);
        fixture.employee.setPriceType(retail);
        // The employee's change is written through its DAO, so the stored record carries the price
        // type too.
        fixture.helper.getDao(OrmEmployee.class).update(fixture.employee);
        OrmProductPrice price = new OrmProductPrice();
        // Dated a day back so the price's period lies before the check's time.
        price.setPeriod(DateTime.now().minusDays(1));
        price.setProduct(fixture.tea);
        price.setPriceType(retail);
        price.setPrice(OrmCurrencyNumber.valueOf("120"));
        fixture.store(price);
        OrmProductBarcode barcode = new OrmProductBarcode();
        barcode.setBarcode("4600000000123");
        barcode.setProduct(fixture.tea);
        fixture.store(barcode);
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    @Test
    public void anOutcomeCheckIsPaidOutPrintedAndKept() throws Exception {
        // This sale puts 500 in the register, so after 120 is paid out the remainder is 500 - 120
        // = 380.
        fixture.sell(fixture.bread, "500");
        ProcessCheckProductFragment fragment = fixture.host(ProcessCheckProductFragment.class, "checkType", OrmCheckType.Outcome);
        Activity activity = fragment.requireActivity();
        // The container holds this same check instance under "object", so the test can watch it
        // change after the scan.
        OrmCheck check = ((ContainerActivity) activity).getValue("object");
        assertEquals(OrmCheckType.Outcome, check.getType());

        // A scan is simulated by posting the scanner's data event with no equipment (null) and the
        // stored barcode. Idling the looper lets the subscriber add the line.
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000123"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, check.getProductItemList().size());

        fragment.requireView().findViewById(R.id.bn_process).performClick();
        // The payment screen is started asynchronously, so the request is awaited with peek before
        // it is taken off the queue.
        assertTrue(DocumentJobFixture.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("120");
        // Idling after the text change lets the screen take in 120, equal to the tea's price, so
        // nothing is short.
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        // The payment screen finishes by itself once the check is kept, which the await waits for.
        assertTrue(DocumentJobFixture.await(payment::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        // Read back by id from the database, so the status and amount are the stored ones, not the
        // in-memory check's.
        OrmCheck saved = fixture.helper.getDao(OrmCheck.class).queryForId(check.getId());
        assertEquals(OrmCheckStatus.Closed, saved.getStatus());
        // 120, the tea's price from setUp times one scanned unit.
        assertEquals(OrmCurrencyNumber.valueOf("120"), saved.getAmount());
        // 500 taken for the bread, 120 paid out
        assertEquals(OrmCurrencyNumber.valueOf("380"), ((CashRegisterCashDao) fixture.helper.getDao(OrmCashRegisterCash.class)).getAmountRemain());
    }
}
