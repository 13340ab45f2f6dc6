/*
 * Extends ServerAccountTest, whose startMainScreen, clickDrawerRow and helper provide the account
 * and the main screen. Every screen is built by Robolectric from the intent the previous screen
 * started for result, and results are passed back by hand with receiveResult. open widens the
 * order list's filter to any period so the two seeded orders show, then taps a row; openFromDrawer
 * also starts the main screen and picks the drawer item. process presses process on the check
 * screen and skips any started request that has no component before returning the payment screen's
 * request. The first test changes a quantity and pays the whole check, the second pays a prepaid
 * order, and the third works on the order model alone.
 */
package com.elderen.android.rmk.createreceiptcustomerorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderProductItemListFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorderlist.CreateReceiptCustomerOrderListFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.fragments.CreateReceiptCustomerOrderProductItemFragment;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * A customer order from the server's stand-in, from the drawer of the main screen: listed for any
 * period, opened, one line's quantity changed, and a check made from it, paid, printed on the
 * register's emulator and kept with the order, which the list then shows with its receipt; a
 * prepaid order's check is paid less its prepayment.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderReceiptTest extends ServerAccountTest {

    /** The order in the row of the drawer's list, for any period (the seed's two orders), opened. */
    @SuppressWarnings("unchecked")
    private static CreateReceiptCustomerOrderActivity open(MainActivity main, CreateReceiptCustomerOrderListFragment list, int row) throws Exception {
        // The list's rows are taken first; the filter dialog opens from the main screen's menu,
        // because the menu item belongs to the hosting activity.
        RecyclerView rows = list.requireView().findViewById(R.id.list);
        shadowOf(main).clickMenuItem(R.id.menu_action_filter);
        ShadowLooper.idleMainLooper();
        Spinner period = list.getDialogFragment().requireView().findViewById(R.id.sp_period);
        // The position of OrmPeriod.Period is looked up in the spinner's own adapter rather than
        // hard-coded, so this keeps working whatever order the periods are listed in.
        period.setSelection(((OrmSpinnerAdapter<OrmPeriod>) period.getAdapter()).getPosition(OrmPeriod.Period));
        // The list reloads on the selection alone; the dialog is dismissed only after both orders
        // are there.
        assertTrue(DocumentJobFixture.await(() -> list.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2));
        list.dismissDialog();

        // The tap starts the order's screen for result from the main activity, and that intent is
        // used to build it.
        rows.getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        CreateReceiptCustomerOrderActivity activity = Robolectric.buildActivity(CreateReceiptCustomerOrderActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The order in the row of the list that the main screen's drawer opens, opened. */
    private CreateReceiptCustomerOrderActivity openFromDrawer(int row) throws Exception {
        MainActivity main = startMainScreen();
        clickDrawerRow(main, main.getString(R.string.menu_item_create_receipt_customer_order_list));
        return open(main, (CreateReceiptCustomerOrderListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_container), row);
    }

    /** The payment screen that the check screen's «Провести» opens (its request for the camera's permission left unanswered). */
    private static ShadowActivity.IntentForResult process(ContainerActivity checkScreen) throws Exception {
        checkScreen.findViewById(R.id.bn_process).performClick();
        assertTrue(DocumentJobFixture.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(checkScreen).peekNextStartedActivityForResult();
            // An intent with no component is not the payment screen, so it is taken off the queue
            // so the next poll can reach the one that has a component.
            if (next != null && next.intent.getComponent() == null)
                shadowOf(checkScreen).getNextStartedActivityForResult();
            return next != null && next.intent.getComponent() != null;
        }));
        // The await ends only after it peeks a request with a component, and that request is the
        // one taken here.
        return shadowOf(checkScreen).getNextStartedActivityForResult();
    }

    @Test
    public void anOrderIsOpenedALineChangedAndACheckMadeAndPrintedFromIt() throws Exception {
        MainActivity main = startMainScreen();
        clickDrawerRow(main, main.getString(R.string.menu_item_create_receipt_customer_order_list));
        CreateReceiptCustomerOrderListFragment list = (CreateReceiptCustomerOrderListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        RecyclerView rows = list.requireView().findViewById(R.id.list);
        // today's orders: the seed's one is older
        assertTrue(DocumentJobFixture.await(() -> rows.getChildCount() > 0));
        // Zero items though a child is laid out: the child is the empty state, whose title is
        // formatted with the list's menu name.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(DocumentJobFixture.shows(rows, main.getString(R.string.format_empty_title, main.getString(R.string.menu_item_create_receipt_customer_order_list))));

        CreateReceiptCustomerOrderActivity activity = open(main, list, 0);
        // Row 0, once the period is widened, is order ЗК-000001.
        assertTrue(DocumentJobFixture.shows(activity.getWindow().getDecorView(), "ЗК-000001"));

        // two packs of milk become five
        CreateReceiptCustomerOrderProductItemListFragment items = (CreateReceiptCustomerOrderProductItemListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView itemRows = items.requireView().findViewById(R.id.list);
        // At least two lines; row 0 is the one whose quantity is changed.
        assertTrue(DocumentJobFixture.await(() -> itemRows.getChildCount() >= 2));
        itemRows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Fragment line = items.getDialogFragment();
        assertTrue(line instanceof CreateReceiptCustomerOrderProductItemFragment);
        EditText quantity = line.requireView().findViewById(R.id.et_quantity);
        // The field is focused before the edit and unfocused after it, as a user would do, so a
        // change applied when focus is lost also runs.
        quantity.requestFocus();
        quantity.setText("5");
        quantity.clearFocus();
        ShadowLooper.idleMainLooper();

        // the check of the order, on the check screen: 5 x 89.90 + 399
        shadowOf(activity).clickMenuItem(R.id.action_create_receipt);
        // Creating a receipt starts the check screen, a ContainerActivity, for result; the request
        // is kept so the check screen's result can be returned at the end.
        ShadowActivity.IntentForResult checkRequest = shadowOf(activity).getNextStartedActivityForResult();
        ContainerActivity checkScreen = Robolectric.buildActivity(ContainerActivity.class, checkRequest.intent).setup().get();
        ShadowLooper.idleMainLooper();
        OrmCheck check = checkScreen.getValue("object");
        assertEquals(2, check.getProductItemList().size());
        // The edited quantity of 5 reaches the check's first line.
        assertEquals(OrmDecimal.valueOf(5), check.getProductItemList().get(0).getQuantity());
        // The check links back to the opened order by the order's id.
        assertEquals("74379d18-b1be-5c29-8067-c59854dddcd4", check.getCustomerOrder().getId().toString());

        // paid in cash
        ShadowActivity.IntentForResult paymentRequest = process(checkScreen);
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, paymentRequest.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("848.50");
        // 848.50 is 5 × 89.90 = 449.50 plus 399, the whole check, so nothing is short.
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        assertTrue(DocumentJobFixture.await(payment::isFinishing));
        // The payment's result is handed to the check screen by hand; the check screen then
        // finishes, as asserted below.
        shadowOf(checkScreen).receiveResult(paymentRequest.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        ShadowLooper.idleMainLooper();

        // closed with its fiscal operation, and the order's screen hands the order back to the list
        OrmCheck saved = helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId());
        assertEquals(OrmCheckStatus.Closed, saved.getStatus());
        assertEquals(OrmCurrencyNumber.valueOf("848.50"), saved.getAmount());
        // A fiscal operation is stored with the closed check as its document base.
        assertNotNull(((FiscalOperationDao) helper.<FiscalOperationDao, OrmFiscalOperation>getDao(OrmFiscalOperation.class)).getByDocumentBase(saved));
        assertTrue(checkScreen.isFinishing());
        // The check screen's result goes on to the order's screen in turn, which then finishes
        // with RESULT_OK.
        shadowOf(activity).receiveResult(checkRequest.intent, shadowOf(checkScreen).getResultCode(), shadowOf(checkScreen).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The list's first item is the order payload; isHasReceipt is true for it now that a
        // closed check was made from it.
        CustomerOrderRepository.ResultPayloadOutput listed = (CustomerOrderRepository.ResultPayloadOutput) list.getAdapter().getItem(0);
        assertTrue(((CheckController) helper.getController(OrmCheck.class)).isHasReceipt(listed));
    }

    @Test
    public void aPrepaidOrderMakesACheckWhosePaymentCountsThePrepayment() throws Exception {
        CreateReceiptCustomerOrderActivity activity = openFromDrawer(1);
        // Row 1 is the second seeded order, ЗК-000002, the one with a prepayment.
        assertTrue(DocumentJobFixture.shows(activity.getWindow().getDecorView(), "ЗК-000002"));

        // the check of the order takes its prepayment of 200
        shadowOf(activity).clickMenuItem(R.id.action_create_receipt);
        ContainerActivity checkScreen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        OrmCheck check = checkScreen.getValue("object");
        // The check's first prepayment line carries 200.
        assertEquals(OrmCurrencyNumber.valueOf(200), check.getPrepayItemList().get(0).getAmount());

        // 399 less the 200 prepaid: 150 in cash is short by 49, 199 pays it
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, process(checkScreen).intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("150");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        // The first press is refused and the screen stays open. The message gives the shortfall
        // with two decimals and the currency's name.
        ShadowLooper.idleMainLooper();
        assertTrue(DocumentJobFixture.shows(payment.getWindow().getDecorView(), payment.getString(R.string.format_msg_not_enough, "49.00 Российский рубль")));
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("199");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        // This time the amount due is covered exactly, so the screen closes with RESULT_OK.
        assertTrue(DocumentJobFixture.await(payment::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        OrmCheck saved = helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId());
        assertEquals(OrmCheckStatus.Closed, saved.getStatus());
        // The stored check keeps its prepayment line at 200 next to the cash payment.
        assertEquals(OrmCurrencyNumber.valueOf(200), saved.getPrepayItemList().get(0).getAmount());
    }

    @Test
    public void anotherPartnerPickedForAnOrderTakesOffItsLoyaltyCard() throws Exception {
        CreateReceiptCustomerOrderActivity activity = openFromDrawer(1);
        // From here on only the order model is used; the setters stand in for what the card and
        // partner pickers hand back, and no screen is opened.
        OrmCustomerOrder order = activity.<CustomerOrderRepository.ResultPayloadOutput>getValue("object").getCustomerOrder();

        // the card of the order's partner, then another partner, as their pickers hand them back
        OrmLoyaltyCard card = helper.<ModelDao<OrmLoyaltyCard>, OrmLoyaltyCard>getDao(OrmLoyaltyCard.class).queryForEq("card_number", "0001").get(0);
        order.setLoyaltyCard(card);
        assertEquals(card, order.getLoyaltyCard());
        OrmPartner petrova = helper.<ModelDao<OrmPartner>, OrmPartner>getDao(OrmPartner.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000002").get(0);
        order.setPartner(petrova);
        assertEquals(petrova, order.getPartner());
        // Setting another partner clears the card set just before, so the card picked for the
        // earlier partner is not kept on the order.
        assertNull(order.getLoyaltyCard());
    }
}
