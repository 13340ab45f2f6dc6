/*
 * Passes the mask ##.##.#### to MaskTextWatcher: eight digits fill it, and further digits are
 * dropped.
 */
package com.elderen.android.sdk.shared.views.watchers;

/**
 * Lays the digits of a date into dd.mm.yyyy as the user types them (01012000 gives 01.01.2000).
 */
public class DateTextWatcher extends MaskTextWatcher {

    public DateTextWatcher() {
        super("##.##.####");
    }
}
