/*
 * Robolectric tests that open a fresh local account for each test through NatiwatorApp.openAccount
 * and startAccount, with no server involved. They then drive ContainerActivity and the catalogue
 * group picker and editor. Arguments go in as Bundle extras written by BundleHelper.put under the
 * key names the activities read: "fragmentClasses", "object", "title" and "modelClass". tearDown
 * closes the project helper, clears the platform account and closes the platform helper.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.shared.fragments.ProductInReserveReportFragment;
import com.elderen.android.rmk.products.shared.fragments.ProductInStockReportFragment;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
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
 * The container that hosts the fragments the callers name, and the catalogue group screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ShellActivitiesTest {
    private ProjectHelper helper;

    @Before
    public void setUp() throws Exception {
        // A random id each time, so no account is shared between tests.
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        // The account opened is at once started, and the returned helper is the one whose DAOs the
        // tests write to.
        helper = app.startAccount(app.openAccount(account));
    }

    @After
    public void tearDown() throws Exception {
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
    }

    @Test
    public void theContainerHostsTheNamedFragmentsInTabsWithTheCallersValues() throws Exception {
        // The product is stored before the activity starts, so it can be passed as the "object"
        // extra and compared with what a fragment reads back.
        ModelDao<OrmProduct> productDao = helper.getDao(OrmProduct.class);
        OrmProduct product = productDao.newElement();
        product.setName("Чай");
        productDao.create(product);

        Bundle extras = new Bundle();
        // Fragment class names are given as strings, one tab per name in this order, so tab 0 is
        // the in-stock report.
        BundleHelper.put(null, extras, "fragmentClasses", new String[]{
                ProductInStockReportFragment.class.getName(), ProductInReserveReportFragment.class.getName()});
        BundleHelper.put(null, extras, "object", product);
        BundleHelper.put(null, extras, "title", "Чай");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        // setup() runs the activity up to resumed, and idling the main looper lets posted fragment
        // work finish before the tabs are counted.
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Чай", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.view_pager)).getAdapter().getItemCount());
        // ViewPager2's fragment adapter tags its pages "f" plus the item id, so "f0" is the first
        // page.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0") instanceof ProductInStockReportFragment);
        // The fragment reads the caller's "object" extra through getParentValue and gets back the
        // same product.
        assertEquals(product, ((ProductInStockReportFragment) activity.getSupportFragmentManager().findFragmentByTag("f0")).getParentValue("object"));
    }

    @Test
    public void aGroupIsPickedFromItsCatalogueAndWritten() throws Exception {
        // The cast reaches setCanCreate, which PartnerDao has and ModelDao does not.
        PartnerDao dao = (PartnerDao) helper.getDao(OrmPartner.class);
        // as the app allows partners to be made here
        dao.setCanCreate(true);
        // One group and one element; the picker lists groups only, which gives the count of 1
        // below.
        OrmPartner wholesale = dao.newGroup();
        wholesale.setName("Оптовики");
        dao.create(wholesale);
        OrmPartner element = dao.newElement();
        element.setName("Иванов");
        dao.create(element);

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "modelClass", OrmPartner.class.getName());
        CatalogGroupSelectionListActivity picker = Robolectric.buildActivity(CatalogGroupSelectionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CatalogGroupSelectionListActivity.class).putExtras(extras)).setup().get();
        ListView listView = picker.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        // Picking row 0 finishes the picker with RESULT_OK and the group as the parcelable
        // "object" extra.
        shadowOf(listView).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The test's class loader is set so the model class can be read back from the parcel.
        result.setExtrasClassLoader(getClass().getClassLoader());
        assertEquals(wholesale, result.getParcelableExtra("object"));

        // The new group is not created here; the detail screen must write it, which queryForId
        // below proves.
        OrmPartner retail = dao.newGroup();
        extras = new Bundle();
        BundleHelper.put(null, extras, "object", retail);
        CatalogGroupDetailActivity detail = Robolectric.buildActivity(CatalogGroupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CatalogGroupDetailActivity.class).putExtras(extras)).setup().get();
        ((OrmEditTextView<?>) detail.findViewById(R.id.et_name)).setText("Розница");
        // clickMenuItem returns true when the item was handled, and idling lets the write finish
        // before the result code is read.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_make_writed_and_exit));
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        OrmPartner stored = dao.queryForId(retail.getId());
        assertNotNull(stored);
        assertEquals("Розница", stored.getName());
    }
}
