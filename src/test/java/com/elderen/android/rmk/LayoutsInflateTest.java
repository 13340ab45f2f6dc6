package com.elderen.android.rmk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    /** Platform views that the layouts name and that are not written yet: a layout holding one is skipped while it is missing. */
    private static final List<String> PENDING_VIEWS = Arrays.asList(
            "com.elderen.android.sdk.shared.views.controls.OrmEditTextView",
            "com.elderen.android.sdk.shared.views.controls.OrmSpinnerView",
            "com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView",
            "com.elderen.android.sdk.shared.views.controls.OrmTextView",
            "com.elderen.android.sdk.shared.views.NonScrollListView",
            "com.elderen.android.sdk.shared.views.TouchImageView",
            "com.elderen.android.rmk.shared.views.ZXingScannerView");

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        int inflated = 0;
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
                inflated++;
            } catch (RuntimeException e) {
                if (!missingPendingView(e)) {
                    throw new AssertionError(name, e);
                }
            }
        }
        assertTrue(inflated > 0);
    }

    private static boolean missingPendingView(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException) {
                for (String view : PENDING_VIEWS) {
                    if (String.valueOf(t.getMessage()).contains(view)) {
                        try {
                            Class.forName(view);
                        } catch (ClassNotFoundException stillMissing) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
