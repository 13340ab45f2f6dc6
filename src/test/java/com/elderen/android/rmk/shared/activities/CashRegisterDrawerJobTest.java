/*
 * Drives the main screen's drawer through a cash register shift's life and two cash orders, then
 * sends the results and checks them on the server. The main screen is rebuilt before each test.
 * Each step clicks a drawer row and then waits for the outcome. The outcome is a success message
 * in the window, a toast, a line logged under the "EmulatorCashRegister" tag, or the
 * remaining-cash text on a drawer row. SyncJob.sendPending runs last in each test, after every
 * document exists, so the server's row counts cover the whole scenario.
 */
package com.elderen.android.rmk.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.preferences.PreferenceActivity;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.network.services.SyncJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/**
 * The cash register from the main screen's drawer, on the register's emulator that the app enables
 * for a client in test mode when the synced account starts again: the shift opened, X-reported and
 * closed, also from the settings, and cash orders that move the remaining cash on the drawer's badge.
 */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterDrawerJobTest extends ServerAccountTest {
    /**
     * The main activity for the current test, replaced by startAgain before every test so no
     * drawer state carries over.
     */
    private MainActivity main;

    @Before
    public void startAgain() throws Exception {
        main = startMainScreen();
    }

    /**
     * Waits with DocumentJobFixture.await until the text appears anywhere under the window's decor
     * view, and returns await's answer.
     */
    private boolean shows(String text) throws InterruptedException {
        return DocumentJobFixture.await(() -> DocumentJobFixture.shows(main.getWindow().getDecorView(), text));
    }

    /**
     * Matches with endsWith, so any prefix the emulator puts before its message is ignored. Any
     * matching line logged earlier in the test also counts.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("EmulatorCashRegister").stream().anyMatch(log -> log.msg.endsWith(message));
    }

    @Test
    public void aShiftIsOpenedXReportedAndClosedFromTheDrawerAndTheSettings() throws Exception {
        // The reports row is clicked before the shift row, and the shift row is then found in the
        // drawer by its visible text.
        clickDrawerRow(main, main.getString(R.string.obj_report_plural));
        clickDrawerRow(main, main.getString(R.string.menu_item_open_cash_register_shift));
        assertTrue(shows(main.getString(R.string.msg_session_successfully_opened)));
        // The current shift is kept for its id, which is used later to read the stored shift back
        // and to find it on the server.
        OrmCashRegisterShift shift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
        assertEquals(OrmCashRegisterShiftStatus.Open, shift.getStatus());
        // The emulator numbers this first shift of the new account 1.
        assertTrue(logged("Открытие смены 1"));

        clickDrawerRow(main, main.getString(R.string.menu_item_x_report));
        assertTrue(shows(main.getString(R.string.msg_printing_success)));
        // No checks were sold in the shift, so the X report counts 0.
        assertTrue(logged("X-отчет смены 1, чеков 0"));

        // the toggle now closes, after the confirmation
        clickDrawerRow(main, main.getString(R.string.menu_item_close_cash_register_shift));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only appears once the positive button of the confirmation dialog has been pressed.
        assertTrue(shows(main.getString(R.string.msg_session_successfully_closed)));
        assertTrue(logged("Закрытие смены 1, чеков 0"));
        // The shift is queried again by id from the DAO, so the stored status is checked rather
        // than the object read before closing.
        assertEquals(OrmCashRegisterShiftStatus.Closed, helper.getDao(OrmCashRegisterShift.class).queryForId(shift.getId()).getStatus());
        // With the shift closed, the drawer toggle shows the open row again.
        assertNotNull(drawerRow(main, main.getString(R.string.menu_item_open_cash_register_shift)));

        // opened again, and closed from the settings
        clickDrawerRow(main, main.getString(R.string.menu_item_open_cash_register_shift));
        // This is the account's second shift, so it is logged later as shift 2.
        assertTrue(shows(main.getString(R.string.msg_session_successfully_opened)));
        clickDrawerRow(main, main.getString(R.string.action_settings));
        // Robolectric only records the started settings intent, so the activity is built from that
        // intent and set up by hand.
        Intent settings = shadowOf(main).getNextStartedActivity();
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();
        // Lets the preference fragment attach before it is looked up in the content container.
        settle();
        PreferenceFragmentCompat menu = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // The preference is found by its key and clicked, which raises the same confirmation
        // dialog as the drawer.
        menu.findPreference("pref_close_cash_register_shift").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings screen reports the close as a toast rather than as a view in the main
        // window, so the latest toast text is polled instead.
        assertTrue(DocumentJobFixture.await(() -> main.getString(R.string.msg_session_successfully_closed).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(logged("Закрытие смены 2, чеков 0"));

        // both shifts sent by the sync, the first one closed
        SyncJob.sendPending(helper);
        // One row for each shift opened: the first, closed from the drawer, and the second, closed
        // from the settings.
        assertEquals(2, server.getData().rows("CashRegisterShift").size());
        // The server row is found by the shift's id as a string.
        assertEquals("Closed", server.getData().byId("CashRegisterShift", shift.getId().toString()).get("status").getAsString());
    }

    /**
     * Opens the cash order screen from the drawer row with the item string, then taps a fixed
     * amount button and the process button. It waits until some drawer row's text equals the
     * expected badge text exactly.
     */
    private void cashOrder(int item, int amountButton, String badge) throws Exception {
        clickDrawerRow(main, main.getString(item));
        View order = main.findViewById(R.id.content_container);
        order.findViewById(amountButton).performClick();
        order.findViewById(R.id.bn_process).performClick();
        assertTrue(DocumentJobFixture.await(() -> drawerRow(main, badge) != null));
    }

    @Test
    public void cashOrdersMoveTheRemainingCashOnTheBadge() throws Exception {
        // The cash register row is clicked before the order rows are looked up.
        clickDrawerRow(main, main.getString(R.string.catalog_cash_register));
        // An income of 500 leaves 500.00 in the register.
        cashOrder(R.string.menu_item_cash_order_income, R.id.bn_500_currency, "500.00 Российский рубль");
        // An outcome of 200 leaves 500 - 200 = 300.00.
        cashOrder(R.string.menu_item_cash_order_outcome, R.id.bn_200_currency, "300.00 Российский рубль");
        // and sent by the sync
        SyncJob.sendPending(helper);
        // One server row for each cash order, the income and the outcome.
        assertEquals(2, server.getData().rows("CashRegisterCashOrder").size());
    }
}
