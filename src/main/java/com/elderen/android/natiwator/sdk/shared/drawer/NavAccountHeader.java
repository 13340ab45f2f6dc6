/*
 * Builds the drawer's profile header in code. The header row shows the active profile's icon and
 * name plus an arrow, with a hidden list below holding one row per profile. The Builder collects
 * options and profiles, and the constructor creates every view once, so profiles added later never
 * appear. Clicking the header toggles the list, and clicking a row makes that profile active,
 * closes the list and calls the listener. NavDrawer sets drawer when it takes the header's view,
 * which lets a false result from the listener close the drawer.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Заголовок бокового меню с активным профилем. A click on the header opens the list of profiles
 * below it; a click on a profile makes it active and tells the listener.
 */
public class NavAccountHeader {

    public interface OnAccountHeaderListener {
        /**
         * @param current whether the profile was already the active one
         * @return false closes the drawer
         */
        boolean onProfileChanged(View view, ProfileNavItem profile, boolean current);
    }

    /**
     * Bundle key for the active profile's identifier. saveInstanceState writes it and the
     * constructor reads it.
     */
    private static final String BUNDLE_ACTIVE_PROFILE = "nav_account_header_active_profile";

    private final Activity activity;
    private final List<ProfileNavItem> profiles;
    private final OnAccountHeaderListener listener;
    private final LinearLayout view;
    /**
     * Holds one row per profile in the same order as profiles, so child i belongs to
     * profiles.get(i). setActiveProfile depends on that order.
     */
    private final LinearLayout profileList;
    private final ImageView activeIcon;
    private final TextView activeName;
    private final ImageView arrow;
    /**
     * Null until a profile is chosen or restored. While null, the header shows no icon and no
     * name.
     */
    private ProfileNavItem activeProfile;
    /** The drawer that shows this header, set when the drawer is built. */
    NavDrawer drawer;

    private NavAccountHeader(Builder builder) {
        activity = builder.activity;
        profiles = builder.profiles;
        listener = builder.listener;

        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        profileList = new LinearLayout(activity);
        profileList.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(builder.compactStyle ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
        // The compact header is 64 dp high and centred. The other style is 148 dp high and keeps
        // its row at the bottom.
        header.setMinimumHeight(dp(builder.compactStyle ? 64 : 148));
        header.setPadding(dp(16), dp(8), dp(16), dp(8));
        // A value of zero means no background resource, so none is set.
        if (builder.headerBackgroundRes != 0) {
            header.setBackgroundResource(builder.headerBackgroundRes);
        }
        activeIcon = new ImageView(activity);
        header.addView(activeIcon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        activeName = new TextView(activity);
        activeName.setTextColor(Color.WHITE);
        activeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        activeName.setPadding(dp(16), 0, dp(8), 0);
        // Width 0 with weight 1 gives the name all the space between the icon and the arrow.
        header.addView(activeName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        arrow = new ImageView(activity);
        header.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(24)));
        // The list's visibility is the state: a visible list is hidden and a gone list is shown.
        header.setOnClickListener(v -> showProfileList(profileList.getVisibility() != View.VISIBLE));
        view.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for (ProfileNavItem profile : profiles) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(profile.icon);
            row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView name = new TextView(activity);
            // A profile without a name leaves the row's text empty.
            name.setText(profile.name != null ? profile.name.getText(activity) : null);
            name.setPadding(dp(32), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(v -> onProfileClick(v, profile));
            profileList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        view.addView(profileList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The list starts hidden, with the arrow pointing down.
        showProfileList(false);

        ProfileNavItem restored = null;
        // containsKey stops a Bundle without the key from restoring identifier 0, which is what
        // getLong returns when the key is missing. If no profile matches, nothing is restored. If
        // several share the identifier, the last match wins.
        if (builder.savedInstance != null && builder.savedInstance.containsKey(BUNDLE_ACTIVE_PROFILE)) {
            long identifier = builder.savedInstance.getLong(BUNDLE_ACTIVE_PROFILE);
            for (ProfileNavItem profile : profiles) {
                if (profile.getIdentifier() == identifier) {
                    restored = profile;
                }
            }
        }
        // This runs even when nothing was restored, so the header and the row shading start in a
        // known state.
        setActiveProfile(restored);
    }

    public void setActiveProfile(ProfileNavItem profile) {
        activeProfile = profile;
        activeIcon.setImageDrawable(profile != null ? profile.icon : null);
        activeName.setText(profile != null && profile.name != null ? profile.name.getText(activity) : null);
        for (int i = 0; i < profiles.size(); i++) {
            // The active profile's row gets a translucent black background and the others are
            // cleared. Profiles are compared by reference.
            profileList.getChildAt(i).setBackgroundColor(profiles.get(i) == profile ? 0x1F000000 : Color.TRANSPARENT);
        }
    }

    public Bundle saveInstanceState(Bundle savedInstanceState) {
        if (activeProfile != null) {
            // With no active profile nothing is written, so a later restore leaves the header
            // empty.
            savedInstanceState.putLong(BUNDLE_ACTIVE_PROFILE, activeProfile.getIdentifier());
        }
        return savedInstanceState;
    }

    View getView() {
        return view;
    }

    /**
     * The arrow is redrawn on every call: it points up while the list is open and down while it is
     * closed.
     */
    private void showProfileList(boolean show) {
        profileList.setVisibility(show ? View.VISIBLE : View.GONE);
        arrow.setImageDrawable(new IconicsDrawable(activity)
                .icon(show ? CommunityMaterial.Icon.cmd_menu_up : CommunityMaterial.Icon.cmd_menu_down)
                .color(Color.WHITE)
                .sizeDp(24));
    }

    private void onProfileClick(View v, ProfileNavItem profile) {
        // This must be read before setActiveProfile, which would otherwise make it always true.
        boolean current = profile == activeProfile;
        setActiveProfile(profile);
        showProfileList(false);
        // The listener decides: false closes the drawer and true keeps it open. Without a
        // listener, or before a drawer has taken this header, the drawer stays open.
        if (listener != null && !listener.onProfileChanged(v, profile, current) && drawer != null) {
            drawer.closeDrawer();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels using the screen density, rounded. At density 2.0, dp(16) is 32
        // px; at 1.5 it is 24 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Activity activity;
        private boolean compactStyle;
        private int headerBackgroundRes;
        private final List<ProfileNavItem> profiles = new ArrayList<>();
        private OnAccountHeaderListener listener;
        private Bundle savedInstance;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * A compact header is one row with the profile's icon and name.
         */
        public Builder withCompactStyle(boolean compactStyle) {
            this.compactStyle = compactStyle;
            return this;
        }

        public Builder withHeaderBackground(int headerBackgroundRes) {
            this.headerBackgroundRes = headerBackgroundRes;
            return this;
        }

        public Builder withProfiles(List<ProfileNavItem> profiles) {
            // Profiles are copied into the builder's own list, so later changes to the caller's
            // list do not reach the header. Repeated calls add to the list.
            this.profiles.addAll(profiles);
            return this;
        }

        public Builder withOnAccountHeaderListener(OnAccountHeaderListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The active profile that {@link NavAccountHeader#saveInstanceState} wrote comes back.
         */
        public Builder withSavedInstance(Bundle savedInstance) {
            this.savedInstance = savedInstance;
            return this;
        }

        public NavAccountHeader build() {
            return new NavAccountHeader(this);
        }
    }
}
