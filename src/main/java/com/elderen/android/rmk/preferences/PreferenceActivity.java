/*
 * Hosts the settings screens in one container, starting with PreferenceMainFragment on a fresh
 * launch. While the activity is started it is registered on the platform event bus. A
 * PreferenceOnClickEvent with a known key replaces the shown screen and pushes the previous one on
 * the back stack. Back, or the Up arrow, pops one screen at a time and finishes the activity from
 * the first screen.
 */
package com.elderen.android.rmk.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.EquipmentPreferenceFragment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.google.common.eventbus.Subscribe;

/**
 * The settings: the main screen (PreferenceMainFragment) opens the app's options and the
 * equipment's options on its clicks. The caller gets RESULT_OK, as the settings may have changed.
 */
public class PreferenceActivity extends OrmActivity {

    /**
     * A click on a preference that opens another settings screen.
     */
    public static class PreferenceOnClickEvent {
        /**
         * The clicked preference, whose key alone picks the screen to open.
         */
        private final Preference preference;

        public PreferenceOnClickEvent(Preference preference) {
            this.preference = preference;
        }

        public Preference getPreference() {
            return preference;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set before any screen is shown, so the result holds however the activity is left,
        // including by back from the first screen.
        setResult(RESULT_OK);

        // Only on a fresh start: after recreation the fragment manager restores the shown screen
        // and its back stack, and replacing here would throw them away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, new PreferenceMainFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clicks are received only between onStart and onStop, and onStop unregisters before
        // calling super.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        ElderenPlatform.instance().getEventBus().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onPreferenceClick(PreferenceOnClickEvent event) {
        Fragment fragment;
        switch (event.getPreference().getKey()) {
            case "pref_app_options":
                fragment = new PreferenceAppOptionsFragment();
                break;
            case "pref_equipment_options":
                fragment = new EquipmentPreferenceFragment();
                break;
            // Keys other than the two known ones are ignored and the shown screen stays.
            default:
                return;
        }
        // Putting the transaction on the back stack lets handleBackPressed bring back the previous
        // screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the Up arrow like the system back button, so both leave the same way.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // For example, from the app options screen back returns to the main screen, and from the
        // main screen it finishes with the RESULT_OK set in onCreate.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }
}
