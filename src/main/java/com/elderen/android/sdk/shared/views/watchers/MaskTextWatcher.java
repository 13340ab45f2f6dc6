/*
 * Rewrites an edited text each time it changes. It keeps only the digits, lays them into the mask,
 * and replaces the whole text when the result differs. Only afterTextChanged does work, and a flag
 * stops the watcher from reacting to its own replacement.
 */
package com.elderen.android.sdk.shared.views.watchers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Lays the digits that the user types into a mask: each # of the mask takes a digit, every other
 * character of the mask is put in by itself ("+# ### ### ## ##" makes "+7 912 345 67 89" of
 * 79123456789). Digits beyond the mask are dropped.
 */
public class MaskTextWatcher implements TextWatcher {
    private final String mask;
    private boolean editing;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace below calls this watcher again; the flag makes that nested call return at
        // once.
        if (editing)
            return;
        String masked = apply(s.toString());
        // Replacing only when the text differs leaves already-masked text untouched.
        if (!masked.equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), masked);
            editing = false;
        }
    }

    private String apply(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
            if (Character.isDigit(text.charAt(i)))
                digits.append(text.charAt(i));
        StringBuilder result = new StringBuilder();
        int next = 0;
        // The loop stops when the digits run out, so a literal after the last digit waits for the
        // next digit. For example, 7912 gives +7 912, and text with no digits becomes empty.
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char ch = mask.charAt(i);
            result.append(ch == '#' ? digits.charAt(next++) : ch);
        }
        return result.toString();
    }
}
