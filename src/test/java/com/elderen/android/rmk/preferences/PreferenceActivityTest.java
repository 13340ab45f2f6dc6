/*
 * Drives the settings activity under Robolectric with a freshly opened account that holds one
 * boolean server constant, which the app options screen reads. setUp opens and starts the account
 * and stores the constant. The test builds the activity and walks from the main screen to the app
 * options, back to the main screen, and then to finish, using one click and two back presses.
 * tearDown closes the project and platform helpers, so the next test starts without an account.
 */
package com.elderen.android.rmk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/**
 * The settings: the main screen, its click that opens the app's options, back to the main screen,
 * and the result that tells the caller to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class PreferenceActivityTest {

    @Before
    public void setUp() throws Exception {
        // A random id gives each run an account id of its own, so no two runs share one.
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        // openAccount's result goes straight into startAccount, and the returned helper gives the
        // DAOs used below. The constant is stored before any activity is built, so the options
        // screen finds it when it opens.
        ProjectHelper helper = app.startAccount(app.openAccount(account));
        // a constant that the server sends and the app options read
        ModelDao<OrmConstant> dao = helper.getDao(OrmConstant.class);
        OrmConstant constant = dao.newElement();
        constant.setName("AllowProductSerialNumber");
        constant.setValueType(OrmConstant.TYPE_BOOLEAN);
        constant.setValue("true");
        dao.create(constant);
    }

    @After
    public void tearDown() throws Exception {
        // The project helper is closed first, then the platform's account is cleared and its
        // helper closed, so a later test opens both anew.
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
    }

    /**
     * Returns the fragment now in the activity's content container, or null when none is attached.
     * Where a transaction is still pending, the callers idle the main looper first.
     */
    private static Fragment shown(PreferenceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    @Test
    public void theMainScreenOpensTheAppOptionsAndGoesBack() {
        // setup() runs create, start, resume and the first layout, so the main fragment is already
        // attached when the assertion runs.
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity activity = controller.get();
        assertTrue(shown(activity) instanceof PreferenceMainFragment);

        PreferenceFragmentCompat main = (PreferenceFragmentCompat) shown(activity);
        main.findPreference("pref_app_options").performClick();
        // The click replaces the fragment through a posted transaction, so the looper must run
        // before the container holds the options fragment.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof PreferenceAppOptionsFragment);

        // The first back press pops the options screen off the back stack. The second, with the
        // stack empty, finishes the activity, and RESULT_OK is the result code the caller reads to
        // refresh.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof PreferenceMainFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
