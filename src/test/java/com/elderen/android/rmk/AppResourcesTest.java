/*
 * Checks under Robolectric that the package manager reports the build's application id and version
 * name for the running package, and that the app-name string resolves to the expected text.
 * Together these show the test reads the app's own manifest and resources.
 */
package com.elderen.android.rmk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app runs under Robolectric on its own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    @Test
    public void manifestAndResourcesAreTheApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        assertEquals("Касса", app.getString(R.string.app_name));
    }
}
