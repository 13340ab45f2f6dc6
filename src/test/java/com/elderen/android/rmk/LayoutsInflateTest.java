/*
 * Lists the layout files in the module's source tree and inflates each one through its generated
 * R.layout id with an AppTheme context, so a layout that cannot be built under the theme makes the
 * test throw.
 */
package com.elderen.android.rmk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, so the test must run from the module
        // root; list() returns null when the folder is absent, which the assert below reports.
        String[] files = new File("src/main/res/layout").list();
        assertTrue(files != null && files.length > 0);
        for (String file : files) {
            // A file name maps to its R.layout field, so main.xml is looked up as R.layout.main. A
            // file without a matching field makes getField throw NoSuchFieldException.
            String name = file.replace(".xml", "");
            // The FrameLayout parent, with attachToRoot false, lets each layout's root read its
            // layout parameters without being attached.
            assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
        }
    }
}
