/*
 * Base class for tests that need a signed-in and synchronized account. Before each test, signIn
 * starts the stub server from the seed file, points RestClient at it, signs in as demo and
 * synchronizes every catalogue. After each test, signOut destroys the main screen if one was
 * built, closes the helpers, clears the URL, stops the server and removes the app's observers.
 * Subclasses then use startMainScreen or open to show screens, and shown, find and clickDrawerRow
 * to read and press views. settle is the shared wait that lets background loads post their results
 * back to the main thread.
 */
package com.elderen.android.rmk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * The account of the seed's user (demo / demo) signed in at the server stand-in and synchronized, as the
 * app's start leaves it; screens are opened in ContainerActivity as the app opens them.
 * Subclasses run with {@code @Config(application = NatiwatorApp.class)}.
 */
public abstract class ServerAccountTest {
    protected StubServer server;
    protected ProjectHelper helper;
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void signIn() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        // synchronize needs the helper returned here, so the sign-in has to finish first.
        helper = startDemoAccount();
        synchronize();
    }

    /** Signs in as demo at the server stand-in, as the account screen does, and opens and starts the account. */
    public static ProjectHelper startDemoAccount() throws Exception {
        JsonObject credentials = new JsonObject();
        credentials.addProperty("login", "demo");
        credentials.addProperty("password", "demo");
        JsonObject answer = RestClient.post("/api/TenantAccount/login", credentials).getAsJsonObject();
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        return app.startAccount(app.openAccount(ModelJson.fromJson(OrmTenantAccount.class, answer.getAsJsonObject("account"))));
    }

    @After
    public void signOut() throws Exception {
        // mainScreen is set only by startMainScreen, so it stays null in tests that never call it.
        if (mainScreen != null)
            mainScreen.pause().stop().destroy();
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
        forgetAppObservers();
    }

    /**
     * Takes NatiwatorKassaApp's database observers off: they stay registered in the process, and
     * the tests after one run with other applications.
     */
    public static void forgetAppObservers() throws ReflectiveOperationException {
        Field observers = ProjectHelper.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).removeIf(o -> o.getClass().getName().startsWith(NatiwatorKassaApp.class.getName()));
    }

    /**
     * The synced account started again, as the app's next start does it (a client in test mode
     * gets the register's emulator and the options switched on), and the main screen that it opens.
     */
    protected MainActivity startMainScreen() throws Exception {
        OrmTenantAccount account = (OrmTenantAccount) helper.getAccount();
        ProjectHelper.closeHelper();
        helper = ((NatiwatorApp) RuntimeEnvironment.getApplication()).startAccount(account);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return mainScreen.get();
    }

    /** Fetches every synchronized catalogue and register from the stand-in. */
    protected void synchronize() throws Exception {
        // Every controller is given the same timestamp.
        DateTime now = DateTime.now();
        // Only controllers with a repository are synchronized, and checks are skipped.
        for (ModelController<?> controller : helper.getControllerList())
            if (controller.getRepository() != null && !controller.getModelClass().equals(OrmCheck.class))
                controller.synchronize(now);
    }

    /** The first page of the ContainerActivity that the intent starts. */
    protected static <T extends Fragment> T open(Intent intent, Class<T> fragmentClass) {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return fragmentClass.cast(activity.getSupportFragmentManager().findFragmentByTag("f0"));
    }

    /**
     * Builds the intent with one fragment class name and no arguments, then shows it through
     * open(Intent, Class).
     */
    protected static <T extends Fragment> T open(Class<T> fragmentClass) {
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", fragmentClass.getName());
        return open(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras), fragmentClass);
    }

    /** Lets the loads that run off the main thread come back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The texts that the view shows, in order, once the loads have come back. */
    protected static List<String> shown(View view) throws InterruptedException {
        settle();
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /**
     * Pre-order walk that skips empty texts and prunes every subtree whose root is not VISIBLE, so
     * out lists texts in on-screen tree order.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The main screen drawer's row with the text, laid out, or null. */
    public static View drawerRow(Activity main, String text) {
        ViewGroup drawer = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return findLaidOut(find(drawer.getChildAt(1), RecyclerView.class, null), text);
    }

    /** The text view with the text under the view (a list), once the view is laid out; or null. */
    public static TextView findLaidOut(View view, String text) {
        // A RecyclerView creates its rows only during layout, so the list is measured and laid out
        // at exactly 800 by 4000 px, enough height for the rows to exist before they are searched.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 4000);
        return find(view, TextView.class, text);
    }

    /**
     * Depth-first and returns the first match. A null text matches any view of the type. When text
     * is given, the matching view must be a TextView or the cast inside the check throws.
     */
    public static <V extends View> V find(View view, Class<V> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText())))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks the drawer's row with the text. */
    public static void clickDrawerRow(Activity main, String text) throws InterruptedException {
        View row = drawerRow(main, text);
        assertNotNull(text, row);
        // The label itself may not take clicks, so the walk climbs to the nearest clickable
        // ancestor, which is the row.
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        settle();
    }
}
