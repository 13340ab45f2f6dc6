/*
 * Drives one movement of products through the real screens under Robolectric, from creation to
 * stock. A second warehouse is stored, the movements' list is opened from the drawer, and each
 * screen that a menu item launches is rebuilt from the intent it started, with results handed back
 * through receiveResult. The document's model is read with getValue and its warehouses are set on
 * it directly, while the spinner, the product picker and the menu items are driven as a user
 * would. Posting is tried twice and refused the first time. Only the posted document is printed,
 * sent by SyncJob and read back as stock after synchronize. The PageWebView shadow, registered in
 * @Config, captures the printed page for the final checks.
 */
package com.elderen.android.rmk.movementsofproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.movementsofproducts.movementofproducts.MovementOfProductsActivity;
import com.elderen.android.rmk.movementsofproducts.movementofproductslist.MovementOfProductsListFragment;
import com.elderen.android.rmk.movementsofproducts.shared.MovementOfProductsProductItemFragment;
import com.elderen.android.rmk.productitems.ProductItemSelectionActivity;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.UUID;

/**
 * A movement of two products between two warehouses, made from its list in the main screen's
 * drawer, its products picked on the selection screen: refused to its own warehouse, then posted,
 * printed through its template and sent to the server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MovementOfProductsJobTest.PageWebView.class)
public class MovementOfProductsJobTest extends ServerAccountTest {

    /** Keeps the last page that a web view was given (the page that PrintHelper prints). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates one shadow per WebView while the test reads the page
         * through the class; each load replaces the previous value, and it stays null until a page
         * is loaded.
         */
        static String lastPage;

        /**
         * Robolectric routes the real WebView's loadDataWithBaseURL to this method, so every page
         * handed to any web view passes through here.
         */
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling super keeps ShadowWebView recording the load as it normally does; only the
            // data is copied out on top of that.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            lastPage = data;
        }
    }

    /**
     * Reads the message text of the most recently shown dialog; the assertion fails the test when
     * no dialog was shown at all.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return String.valueOf(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** The product's row in the selection's list, clicked. */
    private static void pick(RecyclerView products, String name) {
        // The matched text view itself does not handle the click, so the loop climbs to the first
        // clickable ancestor, which is the row that carries the listener.
        View row = find(products, TextView.class, name);
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        // Runs the work the click posted to the main looper so the selection is updated before the
        // next pick.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMovementIsRefusedToItsOwnWarehouseThenPostedPrintedAndSent() throws Exception {
        MainActivity main = startMainScreen();
        // A second warehouse gives the movement a recipient that differs from the sender, which
        // the successful posting needs later.
        OrmWarehouse store = new OrmWarehouse();
        store.setId(UUID.randomUUID());
        store.setName("Склад");
        helper.getDao(OrmWarehouse.class).create(store);

        clickDrawerRow(main, main.getString(R.string.catalog_warehouse));
        clickDrawerRow(main, main.getString(R.string.document_movement_of_products_plural));
        MovementOfProductsListFragment movements = (MovementOfProductsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // none yet: the list says so under its own title
        String empty = main.getString(R.string.format_empty_title, main.getString(R.string.menu_item_movement_of_products_list));
        assertTrue(DocumentJobFixture.await(() -> DocumentJobFixture.shows(movements.requireView(), empty)));
        // Menu.FIRST on the list screen starts a new document; Robolectric records the launch
        // instead of starting it, so the next two lines build the activity from that intent.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MovementOfProductsActivity activity = Robolectric.buildActivity(MovementOfProductsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        OrmMovementOfProducts movement = activity.getValue("object");
        OrmWarehouse mainWarehouse = helper.getDao(OrmWarehouse.class).queryForEq("name", "Основной склад").get(0);
        // the recipient's warehouse picked as the sender: refused, and the sender's list shows it empty again
        movement.setWarehouseRecipient(mainWarehouse);
        Spinner sender = activity.findViewById(R.id.sp_warehouse_sender);
        // The count must exceed 1 because the first position is the one the refusal returns the
        // spinner to, and the warehouses are listed after it.
        assertTrue(DocumentJobFixture.await(() -> sender.getAdapter() != null && sender.getAdapter().getCount() > 1));
        for (int i = 0; i < sender.getAdapter().getCount(); i++)
            if (mainWarehouse.equals(sender.getAdapter().getItem(i)))
                sender.setSelection(i);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg_movement_of_products_cant_same_warehouse), ShadowToast.getTextOfLatestToast());
        assertNull(movement.getWarehouseSender());
        assertEquals(0, sender.getSelectedItemPosition());
        // Set on the model directly, bypassing the spinner's check, so both sides now hold the
        // same warehouse and the first posting attempt below must be refused.
        movement.setWarehouseSender(mainWarehouse);

        // the lines' tab, and its selection of products: the milk and two loaves
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // Menu.FIRST + 1 on the lines' tab opens the product picker for a result, which is
        // replayed into a built ProductItemSelectionActivity.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ProductItemSelectionActivity selection = Robolectric.buildActivity(ProductItemSelectionActivity.class, request.intent).setup().get();
        RecyclerView products = find(selection.findViewById(R.id.content_container), RecyclerView.class, null);
        // Waits both for the data and for the row carrying the second name to be laid out, since
        // pick can only click a row that exists as a view.
        assertTrue(DocumentJobFixture.await(() -> products.getAdapter().getItemCount() > 0 && findLaidOut(products, "Хлеб пшеничный") != null));
        pick(products, "Молоко 3,2% 1 л");
        pick(products, "Хлеб пшеничный");
        pick(products, "Хлеб пшеничный");
        // A pick may leave a dialog open on the product list fragment; it is dismissed only when
        // one is present, so the complete button is reachable.
        if (selection.getSupportFragmentManager().findFragmentById(R.id.content_container).getChildFragmentManager()
                .findFragmentByTag("productListFragment") instanceof OrmFragment list && list.getDialogFragment() != null)
            list.getDialogFragment().dismiss();
        ShadowLooper.idleMainLooper();
        selection.findViewById(R.id.bn_complete).performClick();
        // Hands the picker's result code and intent back to the document screen as the system
        // would when the picker finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Three picks yield two lines: the repeated product does not add a line of its own.
        assertEquals(2, movement.getProductItemList().size());

        // a line opens from the lines' tab
        OrmFragment lines = (OrmFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView rows = lines.requireView().findViewById(R.id.list);
        // the header, two lines and the totals
        assertTrue(DocumentJobFixture.await(() -> rows.getChildCount() == 4));
        // Child 0 is the header, so child 1 is the first line.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lines.getDialogFragment() instanceof MovementOfProductsProductItemFragment);
        lines.dismissDialog();

        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        // The posting error wraps the same-warehouse message in the posting-error format and shows
        // it in a dialog; the document stays unposted.
        assertEquals(activity.getString(R.string.format_error_while_posting, activity.getString(R.string.msg_movement_of_products_cant_same_warehouse)), dialogText());
        assertTrue(!movement.isPosted());

        // Once the recipient is the new warehouse the sides differ and posting succeeds; the
        // stored copy is then read back to show the posting and both lines were written.
        movement.setWarehouseRecipient(store);
        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        assertTrue(movement.isPosted());
        OrmMovementOfProducts stored = helper.getDao(OrmMovementOfProducts.class).queryForId(movement.getId());
        assertTrue(stored.isPosted());
        assertEquals(2, stored.getProductItemList().size());

        // printed through the movement's template: the page names both warehouses and products
        shadowOf(activity).clickMenuItem(R.id.action_print);
        ShadowLooper.idleMainLooper();
        ListView templates = activity.getDialogFragment().requireView().findViewById(R.id.list);
        // performItemClick needs a row view, so one is built from the adapter for position 0, the
        // first template in the list.
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        ShadowLooper.idleMainLooper();
        // The captured page must contain both warehouse names and both product names; each failing
        // name is the assertion's message.
        for (String shown : new String[]{"Основной склад", "Склад", "Молоко 3,2% 1 л", "Хлеб пшеничный"})
            assertTrue(shown, PageWebView.lastPage.contains(shown));

        // sent by the sync
        assertTrue(SyncJob.isSync(movement));
        // sendPending answers how many records it sent; at least the movement must have gone, and
        // the server's copy must carry the new warehouse as recipient.
        assertTrue(SyncJob.sendPending(helper) >= 1);
        JsonObject sent = server.getData().byId("MovementOfProducts", movement.getId().toString());
        assertNotNull(sent);
        assertEquals(store.getId().toString(), sent.get("warehouseRecipientId").getAsString());
        // the next sync brings the stock moved: the milk and the bread now in the recipient's warehouse
        synchronize();
        OrmDecimal moved = OrmDecimal.ZERO;
        // Sums the in-stock quantity over every stock row of the recipient warehouse that the
        // synchronization brought back.
        for (OrmProductInStock row : helper.<ModelDao<OrmProductInStock>, OrmProductInStock>getDao(OrmProductInStock.class).queryForEq("warehouse", store.getId()))
            moved = moved.add(row.getInStock());
        assertEquals(OrmDecimal.valueOf(2), moved);
    }
}
