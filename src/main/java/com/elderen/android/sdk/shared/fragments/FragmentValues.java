/*
 * Static helpers shared by OrmFragment and OrmDialogFragment. They copy a fragment's argument
 * Bundle into its value map, turn a result Intent's extras into an OrmMap, and read or write a key
 * in the nearest enclosing fragment map that holds it, falling back to the activity's map.
 * getParentValue and setParentValue both go through findHolder, so a write lands in the same map
 * that a later read searches.
 */
package com.elderen.android.sdk.shared.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

/**
 * The value stores that OrmFragment and OrmDialogFragment share with the screen around them.
 */
final class FragmentValues {

    private FragmentValues() {
    }

    static void putArguments(OrmMap<String, Object> holder, Bundle arguments) {
        if (arguments == null)
            return;
        // The class loader is set before keySet so that BundleHelper can unparcel values whose
        // classes come from this library.
        arguments.setClassLoader(FragmentValues.class.getClassLoader());
        for (String key : arguments.keySet()) {
            // Keys already in the holder win over arguments, so a value stored with setValue
            // before onCreate is not overwritten.
            if (!holder.containsKey(key))
                holder.put(key, BundleHelper.get(arguments, key));
        }
    }

    static OrmMap<String, Object> toMap(Intent data) {
        OrmMap<String, Object> map = new OrmMap<>();
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            // Same class-loader step as in putArguments; a null Intent or one without extras gives
            // an empty map, never null.
            extras.setClassLoader(FragmentValues.class.getClassLoader());
            for (String key : extras.keySet())
                map.put(key, BundleHelper.get(extras, key));
        }
        return map;
    }

    private static OrmMap<String, Object> holderOf(Fragment fragment) {
        if (fragment instanceof OrmFragment)
            return ((OrmFragment) fragment).getDataHolder();
        if (fragment instanceof OrmDialogFragment)
            return ((OrmDialogFragment) fragment).getDataHolder();
        // Other fragment types give null, and findHolder then skips them and keeps climbing.
        return null;
    }

    /**
     * The holder around the fragment that has the key: its parent fragments outwards, then the
     * activity.
     */
    private static OrmMap<String, Object> findHolder(Fragment fragment, String key) {
        // The search starts at the parent, so the fragment's own map is never searched. For
        // example, with C inside B inside A and only A holding "x", B is skipped and A's map is
        // returned.
        for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            OrmMap<String, Object> holder = holderOf(parent);
            if (holder != null && holder.containsKey(key))
                return holder;
        }
        // The activity's map is returned even when it lacks the key, so setParentValue creates the
        // key there. Null comes back only when the activity is not an OrmActivity.
        return fragment.getActivity() instanceof OrmActivity ? ((OrmActivity) fragment.getActivity()).getDataHolder() : null;
    }

    @SuppressWarnings("unchecked")
    static <T> T getParentValue(Fragment fragment, String key) {
        OrmMap<String, Object> holder = findHolder(fragment, key);
        // A missing holder and a missing key both give null; the cast is unchecked, so a wrong T
        // fails at the caller's assignment.
        return holder != null ? (T) holder.get(key) : null;
    }

    static void setParentValue(Fragment fragment, String key, Object value) {
        OrmMap<String, Object> holder = findHolder(fragment, key);
        if (holder != null)
            holder.put(key, value);
    }
}
