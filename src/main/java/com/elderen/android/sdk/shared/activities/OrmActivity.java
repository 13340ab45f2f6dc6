/*
 * Gives the platform's screens a shared base: a per-screen value store that outlives configuration
 * changes, observers and a sync service listener tied to the resumed state, a single tagged dialog
 * slot, and editor hooks. onCreate fills the store before fragments are restored. onResume starts
 * listening to SyncService, and onPause stops it and runs every unregistration collected by
 * registerObserver. Sync callbacks are passed down to the top-level fragments, and layout helpers
 * find the snack bar host and keep a view clear of the system bars.
 */
package com.elderen.android.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the platform's screens.
 * <ul>
 * <li>A value store (getValue/setValue): it starts with the extras of the intent that opened the
 * screen (an editor finds its model under "object") and lives as long as the screen, across
 * configuration changes; its fragments read it with getParentValue.</li>
 * <li>One dialog at a time (showDialog/dismissDialog).</li>
 * <li>Back goes to handleBackPressed; editors put their save/exit/process there.</li>
 * <li>While it is resumed it hears the sync service, and hands the callbacks on to its fragments
 * (those that listen to the service themselves aside).</li>
 * </ul>
 */
public class OrmActivity extends AppCompatActivity implements SyncServiceCallbackListener {

    /**
     * The one fragment tag that all dialogs share, which is what limits the screen to a single
     * dialog.
     */
    private static final String DIALOG_TAG = "OrmActivity:dialog";

    /**
     * Bound to the main looper, so posted actions run on the UI thread whatever thread calls post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OrmMap<String, Object> dataHolder;

    /**
     * True until the first onResume, and true again from each onPause on.
     */
    private boolean paused = true;

