/*
 * Runs the app's launch as a program inside a Robolectric test method, printing what it reaches
 * instead of asserting. It resolves the launcher activity from the manifest and starts the stub
 * server. For at most ten steps it then builds whichever activity was started last, filling the
 * sign-in form when a screen has one and nothing else was started. On the final screen it opens
 * the drawer, presses Sync and runs SyncServiceExecutor by hand until a final result arrives. It
 * then prints the visible view tree and, in native graphics mode, draws the window to a PNG.
 */
package com.elderen.android.rmk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubData;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host (not a test: surefire's default includes don't
 * match the name). It starts the application from the manifest, launches the launcher activity,
 * follows the activities that the app itself starts, prints the screen it reaches and saves it as
 * target/start.png. The server stand-in (stubs.server.StubServer, seed data) answers on this
 * machine; on the account screen it signs in as the seed's user (demo / demo).
 * Run: mvn -q test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // setPackage limits the query to this app, and the first match is taken; with no match
        // name stays null.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.isEmpty() ? null : found.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            // Class.forName(null) throws NullPointerException, so both a missing launcher entry
            // and a missing class end the run with a message instead of an error.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("== the launcher activity " + name + " is missing from the build");
            return;
        }
        // The server starts only once a launcher activity is known, so the early return leaves
        // nothing running.
        StubServer server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        // setClassName makes the launch intent explicit, so the built activity receives exactly
        // the intent Android would deliver.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent.setClassName(context, name)).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // follow the activities that the app starts, as Android would
        for (int i = 0; i < 10; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            // The form is filled only when nothing was started, because a pending start means the
            // screen is moving on by itself. The wait polls up to 100 times at 50 ms (about 5 s).
            if (next == null && activity.findViewById(R.id.bn_sign_in) != null) {
                System.out.println("== " + activity.getClass().getName() + ": signing in as demo");
                ((TextView) activity.findViewById(R.id.et_login)).setText("demo");
                ((TextView) activity.findViewById(R.id.et_password)).setText("demo");
                activity.findViewById(R.id.bn_sign_in).performClick();
                for (int wait = 0; wait < 100 && next == null; wait++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
            // An intent without a component cannot be built, so it ends the walk just as no intent
            // does.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // the activity left goes to the background, or away with its task when the next clears it
            controller.pause().stop();
            // Only the controller of the screen being left is destroyed; screens stopped in
            // earlier steps stay stopped.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                controller.destroy();
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(cls, next).setup();
            activity = controller.get();
            ShadowLooper.idleMainLooper();
        }
        // a drawer is shown open, so that its items print
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof DrawerLayout) {
            ((DrawerLayout) content).openDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper();
        }
        // a user's first step on a new account: Sync, in the drawer; the host runs the service it starts
        View sync = findText(activity.getWindow().getDecorView(), activity.getString(R.string.action_sync));
        // Climbs from the matched label to the nearest ancestor with a click listener; sync
        // becomes null if none exists.
        while (sync != null && !sync.hasOnClickListeners()) {
            sync = sync.getParent() instanceof View ? (View) sync.getParent() : null;
        }
        if (sync != null) {
            // A one-element array lets the listener write the flag. The |= keeps it true once any
            // result other than progress has arrived.
            boolean[] done = new boolean[1];
            SyncService.instance().addListener((requestId, request, resultCode, data) -> done[0] |= resultCode != SyncService.RESULT_PROGRESS);
            sync.performClick();
            ShadowLooper.idleMainLooper();
            // Robolectric records a started service without running it, so the runner builds
            // SyncServiceExecutor itself and passes start id 1.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && SyncServiceExecutor.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(SyncServiceExecutor.class, service).create().startCommand(0, 1);
                // Waits up to 1000 rounds of 20 ms, about 20 s, for the listener to see a final
                // result, idling the looper so the results can be delivered.
                for (int wait = 0; wait < 1000 && !done[0]; wait++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
                ShadowLooper.idleMainLooper();
                System.out.println("== synced: " + ProjectHelper.instance().getDao(OrmProduct.class).countOf() + " products, "
                        + ProjectHelper.instance().getDao(OrmPartner.class).countOf() + " partners in the app's database");
            }
        }
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // A window of zero size cannot back a bitmap, so the image is drawn only when the root has
        // been laid out.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target folder must already exist; try-with-resources closes the file even when
            // compress throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/start.png");
        }
        server.stop();
    }

    /**
     * Depth-first and returns the first TextView with exactly that text. Unlike print, it also
     * looks inside hidden views.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints one line per visible view, indented two spaces per tree level, and skips hidden
     * subtrees entirely.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id without a resource entry makes getResourceEntryName throw a RuntimeException,
            // and the id is then printed in hex: an id of 255 prints as id=0xff.
            try {
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=0x").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
