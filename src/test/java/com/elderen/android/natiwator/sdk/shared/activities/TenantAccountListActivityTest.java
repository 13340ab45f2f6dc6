/*
 * Robolectric tests of TenantAccountListActivity signing in to a StubServer whose URL is set in
 * RestClient.SERVER_URL for each test. signIn types the login and password, clicks, and polls
 * until either a new activity is started or an AlertDialog shows. A success must keep the account,
 * make it current, restart MainActivity with a cleared task, and list the account on the next
 * visit. A refusal must leave no account at all. tearDown releases helpers and the account before
 * it clears the URL and stops the server.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * Signing in on the account screen at the server stand-in: the account is kept, made current,
 * the app's main screen is started again, and the account's database gets its tenant client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class TenantAccountListActivityTest {
    /**
     * Started for each test in setUp and stopped in tearDown, after the helpers are closed.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    /** Types the login and password, signs in and waits for the screen that it starts. */
    private static Intent signIn(TenantAccountListActivity activity, String login, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_login)).setText(login);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bn_sign_in).performClick();
        // Sign-in finishes asynchronously, so this polls up to 100 times with 50 ms sleeps, about
        // five seconds in all. Each round runs main-looper tasks, then returns the started intent,
        // or null once an AlertDialog shows; it also returns null when time runs out.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void signingInKeepsTheAccountAndOpensItWithItsClient() throws Exception {
        TenantAccountListActivity activity = Robolectric.buildActivity(TenantAccountListActivity.class).setup().get();
        // The server field starts with RestClient.getServerUrl(), which must reflect the property
        // set in setUp.
        assertEquals(RestClient.getServerUrl(), ((EditText) activity.findViewById(R.id.et_server_url)).getText().toString());

        Intent next = signIn(activity, "demo", "demo");
        assertNotNull(next);
        assertEquals("com.elderen.android.rmk.shared.activities.MainActivity", next.getComponent().getClassName());
        // The clear-task flag makes MainActivity replace the whole back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        OrmTenantAccount account = (OrmTenantAccount) PlatformHelper.instance().getAccount();
        assertEquals("Демо-магазин", account.getName());
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        // MainActivity is never run here, so startAccount is called directly; it gives the account
        // a tenant client that is in test mode.
        app.startAccount(account);
        assertTrue(account.getTenantClient().isTestMode());

        // the account is listed the next time, and a tap opens it again
        ProjectHelper.closeHelper();
        // With the helper closed and no current account, a new list screen must show the account
        // from storage; a tap makes it current and starts another screen.
        PlatformHelper.instance().setAccount(null);
        ActivityController<TenantAccountListActivity> controller = Robolectric.buildActivity(TenantAccountListActivity.class).setup();
        ListView listView = controller.get().findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0);
        assertEquals(account, PlatformHelper.instance().getAccount());
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aRefusedSignInKeepsNoAccount() throws Exception {
        TenantAccountListActivity activity = Robolectric.buildActivity(TenantAccountListActivity.class).setup().get();
        // A refused sign-in shows a dialog instead of starting a screen, so signIn returns null,
        // and no account is current or listed.
        assertNull(signIn(activity, "demo", "wrong"));
        assertNull(PlatformHelper.instance().getAccount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
