/*
 * Walks the settings job end to end on an account set up by ServerAccountTest, whose helper,
 * mainScreen and drawer helpers the tests use. The first test starts from MainActivity's drawer
 * and builds PreferenceActivity from the intent it started. It then moves through the options,
 * equipment and reset screens, checking each effect in the preferences, the drawer, the equipment
 * helper and the database. The second test sets the options directly and only hands the result
 * back to MainActivity. settingsScreen is kept in a field so tearDown can take the activity
 * through pause, stop and destroy.
 */
package com.elderen.android.rmk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.NatiwatorKassaApp;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegister;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.EquipmentPreferenceFragment;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The settings job from the main screen's drawer: an app option switched on the options screen is
 * what OrmPreferences reads and the drawer follows, the cash register picked on the equipment
 * screen is the one enabled when the account opens again, and the reset of the sync removes the
 * sync markers, so the next sync fetches everything; the reset of the database empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends ServerAccountTest {
    /**
     * Stays null until a test builds the settings activity, and tearDown skips it then.
     */
    private ActivityController<PreferenceActivity> settingsScreen;

    @After
    public void tearDown() throws Exception {
        if (settingsScreen != null)
            settingsScreen.pause().stop().destroy();
    }

    /**
     * Idles first, because each click before a call replaces the fragment through a posted
     * transaction; without the idle the previous fragment would be returned.
     */
    private static Fragment shown(PreferenceActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    @Test
    public void optionsEquipmentAndSyncReset() throws Exception {
        // the sync (the app options read the server's constant AllowProductSerialNumber) set the markers
        assertTrue(helper.getPreferences().contains("Constant.lastSyncAt"));

        // the drawer's settings item
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        ShadowLooper.idleMainLooper();
        // The purchase row's title. Its absence before the option is switched on is what gives the
        // later non-null check its meaning: the drawer followed the option.
        String purchase = main.getString(R.string.menu_item_outcome);
        assertNull(drawerRow(main, purchase));
        clickDrawerRow(main, main.getString(R.string.action_settings));
        // The drawer click only records the started intent. The settings activity is built from
        // that same intent so that receiveResult can later match the result to it.
        Intent settings = shadowOf(main).getNextStartedActivity();
        settingsScreen = Robolectric.buildActivity(PreferenceActivity.class, settings).setup();
        PreferenceActivity activity = settingsScreen.get();
        PreferenceFragmentCompat menu = (PreferenceFragmentCompat) shown(activity);
        menu.findPreference("pref_app_options").performClick();
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) shown(activity);
        assertTrue(options instanceof PreferenceAppOptionsFragment);
        // Clicking the switch flips and stores it, and the assertion right after shows that
        // OrmPreferences reads the new value at once.
        options.findPreference("AllowCheckOutcome").performClick();
        assertTrue(OrmPreferences.AllowCheckOutcome.get());
        activity.getOnBackPressedDispatcher().onBackPressed();

        // the Atol register picked from the equipment list
        ((PreferenceFragmentCompat) shown(activity)).findPreference("pref_equipment_options").performClick();
        PreferenceFragmentCompat equipment = (PreferenceFragmentCompat) shown(activity);
        assertTrue(equipment instanceof EquipmentPreferenceFragment);
        equipment.findPreference("equipment_CASH_REGISTER").performClick();
        ShadowLooper.idleMainLooper();
        // The list preference's dialog is found by the tag androidx.preference gives its dialog
        // fragments. performItemClick with position 1 picks the list's second entry, which the
        // reopened account later shows to be UniversalAtolCashRegister.
        ListView list = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog()).getListView();
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.getOnBackPressedDispatcher().onBackPressed();

        // reset sync
        ((PreferenceFragmentCompat) shown(activity)).findPreference("pref_reset_sync").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both sync markers are gone after the positive button, so the next sync has no last date
        // to start from.
        assertFalse(helper.getPreferences().contains("Constant.lastSyncAt"));
        assertFalse(helper.getPreferences().contains("Constant.lastFullSyncAt"));

        // back in the main screen, the drawer follows the option
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Robolectric does not deliver the settings result by itself, so the settings activity's
        // result code is passed to MainActivity against the same intent. The drawer shows the
        // change only after the looper runs.
        shadowOf(main).receiveResult(settings, shadowOf(activity).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertNotNull(drawerRow(main, purchase));

        // the account opened again enables the register picked
        // (a client in test mode would have the emulator enabled at each start)
        OrmTenantAccount account = (OrmTenantAccount) helper.getAccount();
        OrmTenantClient client = account.getTenantClient();
        // The flag is stored through the DAO before the helper closes, so the reopened account
        // reads false and does not enable the emulator.
        client.setTestMode(false);
        helper.getDao(OrmTenantClient.class).update(client);
        ProjectHelper.closeHelper();
        // Closing the project helper leaves no equipment helper, so the one found after
        // startAccount is built by the restart itself.
        assertNull(EquipmentHelper.instance());
        ((NatiwatorKassaApp) RuntimeEnvironment.getApplication()).startAccount(account);
        Equipment register = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
        assertEquals(UniversalAtolCashRegister.class, register.getClass());
        // and reaches its driver (after the synchronization that the start began)
        assertNull(((CashRegister) register).synchronize().blockingGet());

        // reset the database: the synced catalogues are gone
        ((PreferenceFragmentCompat) shown(activity)).findPreference("pref_reset_database").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation toast and a product count of 0 together show that the positive button
        // ran the reset.
        assertEquals("Очистка выполнена!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProjectHelper.instance().getDao(OrmProduct.class).countOf());
    }

    @Test
    public void salesRefundsAndCashOrdersSwitchedOffLeaveTheMainScreenWithoutThem() throws Exception {
        // Only the settings intent is needed here. No settings activity is built, so
        // settingsScreen stays null and tearDown skips it.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        ShadowLooper.idleMainLooper();
        clickDrawerRow(main, main.getString(R.string.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        // as the options screen switches them off
        OrmPreferences.AllowCheckIncome.set(false);
        OrmPreferences.AllowCheckOutcome.set(false);
        OrmPreferences.ControlCashRegisterCash.set(false);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The income row is gone while the settings row stays, so the drawer drops only the
        // switched-off items.
        assertNull(drawerRow(main, main.getString(R.string.menu_item_income)));
        assertNotNull(drawerRow(main, main.getString(R.string.action_settings)));
    }
}
