/*
 * refundOf drives the refund screen the way a base check is picked. It hosts
 * ProcessCheckProductFragment for IncomeRefund and clicks the document base button. It builds the
 * picker container from the intent started for result, taps the only row, and hands the picker's
 * result back to the refund activity. The test sells tea for 150, refunds it through the payment
 * screen without typing any amount, and checks the stored refund. It then calls refundOf again for
 * the same sale, expecting the fully refunded message and no base set.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.processcheck.productitem.ProcessCheckProductFragment;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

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
 * A sale refunded from its base check on the refund screen: the lines and payments come from the
 * sale, the refund is paid back and printed; the sale can't be refunded a second time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class RefundJobTest {
    private DocumentJobFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    /** The refund screen with the sale picked as its base, as the document base button does. */
    private ProcessCheckProductFragment refundOf(OrmCheck sale) throws Exception {
        ProcessCheckProductFragment fragment = fixture.host(ProcessCheckProductFragment.class, "checkType", OrmCheckType.IncomeRefund);
        Activity activity = fragment.requireActivity();
        // The click starts the picker for result at once, so the request is taken without awaiting
        // it.
        fragment.requireView().findViewById(R.id.bn_document_base).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ContainerActivity picker = Robolectric.buildActivity(ContainerActivity.class, request.intent).setup().get();
        // The picker container's first fragment is cast to CheckSelectionFragment; the cast fails
        // if it shows anything else.
        CheckSelectionFragment selection = (CheckSelectionFragment) picker.getSupportFragmentManager().getFragments().get(0);
        RecyclerView rows = selection.requireView().findViewById(R.id.list);
        // Exactly one row: the test's single sale. It is still listed on the second call, after
        // its refund.
        assertTrue(DocumentJobFixture.await(() -> selection.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1));
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric does not deliver the picker's result by itself; receiveResult passes the
        // picker's code and intent to the refund activity's onActivityResult.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void aSaleIsRefundedOnceFromItsBaseCheck() throws Exception {
        OrmCheck sale = fixture.sell(fixture.tea, "150");

        ProcessCheckProductFragment fragment = refundOf(sale);
        Activity activity = fragment.requireActivity();
        OrmCheck refund = ((ContainerActivity) activity).getValue("object");
        // The refund's owner is the picked sale, set when the result was received.
        assertEquals(sale.getId(), refund.getOwnerId());
        assertEquals(1, refund.getProductItemList().size());
        // The single line carries the sale's amount of 150.
        assertEquals(OrmCurrencyNumber.valueOf("150"), refund.getProductItemList().get(0).getAmount());

        fragment.requireView().findViewById(R.id.bn_process).performClick();
        // The payment screen is started asynchronously, so its request is awaited before it is
        // taken.
        assertTrue(DocumentJobFixture.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Processed without typing an amount, so the 150 is settled by whatever the screen starts
        // with.
        payment.findViewById(R.id.bn_process).performClick();
        assertTrue(DocumentJobFixture.await(payment::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        OrmCheck saved = fixture.helper.getDao(OrmCheck.class).queryForId(refund.getId());
        assertEquals(OrmCheckType.IncomeRefund, saved.getType());
        assertEquals(OrmCheckStatus.Closed, saved.getStatus());
        // The stored amount is 150, the whole sale.
        assertEquals(OrmCurrencyNumber.valueOf("150"), saved.getAmount());

        // once more: nothing is left to refund
        ProcessCheckProductFragment again = refundOf(sale);
        // The second pick is received but only yields the fully refunded message on screen.
        assertTrue(DocumentJobFixture.shows(again.requireActivity().getWindow().getDecorView(),
                again.getString(R.string.msg_check_have_been_fully_refunded)));
        // No base is set on the new refund: its owner id stays null.
        assertNull(((OrmCheck) ((ContainerActivity) again.requireActivity()).getValue("object")).getOwnerId());
    }
}
