/*
 * Drives the app's first start end to end against a StubServer loaded from the seed file. The test
 * builds MainActivity, follows each activity that gets started, fills and submits the sign-in
 * form, then checks the opened account and the drawer's settings and about items. setUp points
 * RestClient at the server through a system property before any activity exists. tearDown destroys
 * every screen built, closes the project and platform helpers, and clears the account, the
 * property and the app's observers, so later tests in the same process start clean. build and
 * follow share the screens list, whose last entry is always the newest screen.
 */
package com.elderen.android.rmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.rmk.about.AboutAppActivity;
import com.elderen.android.rmk.preferences.PreferenceActivity;
import com.elderen.android.rmk.shared.activities.MainActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * The app's start as a new user meets it: the launcher sends to the account screen, signing in at
 * the server stand-in opens the account, and the main screen comes with its drawer, whose settings
 * and about items open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StubServer server;

    /** The screens built, closed after the test as Android would close them. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        // The URL uses the port that the started server reports, so it can only be set after
        // start() returns.
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Each screen goes through pause, stop and destroy in lifecycle order, oldest first.
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        ProjectHelper.closeHelper();
        // The account is cleared through the platform instance while that instance still exists,
        // before closeHelper.
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
        ServerAccountTest.forgetAppObservers();
    }

    /** The activity that the app (or the activity) started last, built and shown. */
    private Activity build(Class<? extends Activity> activityClass, Intent intent) {
        // setup() brings the activity to resumed and visible; idling the main looper afterwards
        // runs whatever the activity posted, such as starting the next screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Takes the next intent started from the application or, when there is none, from the given
     * activity, and builds its activity. The application's queue is checked first because starts
     * from a non-activity context are recorded there. getNextStartedActivity removes the intent
     * from the queue, so a later call moves on to the following one.
     */
    private Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null)
            next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        // The class is loaded from the intent's component, so only explicit intents can be
        // followed; an implicit one fails on getComponent.
        return build(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    @Test
    public void theLauncherLeadsThroughSignInToTheMainScreenWithItsDrawer() throws Exception {
        // MainActivity, started with no account open, is expected to start the account list as its
        // first step.
        Activity main = build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Activity accounts = follow(main);
        assertTrue(accounts instanceof TenantAccountListActivity);

        ((TextView) accounts.findViewById(R.id.et_login)).setText("demo");
        ((TextView) accounts.findViewById(R.id.et_password)).setText("demo");
        // Sign-in completes off the main thread, so the loop polls up to 100 times at 50 ms (about
        // 5 s), idling the looper each round so the result can post back. peek leaves the intent
        // queued so that follow can take it.
        accounts.findViewById(R.id.bn_sign_in).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(accounts).peekNextStartedActivity();
        }
        assertNotNull(next);
        // the main screen opens the account, which starts the main screen again
        Activity opening = follow(accounts);
        // The opened account's name must match the seed user's account.
        assertEquals("Демо-магазин", ProjectHelper.instance().getAccount().toString());
        Activity started = follow(opening);
        assertTrue(started instanceof MainActivity);
        // its request for permissions answered before the first sync (no employee, so no check yet): it resumes
        Intent asked = shadowOf(started).getNextStartedActivityForResult().intent;
        // The result is delivered while the screen is paused, and the screen is resumed
        // afterwards, matching the order in which Android returns a result.
        screens.get(screens.size() - 1).pause();
        shadowOf(started).receiveResult(asked, Activity.RESULT_CANCELED, null);
        screens.get(screens.size() - 1).resume();
        ShadowLooper.idleMainLooper();

        // Each drawer click is checked by the class of the next activity that the main screen
        // starts.
        ServerAccountTest.clickDrawerRow(started, started.getString(R.string.action_settings));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
        ServerAccountTest.clickDrawerRow(started, started.getString(R.string.action_about_app));
        assertEquals(AboutAppActivity.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
    }
}