    /**
     * Undo actions filled by registerObserver, which onPause runs and then clears.
     */
    private final List<Runnable> unregistrations = new ArrayList<>();

    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After a configuration change the previous instance's store comes back here, keeping
        // values set at runtime; only a fresh start copies the intent extras.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof OrmMap) {
            dataHolder = (OrmMap<String, Object>) retained;
        } else {
            dataHolder = new OrmMap<>();
            Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
            if (extras != null) {
                // The app's class loader lets extras that hold the app's own Parcelable or
                // Serializable classes be unpacked.
                extras.setClassLoader(getClass().getClassLoader());
                for (String key : extras.keySet())
                    dataHolder.put(key, BundleHelper.get(extras, key));
            }
        }
        // The store is filled before super.onCreate because fragments restored there may read it
        // right away.
        super.onCreate(savedInstanceState);

        // With this activity as lifecycle owner, the callback is active only while the activity is
        // at least started, and it sends every back press to handleBackPressed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return dataHolder;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Listening only while resumed keeps sync callbacks from reaching a screen in the
        // background.
        SyncService.instance().addListener(this);
    }

    @Override
    protected void onPause() {
        paused = true;
        SyncService.instance().removeListener(this);
        // Everything registered through registerObserver since the last resume is undone here, so
        // registrations must be made again on each resume.
        for (Runnable unregistration : unregistrations)
            unregistration.run();
        unregistrations.clear();
        super.onPause();
    }

    public boolean isPaused() {
        return paused;
    }

    //<editor-fold desc="Values">

    public OrmMap<String, Object> getDataHolder() {
        return dataHolder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) dataHolder.get(key);
    }

    /**
     * The value under the key, or the default when none is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        // A key stored with null counts as missing: after setValue("x", null), getValue("x", 5)
        // gives 5.
        return dataHolder.containsKey(key) && dataHolder.get(key) != null ? (T) dataHolder.get(key) : defaultValue;
    }

    public void setValue(String key, Object value) {
        dataHolder.put(key, value);
    }

    //</editor-fold>

    //<editor-fold desc="Observers">

    /**
     * Registers the observer until the activity pauses.
     */
    public <O> void registerObserver(final Observable<O> observable, final O observer) {
        observable.registerObserver(observer);
        // The undo keeps the same observable and observer, so the pause removes exactly this
        // pairing.
        unregistrations.add(() -> observable.unregisterObserver(observer));
    }

    /**
     * Registers the observer on each item of the list (each an Observable model) until the
     * activity pauses.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerObserver(List list, Object observer) {
        for (Object item : list) {
            // Items that are not Observable are skipped without error.
            if (item instanceof Observable)
                registerObserver((Observable) item, observer);
        }
    }

    public <O> void unregisterObserver(Observable<O> observable, O observer) {
        observable.unregisterObserver(observer);
    }

    //</editor-fold>

    //<editor-fold desc="Dialogs">

    /**
     * Shows the dialog in place of the one shown before.
     */
    public void showDialog(DialogFragment dialog) {
        // Dismissing first keeps a single fragment under the shared tag.
        dismissDialog();
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    public void dismissDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // dismissAllowingStateLoss also works after the state has been saved, where a plain
        // dismiss would throw.
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    /**
     * The dialog that showDialog shows, null when none is.
     */
    public OrmDialogFragment getDialogFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        return fragment instanceof OrmDialogFragment ? (OrmDialogFragment) fragment : null;
    }

    //</editor-fold>

    /**
     * Runs the action on the main thread after what is queued there.
     */
    public void post(Runnable action) {
        handler.post(action);
    }

    /**
     * The view that snack bars go in: the layout's CoordinatorLayout, else the content view.
     */
    public View getCoordinatorLayout() {
        View content = findViewById(android.R.id.content);
        // The search is depth-first in child order, so the first CoordinatorLayout found wins.
        View coordinator = findCoordinator(content);
        return coordinator != null ? coordinator : content;
    }

    private static View findCoordinator(View view) {
        if (view instanceof CoordinatorLayout)
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCoordinator(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Takes the focus off the field being edited, so that it writes its value to the model.
     */
    public void clearFocus() {
        View focus = getCurrentFocus();
        if (focus != null)
            focus.clearFocus();
    }

    /**
     * Keeps the view clear of the bottom system bar by adding the bar's height to its bottom
     * margin.
     */
    public void applyBottomSystemBarInsetsToMargins(View view) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        // The layout's margin is read once, outside the listener, so repeated inset passes don't
        // add up: a margin of 16 with a 48 bar gives 64 each time, not 112.
        final int bottomMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.bottomMargin = bottomMargin + bars.bottom;
            v.setLayoutParams(params);
            // The insets are returned unconsumed, so the view's children still receive them.
            return insets;
        });
    }

    //<editor-fold desc="Editor">

    /**
     * Back press: closes the screen; editors ask about unsaved changes here.
     */
    public void handleBackPressed() {
        // The default simply finishes; subclasses that override it decide when to finish.
        finish();
    }

    /**
     * Writes the screen's model.
     */
    public void save() throws SQLException {
    }

    /**
     * Closes the screen, handing its model back to the caller.
     */
    public void exit() throws SQLException {
    }

    /**
     * Carries out the screen's operation (posts a document, takes a payment).
     */
    public void process() throws SQLException {
    }

    //</editor-fold>

    /**
     * A callback of the sync service; the screen's fragments get it too.
     */
    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        // getFragments lists only fragments added directly to this activity's manager, so child
        // fragments are not reached here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments that are SyncServiceCallbackListener themselves are skipped, so a fragment
            // that listens on its own does not get the callback twice.
            if (fragment instanceof SyncServiceCallbackListener)
                continue;
            if (fragment instanceof OrmFragment)
                ((OrmFragment) fragment).onServiceCallback(requestCode, intent, resultCode, resultData);
            else if (fragment instanceof OrmDialogFragment)
                ((OrmDialogFragment) fragment).onServiceCallback(requestCode, intent, resultCode, resultData);
        }
    }
}
