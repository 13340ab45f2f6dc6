package com.elderen.android.rmk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.equipment.AtolNonFiscalCashRegister;
import com.elderen.android.rmk.equipment.AtolNonFiscalCashRegisterService;
import com.elderen.android.rmk.equipment.KitchenPrinter;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegister;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegisterService;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.EquipmentPreferenceFragment;
import com.elderen.android.sdk.equipment.impl.COMScanner;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.equipment.impl.Epson2x20CustomerDisplay;
import com.elderen.android.sdk.equipment.impl.MassaKScales;
import com.elderen.android.sdk.equipment.impl.UsbAtolMartaScales;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * The settings job: an app option switched on the options screen is what OrmPreferences reads,
 * the cash register picked on the equipment screen is the one enabled when the account opens
 * again, and the reset of the sync removes the sync markers, so the next sync fetches everything.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class SettingsJobTest {
    private StubServer server;
    private OrmTenantAccount account;

    /** The account opened with its equipment, as NatiwatorKassaApp's onDatabaseOpen does. */
    private ProjectHelper open() throws Exception {
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        ProjectHelper helper = app.startAccount(app.openAccount(account));
        OrmPreferences.init(helper);
        EquipmentHelper.openHelper(helper, Arrays.asList(new UniversalAtolCashRegister(helper),
                new UniversalAtolCashRegisterService(helper), new AtolNonFiscalCashRegister(helper),
                new AtolNonFiscalCashRegisterService(helper), new Epson2x20CustomerDisplay(helper),
                new KitchenPrinter(helper), new UsbAtolMartaScales(helper), new MassaKScales(helper),
                new COMScanner(helper), new EmulatorCashRegister(helper)));
        return helper;
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
    }

    @After
    public void tearDown() throws Exception {
        EquipmentHelper.closeHelper();
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    private static Fragment shown(PreferenceActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    @Test
    public void optionsEquipmentAndSyncReset() throws Exception {
        ProjectHelper helper = open();
        // the server's constants (the app options read AllowProductSerialNumber) set the markers
        helper.getController(OrmConstant.class).getRepository().synchronize(DateTime.now());
        assertTrue(helper.getPreferences().contains("Constant.lastSyncAt"));

        // the drawer's settings item
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) shown(activity);
        main.findPreference("pref_app_options").performClick();
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) shown(activity);
        assertTrue(options instanceof PreferenceAppOptionsFragment);
        assertFalse(OrmPreferences.AllowProductItemManualDiscount.get());
        options.findPreference("AllowProductItemManualDiscount").performClick();
        assertTrue(OrmPreferences.AllowProductItemManualDiscount.get());
        activity.getOnBackPressedDispatcher().onBackPressed();

        // the Atol register picked from the equipment list
        ((PreferenceFragmentCompat) shown(activity)).findPreference("pref_equipment_options").performClick();
        PreferenceFragmentCompat equipment = (PreferenceFragmentCompat) shown(activity);
        assertTrue(equipment instanceof EquipmentPreferenceFragment);
        equipment.findPreference("equipment_CASH_REGISTER").performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog()).getListView();
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.getOnBackPressedDispatcher().onBackPressed();

        // reset sync
        ((PreferenceFragmentCompat) shown(activity)).findPreference("pref_reset_sync").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(helper.getPreferences().contains("Constant.lastSyncAt"));
        assertFalse(helper.getPreferences().contains("Constant.lastFullSyncAt"));

        // the account opened again enables the register picked
        EquipmentHelper.closeHelper();
        ProjectHelper.closeHelper();
        open();
        Equipment register = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
        assertEquals(UniversalAtolCashRegister.class, register.getClass());
        assertTrue(OrmPreferences.AllowProductItemManualDiscount.get());
    }
}
