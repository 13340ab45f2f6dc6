package com.elderen.android.rmk.movementsofproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.movementsofproducts.movementofproducts.MovementOfProductsActivity;
import com.elderen.android.rmk.movementsofproducts.movementofproductslist.MovementOfProductsListFragment;
import com.elderen.android.rmk.movementsofproducts.shared.MovementOfProductsProductItemFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * A movement of two products between two warehouses, made from its list: refused to its own
 * warehouse, then posted, printed through its template and sent to the server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class, shadows = MovementOfProductsJobTest.PageWebView.class)
public class MovementOfProductsJobTest {

    /** Keeps the last page that a web view was given (the page that PrintHelper prints). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static String lastPage;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            lastPage = data;
        }
    }

    private DocumentJobFixture fixture;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(RestClient.SERVER_URL);
        fixture.close();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return String.valueOf(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void aMovementIsRefusedToItsOwnWarehouseThenPostedPrintedAndSent() throws Exception {
        OrmWarehouse store = new OrmWarehouse();
        store.setName("Склад");
        fixture.store(store);

        MovementOfProductsListFragment list = fixture.host(MovementOfProductsListFragment.class);
        shadowOf(list.requireActivity()).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(list.requireActivity()).getNextStartedActivity();
        MovementOfProductsActivity activity = Robolectric.buildActivity(MovementOfProductsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        OrmMovementOfProducts movement = activity.getValue("object");
        assertEquals(fixture.employee.getId().toString(), movement.getResponsibleId());
        movement.setOrganization(fixture.organization);
        movement.setWarehouseSender(fixture.warehouse);
        movement.setWarehouseRecipient(fixture.warehouse);
        // the lines' tab, where the picked products come in
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2; i++) {
            OrmMovementOfProducts.OrmProductItem item = new OrmMovementOfProducts.OrmProductItem();
            item.setProduct(i == 0 ? fixture.tea : fixture.bread);
            item.setQuantity(OrmDecimal.valueOf(i + 2));
            movement.getProductItemList().add(item);
        }

        // a line opens from there
        OrmFragment lines = (OrmFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView rows = lines.requireView().findViewById(R.id.list);
        // the header, two lines and the totals
        assertTrue(DocumentJobFixture.await(() -> rows.getChildCount() == 4));
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lines.getDialogFragment() instanceof MovementOfProductsProductItemFragment);
        lines.dismissDialog();

        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        assertEquals(activity.getString(R.string.format_error_while_posting, activity.getString(R.string.msg_movement_of_products_cant_same_warehouse)), dialogText());
        assertTrue(!movement.isPosted());

        movement.setWarehouseRecipient(store);
        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        assertTrue(movement.isPosted());
        OrmMovementOfProducts stored = fixture.helper.getDao(OrmMovementOfProducts.class).queryForId(movement.getId());
        assertTrue(stored.isPosted());
        assertEquals(2, stored.getProductItemList().size());

        // printed through the movement's template: the page names both warehouses and products
        shadowOf(activity).clickMenuItem(R.id.action_print);
        ShadowLooper.idleMainLooper();
        ListView templates = activity.getDialogFragment().requireView().findViewById(R.id.list);
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        ShadowLooper.idleMainLooper();
        for (String shown : new String[]{"Торговый зал", "Склад", "Чай", "Хлеб"})
            assertTrue(shown, PageWebView.lastPage.contains(shown));

        // sent by the sync
        assertTrue(SyncJob.isSync(movement));
        assertTrue(SyncJob.sendPending(fixture.helper) >= 1);
        JsonObject sent = server.getData().byId("MovementOfProducts", movement.getId().toString());
        assertNotNull(sent);
        assertEquals(store.getId().toString(), sent.get("warehouseRecipientId").getAsString());
    }
}
