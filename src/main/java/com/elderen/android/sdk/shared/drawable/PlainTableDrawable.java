package com.elderen.android.sdk.shared.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The background of a table row: the row's colour with a thin grey rule along its bottom.
 */
public final class PlainTableDrawable {
    private static final int RULE_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

    private PlainTableDrawable() {
    }

    /** A new background of the given colour (an ARGB int, not a resource id). */
    public static Drawable get(Context context, int color) {
        int rule = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{new ColorDrawable(RULE_COLOR), new ColorDrawable(color)});
        drawable.setLayerInset(1, 0, 0, 0, rule);
        return drawable;
    }
}
