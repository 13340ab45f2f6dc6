/*
 * Base fragment: a per-instance value map filled from the arguments in onCreate, lookups in
 * enclosing fragments and the activity through FragmentValues, observer registrations that last
 * until the next onPause, and a single child-dialog slot. The screen hooks either default to a
 * no-op or to valid (onBackPressed, validate), or forward to the OrmActivity (save, exit,
 * process). Activity results flow from onActivityResult to onFragmentResult(Intent) to
 * onFragmentResult(OrmMap), so subclasses override only the last. Service callbacks are passed
 * down to child OrmFragments.
 */
package com.elderen.android.sdk.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment of the platform's screens: a value store that starts with the fragment's
 * arguments, the values of the screen around it (getParentValue), dialogs, and the results of the
 * activities that it starts for a result, handed to onFragmentResult as an OrmMap of the returned
 * extras.
 */
public class OrmFragment extends Fragment {

    /**
     * The tag under which the one child dialog is kept in the child fragment manager.
     */
    private static final String DIALOG_TAG = "OrmFragment:dialog";

    /**
     * Bound to the main looper, so posted actions run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final OrmMap<String, Object> dataHolder = new OrmMap<>();

    /**
     * Undo actions for observers; onPause runs them all and empties the list.
     */
    private final List<Runnable> unregistrations = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Merging after super.onCreate keeps values already stored under the same keys.
        FragmentValues.putArguments(dataHolder, getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Runnable unregistration : unregistrations)
            unregistration.run();
        unregistrations.clear();
    }

    public OrmActivity getOrmActivity() {
        // Null when the host is another activity or the fragment is detached; save, exit, process
        // and setToolbarTitle check for this.
        return getActivity() instanceof OrmActivity ? (OrmActivity) getActivity() : null;
    }

    /**
     * The fragment's title: the one that setToolbarTitle keeps, null when none.
     */
    public String getTitle() {
        // Reads only this fragment's own map, so a title set on an enclosing fragment is not seen
        // here; OrmGridFragment.getToolbarTitle reads upwards instead.
        return getValue("toolbarTitle");
    }

    /**
     * The open account's context.
     */
    public ClientHelper getClientHelper() {
        return ProjectHelper.instance();
    }

    /**
     * Shows the title in the activity's action bar, and keeps it under "toolbarTitle" for the
     * fragments inside this one.
     */
    public void setToolbarTitle(String title) {
        // The title is stored even when there is no action bar, so getTitle and child fragments
        // still see it.
        setValue("toolbarTitle", title);
        OrmActivity activity = getOrmActivity();
        if (activity != null && activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the fragment's data again (after the data changed elsewhere).
     */
    public void invalidate() {
    }

    //<editor-fold desc="Values">

    public OrmMap<String, Object> getDataHolder() {
        return dataHolder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        // The cast is unchecked; a wrong T fails with ClassCastException where the caller assigns
        // the result.
        return (T) dataHolder.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        // Both a stored null and a missing key give the default.
        return dataHolder.get(key) != null ? (T) dataHolder.get(key) : defaultValue;
    }

    public void setValue(String key, Object value) {
        dataHolder.put(key, value);
    }

    /**
     * The value under the key in the nearest fragment around this one that holds it, else in the
     * activity's values.
     */
    public <T> T getParentValue(String key) {
        return FragmentValues.getParentValue(this, key);
    }

    public <T> T getParentValue(String key, T defaultValue) {
        T value = getParentValue(key);
        // The default also replaces a stored null found in the enclosing map.
        return value != null ? value : defaultValue;
    }

    /**
     * Sets the value where getParentValue finds it (the activity's values when no fragment around
     * holds it).
     */
    public void setParentValue(String key, Object value) {
        FragmentValues.setParentValue(this, key, value);
    }

    //</editor-fold>

    /**
     * Registers the observer until the fragment pauses; a null observable registers nothing.
     */
    public <O> void registerObserver(final Observable<O> observable, final O observer) {
        if (observable == null)
            return;
        observable.registerObserver(observer);
        // Each call adds its own undo entry, so registering the same pair twice also unregisters
        // it twice at pause.
        unregistrations.add(() -> observable.unregisterObserver(observer));
    }

    /**
     * Registers the observer on each item of the list (each an Observable model) until the
     * fragment pauses.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerObserver(List list, Object observer) {
        // Items that are not Observable are skipped; a list of three models adds three undo
        // entries. A null list throws NullPointerException.
        for (Object item : list) {
            if (item instanceof Observable)
                registerObserver((Observable) item, observer);
        }
    }

    public <O> void unregisterObserver(Observable<O> observable, O observer) {
        // The pause-time entry for the pair stays in the list, so onPause calls unregisterObserver
        // for it once more.
        observable.unregisterObserver(observer);
    }

    //<editor-fold desc="Dialogs">

    public void showDialog(DialogFragment dialog) {
        // The current dialog is dismissed first, so only one dialog sits under the tag.
        dismissDialog();
        dialog.show(getChildFragmentManager(), DIALOG_TAG);
    }

    public void dismissDialog() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG);
        // dismissAllowingStateLoss avoids an exception when the state is already saved.
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    /**
     * The dialog that showDialog shows, null when none is.
     */
    public OrmDialogFragment getDialogFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG);
        // A plain DialogFragment shown through showDialog gives null here.
        return fragment instanceof OrmDialogFragment ? (OrmDialogFragment) fragment : null;
    }

    //</editor-fold>

    public void post(Runnable action) {
        // The action runs later on the main thread, after the current UI work returns.
        handler.post(action);
    }

    public View getCoordinatorLayout() {
        OrmActivity activity = getOrmActivity();
        // Falls back to this fragment's view, which is null outside the view's lifetime.
        return activity != null ? activity.getCoordinatorLayout() : getView();
    }

    public void clearFocus() {
        // Only focus inside this fragment's view is cleared; nothing happens before the view
        // exists.
        View focus = getView() != null ? getView().findFocus() : null;
        if (focus != null)
            focus.clearFocus();
    }

    //<editor-fold desc="Screen">

    /**
     * A back press goes here first; true when the fragment used it.
     */
    public boolean onBackPressed() {
        // The default uses no back press; subclasses return true to consume it.
        return false;
    }

    /**
     * Checks what the user entered before the screen writes it.
     */
    public OrmValueValidator.ValidationResult validate() {
        // By default the fragment is always valid, with no message.
        return OrmValueValidator.ValidationResult.newInstance(true, (String) null);
    }

    public void save() throws java.sql.SQLException {
        OrmActivity activity = getOrmActivity();
        // Does nothing when the host is not an OrmActivity; the SQLException comes from the
        // activity's save, and the same holds for exit and process below.
        if (activity != null)
            activity.save();
    }

    public void exit() throws java.sql.SQLException {
        OrmActivity activity = getOrmActivity();
        if (activity != null)
            activity.exit();
    }

    public void process() throws java.sql.SQLException {
        OrmActivity activity = getOrmActivity();
        if (activity != null)
            activity.process();
    }

    //</editor-fold>

    //<editor-fold desc="Results">

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the Intent overload, which turns the extras into an OrmMap.
        onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * The result of an activity started for a result; hands its extras on as an OrmMap.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // A null Intent becomes an empty map.
        onFragmentResult(requestCode, resultCode, FragmentValues.toMap(data));
    }

    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> fields) {
    }

    /**
     * A callback of the sync service, from the activity.
     */
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // Only direct children are visited; each child OrmFragment forwards to its own
            // children in turn. Children that implement SyncServiceCallbackListener are skipped.
            // An override that does not call super stops the callback from going further down.
            if (fragment instanceof OrmFragment && !(fragment instanceof com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener))
                ((OrmFragment) fragment).onServiceCallback(requestCode, intent, resultCode, resultData);
        }
    }

    //</editor-fold>
}
