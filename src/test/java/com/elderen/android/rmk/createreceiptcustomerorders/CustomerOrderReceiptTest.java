package com.elderen.android.rmk.createreceiptcustomerorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderProductItemListFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorderlist.CreateReceiptCustomerOrderListFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.shared.fragments.CreateReceiptCustomerOrderProductItemFragment;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * A customer order from the server's stand-in: listed for any period, opened, one line's quantity
 * changed, and handed back with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class CustomerOrderReceiptTest {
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

    @SuppressWarnings("unchecked")
    @Test
    public void anOrderIsListedOpenedAndALineQuantityChanged() throws Exception {
        CreateReceiptCustomerOrderListFragment list = fixture.host(CreateReceiptCustomerOrderListFragment.class);
        RecyclerView rows = list.requireView().findViewById(R.id.list);
        // today's orders: the seed's one is older
        assertTrue(DocumentJobFixture.await(() -> rows.getChildCount() > 0));
        assertEquals(0, list.getAdapter().getItemCount());

        // the filter: any period
        shadowOf(list.requireActivity()).clickMenuItem(R.id.menu_action_filter);
        ShadowLooper.idleMainLooper();
        Spinner period = list.getDialogFragment().requireView().findViewById(R.id.sp_period);
        period.setSelection(((OrmSpinnerAdapter<OrmPeriod>) period.getAdapter()).getPosition(OrmPeriod.Period));
        assertTrue(DocumentJobFixture.await(() -> list.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1));
        list.dismissDialog();

        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(list.requireActivity()).getNextStartedActivity();
        CreateReceiptCustomerOrderActivity activity = Robolectric.buildActivity(CreateReceiptCustomerOrderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(DocumentJobFixture.shows(activity.getWindow().getDecorView(), "ЗК-000001")
                || String.valueOf(activity.getSupportActionBar().getTitle()).contains("ЗК-000001"));

        CreateReceiptCustomerOrderProductItemListFragment items = (CreateReceiptCustomerOrderProductItemListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("f1");
        RecyclerView itemRows = items.requireView().findViewById(R.id.list);
        assertTrue(DocumentJobFixture.await(() -> itemRows.getChildCount() >= 2));
        itemRows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Fragment line = items.getDialogFragment();
        assertTrue(line instanceof CreateReceiptCustomerOrderProductItemFragment);
        EditText quantity = line.requireView().findViewById(R.id.et_quantity);
        quantity.requestFocus();
        quantity.setText("5");
        quantity.clearFocus();
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        result.setExtrasClassLoader(getClass().getClassLoader());
        OrmCustomerOrder order = result.getParcelableExtra("object");
        assertNotNull(order);
        OrmCustomerOrder.OrmProductItem changed = order.getProductItemList().get(0);
        assertEquals(OrmDecimal.valueOf(5), changed.getQuantity());
        assertEquals(changed.getPrice().multiply(OrmDecimal.valueOf(5)).compareTo(changed.getAmount()), 0);
    }
}
