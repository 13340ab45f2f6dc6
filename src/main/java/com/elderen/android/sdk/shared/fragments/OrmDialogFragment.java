/*
 * A DialogFragment with the same per-instance value map, parent-value lookups, single child-dialog
 * slot, main-thread posting and result routing as OrmFragment. Arguments are merged into the map
 * in onCreate. Observers registered through registerObserver are unregistered at every onPause.
 * Activity results arrive as an Intent and reach the overridable onFragmentResult(OrmMap) as a map
 * of their extras.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Base dialog of the platform's screens, with the value store, parent values, dialogs and
 * activity results of OrmFragment.
 */
public class OrmDialogFragment extends DialogFragment {

    /**
     * A single tag for the child dialog, so showDialog, dismissDialog and getDialogFragment all
     * find the same one dialog.
     */
    private static final String DIALOG_TAG = "OrmDialogFragment:dialog";

    /**
     * Bound to the main looper, so post runs its action on the UI thread whichever thread calls
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final OrmMap<String, Object> dataHolder = new OrmMap<>();

    /**
     * Undo actions added by registerObserver. onPause runs them and empties the list, so each
     * pause leaves none of these observers registered.
     */
    private final List<Runnable> unregistrations = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so getArguments already holds the arguments passed to the
        // dialog.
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
        return getActivity() instanceof OrmActivity ? (OrmActivity) getActivity() : null;
    }

    public OrmMap<String, Object> getDataHolder() {
        return dataHolder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) dataHolder.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {
        // A stored null and a missing key both give the default.
        return dataHolder.get(key) != null ? (T) dataHolder.get(key) : defaultValue;
    }

    public void setValue(String key, Object value) {
        dataHolder.put(key, value);
    }

    public <T> T getParentValue(String key) {
        return FragmentValues.getParentValue(this, key);
    }

    public <T> T getParentValue(String key, T defaultValue) {
        // The default also replaces a stored null, not only a missing key.
        T value = getParentValue(key);
        return value != null ? value : defaultValue;
    }

    public void setParentValue(String key, Object value) {
        FragmentValues.setParentValue(this, key, value);
    }

    public <O> void registerObserver(final Observable<O> observable, final O observer) {
        observable.registerObserver(observer);
        // The lambda captures this exact observable and observer pair, so onPause unregisters the
        // same pair.
        unregistrations.add(() -> observable.unregisterObserver(observer));
    }

    public <O> void unregisterObserver(Observable<O> observable, O observer) {
        observable.unregisterObserver(observer);
    }

    public void showDialog(DialogFragment dialog) {
        // Any dialog already under the tag is dismissed first, so at most one is shown through
        // this method.
        dismissDialog();
        dialog.show(getChildFragmentManager(), DIALOG_TAG);
    }

    public void dismissDialog() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    public void post(Runnable action) {
        handler.post(action);
    }

    public View getCoordinatorLayout() {
        OrmActivity activity = getOrmActivity();
        // Without an OrmActivity this falls back to the dialog's own view, which is null before
        // onCreateView and after onDestroyView.
        return activity != null ? activity.getCoordinatorLayout() : getView();
    }

    public void clearFocus() {
        View focus = getView() != null ? getView().findFocus() : null;
        if (focus != null)
            focus.clearFocus();
    }

    /**
     * The dialog that showDialog shows, null when none is.
     */
    public OrmDialogFragment getDialogFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG);
        // A plain DialogFragment shown through showDialog gives null here.
        return fragment instanceof OrmDialogFragment ? (OrmDialogFragment) fragment : null;
    }

    /**
     * A back press goes here first; true when the dialog used it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public OrmValueValidator.ValidationResult validate() {
        // By default the dialog is always valid, with no message; subclasses override this to
        // check their input.
        return OrmValueValidator.ValidationResult.newInstance(true, (String) null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the framework callback into the Intent overload, which converts it for the OrmMap
        // overload.
        onFragmentResult(requestCode, resultCode, data);
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // A null Intent reaches the map overload as an empty map.
        onFragmentResult(requestCode, resultCode, FragmentValues.toMap(data));
    }

    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> fields) {
    }

    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
    }
}
