package com.elderen.android.rmk.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partnerlist.PartnerListFragment;
import com.elderen.android.rmk.partners.shared.PartnerInfoReportFragment;
import com.elderen.android.rmk.products.shared.fragments.ProductListInStockReportFragment;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.server.StubData;
import stubs.server.StubServer;

/** The drawer's reports on the sales that the app sent to the server stand-in and fetched back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ReportsTest {
    private StubServer server;
    private ProjectHelper helper;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        JsonObject credentials = new JsonObject();
        credentials.addProperty("login", "demo");
        credentials.addProperty("password", "demo");
        JsonObject answer = RestClient.post("/api/TenantAccount/login", credentials).getAsJsonObject();
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        helper = app.startAccount(app.openAccount(ModelJson.fromJson(OrmTenantAccount.class, answer.getAsJsonObject("account"))));
        synchronize();
    }

    @After
    public void tearDown() throws Exception {
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    private void synchronize() throws Exception {
        DateTime now = DateTime.now();
        for (ModelController<?> controller : helper.getControllerList())
            if (controller.getRepository() != null && !controller.getModelClass().equals(OrmCheck.class))
                controller.synchronize(now);
    }

    private <T extends Fragment> T open(Intent intent, Class<T> fragmentClass) {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return fragmentClass.cast(activity.getSupportFragmentManager().findFragmentByTag("f0"));
    }

    private <T extends Fragment> T open(Class<T> fragmentClass) {
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", fragmentClass.getName());
        return open(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras), fragmentClass);
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The texts that the fragment shows once its loads (off the main thread) have come back. */
    static List<String> shown(Fragment fragment) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        List<String> out = new ArrayList<>();
        texts(fragment.getView(), out);
        return out;
    }

    @Test
    public void twoSalesShowInTheSalesPartnerAndStockReports() throws Exception {
        OrmProduct bread = helper.<ModelDao<OrmProduct>, OrmProduct>getDao(OrmProduct.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        OrmPartner partner = helper.<ModelDao<OrmPartner>, OrmPartner>getDao(OrmPartner.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        OrmWarehouse warehouse = helper.<ModelDao<OrmWarehouse>, OrmWarehouse>getDao(OrmWarehouse.class).queryForAll().get(0);
        ModelDao<OrmCheck> checks = helper.getDao(OrmCheck.class);
        for (int n = 1; n <= 2; n++) {
            OrmCheck check = checks.newElement();
            check.setType(OrmCheckType.Income);
            check.setPartner(partner);
            check.setWarehouse(warehouse);
            OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
            item.setId(UUID.randomUUID());
            item.setProduct(bread);
            item.setQuantity(OrmDecimal.valueOf(n));
            item.setPrice(OrmCurrencyNumber.valueOf("45.5"));
            item.setAmount(OrmCurrencyNumber.valueOf(45.5 * n));
            check.getProductItemList().add(item);
            check.setStatus(OrmCheckStatus.Closed);
            check.setClosed(true);
            checks.create(check);
            SyncJob.schedule(check);
        }
        // the sales reach the server, which moves its registers; the next sync brings them back
        SyncJob.sendPending(helper);
        synchronize();

        List<String> sales = shown(open(RetailSalesReportFragment.class));
        assertTrue(sales.toString(), sales.containsAll(Arrays.asList("Хлеб пшеничный", "3 шт", "136.50")));
        assertTrue(sales.toString(), sales.get(sales.size() - 1).startsWith("136.5"));

        List<String> stock = shown(open(ProductListInStockReportFragment.class));
        assertEquals("27.00", stock.get(stock.indexOf("Хлеб пшеничный") + 1));

        // the partner is picked in the partner list that the report's filter opens
        PartnerInfoReportFragment report = open(PartnerInfoReportFragment.class);
        assertTrue(shown(report).contains(report.getString(R.string.msg_report_partner_info_empty_description)));
        report.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_filter));
        ShadowActivity.IntentForResult pick = shadowOf(report.getActivity()).getNextStartedActivityForResult();
        PartnerListFragment list = open(pick.intent, PartnerListFragment.class);
        shown(list);
        RecyclerView rows = list.getView().findViewById(R.id.list);
        rows.getChildAt(list.getAdapter().getItemList().indexOf(partner)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity picker = shadowOf(list.getActivity());
        assertTrue(list.getActivity().isFinishing());
        shadowOf(report.getActivity()).receiveResult(pick.intent, picker.getResultCode(), picker.getResultIntent());
        List<String> info = shown(report);
        assertEquals("Иванов Иван Иванович", info.get(info.indexOf(report.getString(R.string.field_first_name)) + 1));
        assertTrue(info.toString(), info.get(info.indexOf(report.getString(R.string.field_sale_amount)) + 1).startsWith("136.5"));
        assertEquals("150.00", info.get(info.indexOf(report.getString(R.string.field_bonus_point_balance)) + 1));
    }
}
