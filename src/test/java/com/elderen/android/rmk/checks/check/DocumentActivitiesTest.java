/*
 * Opens a tenant account with a random id before each test, then opens a check screen and a
 * customer order screen with the document put in the intent extras under "object". Each test
 * checks the tab count and the fragment in the first tab, presses exit, and reads the document
 * back from the result intent under the same key. setUp must run before any DAO is taken from
 * helper. tearDown closes the project helper, clears the platform's account and then closes the
 * platform helper, so the next test's setUp starts with no account left over.
 */
package com.elderen.android.rmk.checks.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderDetailFragment;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/**
 * A check and a customer order opened from their lists: their tabs, and the document handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class DocumentActivitiesTest {
    /**
     * The helper that startAccount returns; both tests take their DAOs from it, so it is usable
     * only between setUp and tearDown.
     */
    private ProjectHelper helper;

    @Before
    public void setUp() throws Exception {
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        // The account is opened and then started in one expression, and the started account's
        // helper is the one the tests query.
        helper = app.startAccount(app.openAccount(account));
    }

    @After
    public void tearDown() throws Exception {
        ProjectHelper.closeHelper();
        // The account is cleared before the platform helper is closed, so it is not left set on
        // the platform for the next test.
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
    }

    /**
     * Builds the activity with setup(), which takes it through create, start and resume, with the
     * document stored under "object". That is the key the result intent is read by later. Idling
     * the main looper lets posted work, such as building tabs and fragments, finish before the
     * caller asserts.
     */
    private static <A extends Activity> A open(Class<A> activityClass, Object document) {
        Bundle extras = new Bundle();
        // The first argument is null; the extras bundle is filled in place and then put on the
        // intent.
        BundleHelper.put(null, extras, "object", document);
        A activity = Robolectric.buildActivity(activityClass,
                new Intent(RuntimeEnvironment.getApplication(), activityClass).putExtras(extras)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aCheckShowsItsListsAndReportsAndIsHandedBack() throws Exception {
        ModelDao<OrmCheck> dao = helper.getDao(OrmCheck.class);
        OrmCheck check = dao.newElement();
        // The check is stored before its screen opens; the order in the second test is only built
        // with newElement and never created.
        dao.create(check);

        CheckActivity activity = open(CheckActivity.class, check);
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        // "f0" is the tag the tab pager gives its first page, so this is the fragment of the first
        // tab.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0") instanceof CheckDetailFragment);
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The extras class loader is set so the parcelable model class can be found when the extra
        // is read.
        result.setExtrasClassLoader(getClass().getClassLoader());
        // Exit both sets RESULT_OK and returns the opened check under "object".
        assertEquals(check, result.getParcelableExtra("object"));
    }

    @Test
    public void aCustomerOrderOpensFromTheOrderItself() throws Exception {
        ModelDao<OrmCustomerOrder> dao = helper.getDao(OrmCustomerOrder.class);
        OrmCustomerOrder order = dao.newElement();

        CreateReceiptCustomerOrderActivity activity = open(CreateReceiptCustomerOrderActivity.class, order);
        // Two tabs for the order, against six for the check.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0") instanceof CreateReceiptCustomerOrderDetailFragment);
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Only the returned order is checked here; the result code is not asserted, unlike in the
        // check test.
        Intent result = shadowOf(activity).getResultIntent();
        result.setExtrasClassLoader(getClass().getClassLoader());
        assertEquals(order, result.getParcelableExtra("object"));
    }
}
