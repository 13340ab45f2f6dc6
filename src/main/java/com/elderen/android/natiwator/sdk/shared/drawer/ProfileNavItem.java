package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Профиль в заголовке бокового меню: значок, название и тег с объектом профиля.
 */
public class ProfileNavItem extends NavDrawerItem<ProfileNavItem> {
}
