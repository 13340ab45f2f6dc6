/*
 * Builds sales in a synced account, pushes them to the server and syncs back, then reads the
 * reports the app shows. It checks the drawer's sales report, the stock report, the partner report
 * and the reports opened from a product card and a loyalty card. Each report is read as the list
 * of texts it shows, and values are found next to a label by indexOf plus one. The second test
 * uses the account's data without any sales.
 */
package com.elderen.android.rmk.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.loyaltycards.loyaltycard.LoyaltyCardActivity;
import com.elderen.android.rmk.partners.partnerlist.PartnerListFragment;
import com.elderen.android.rmk.partners.shared.PartnerInfoReportFragment;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.shared.fragments.ProductListInStockReportFragment;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;


/** The drawer's reports on the sales that the app sent to the server stand-in and fetched back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ReportsTest extends ServerAccountTest {

    /**
     * Two closed income checks of product 000001 to partner 000001: 1 x 45.5 and 2 x 45.5.
     * Together they make 3 pieces for 136.50, the figure the sales and partner reports must show.
     */
    @Test
    public void twoSalesShowInTheSalesPartnerAndStockReports() throws Exception {
        // The product and the partner are picked by catalog sequence number from the data the
        // account synced.
        OrmProduct bread = helper.<ModelDao<OrmProduct>, OrmProduct>getDao(OrmProduct.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        OrmPartner partner = helper.<ModelDao<OrmPartner>, OrmPartner>getDao(OrmPartner.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        // Any warehouse will do, so the first one stored is used.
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
            // The amount is computed in double: 45.5 for n = 1 and 91.0 for n = 2.
            item.setAmount(OrmCurrencyNumber.valueOf(45.5 * n));
            check.getProductItemList().add(item);
            check.setStatus(OrmCheckStatus.Closed);
            check.setClosed(true);
            checks.create(check);
            // Each check is queued for sending, and sendPending below sends them.
            SyncJob.schedule(check);
        }
        // the sales reach the server, which moves its registers; the next sync brings them back
        SyncJob.sendPending(helper);
        // The sync fetches back the report data that includes the two sales.
        synchronize();

        // the sales report from the main screen's drawer, named in its action bar
        MainActivity main = startMainScreen();
        clickDrawerRow(main, main.getString(R.string.obj_report_plural));
        clickDrawerRow(main, main.getString(R.string.menu_item_report_sales));
        // The report fragment is taken from the content container that the drawer row filled.
        RetailSalesReportFragment salesReport = (RetailSalesReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertEquals(main.getString(R.string.menu_item_report_sales), main.getSupportActionBar().getTitle().toString());
        List<String> sales = shown(salesReport.getView());
        // Both checks add up to one row: the product, 3 pieces and 136.50.
        assertTrue(sales.toString(), sales.containsAll(Arrays.asList("Хлеб пшеничный", "3 шт", "136.50")));
        // The last text shown is the total, and startsWith accepts any trailing digits after
        // 136.5.
        assertTrue(sales.toString(), sales.get(sales.size() - 1).startsWith("136.5"));
        // searched, the totals are those of the rows found
        salesReport.setSearchQuery("хлеб");
        // Settles so the search is applied before the view is read again.
        settle();
        sales = shown(salesReport.getView());
        assertTrue(sales.toString(), sales.get(sales.size() - 1).startsWith("136.5"));
        // The search is cleared so the period filter below is judged on all rows.
        salesReport.setSearchQuery("");
        // yesterday's sales, in the report's filter: none
        salesReport.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_filter));
        settle();
        Spinner period = salesReport.getDialogFragment().getView().findViewById(R.id.sp_period);
        // The spinner position is the index of Yesterday in the enum list that OrmEnumeration
        // gives for OrmPeriod.
        period.setSelection(OrmEnumeration.enumListByType(OrmPeriod.class).indexOf(OrmPeriod.Yesterday));
        salesReport.dismissDialog();
        sales = shown(salesReport.getView());
        assertFalse(sales.toString(), sales.contains("Хлеб пшеничный"));
        // With no rows, the report shows its empty title formatted with the report's own title.
        assertTrue(sales.toString(), sales.contains(salesReport.getString(R.string.format_empty_title, salesReport.getTitle())));

        ProductListInStockReportFragment inStock = open(ProductListInStockReportFragment.class);
        List<String> stock = shown(inStock.getView());
        // In the second test the untouched account shows 30.00 of bread, so 27.00 is that less the
        // 3 pieces sold.
        assertEquals("27.00", stock.get(stock.indexOf("Хлеб пшеничный") + 1));
        // a product's row opens its stock by warehouse, and its reserves
        List<String> breadStock = shown(productStock(inStock, "Хлеб пшеничный").getSupportFragmentManager().findFragmentByTag("f0").getView());
        assertEquals("27.00 шт", breadStock.get(breadStock.indexOf("Основной склад") + 1));
        List<String> coffeeReserve = shown(productStock(inStock, "Кофе зерновой 250 г").getSupportFragmentManager().findFragmentByTag("f1").getView());
        assertEquals("1.00 шт", coffeeReserve.get(coffeeReserve.indexOf("Основной склад") + 1));
        // bread found by its article, and totalled
        inStock.setSearchQuery("ХЛ-1");
        settle();
        // From the fourth text on, the row found is followed by the total row. With bread the only
        // row found, the total repeats its figures.
        assertEquals(Arrays.asList("Хлеб пшеничный", "27.00", "0.00", "Итого", "27.00", "0.00"), shown(inStock.getView()).subList(3, 9));

        // the partner is picked in the partner list that the report's filter opens
        PartnerInfoReportFragment report = open(PartnerInfoReportFragment.class);
        // Before any partner is picked, the report shows only its empty description.
        assertTrue(shown(report.getView()).contains(report.getString(R.string.msg_report_partner_info_empty_description)));
        report.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_filter));
        // The filter starts the partner list for a result, and the test captures that recorded
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(report.getActivity()).getNextStartedActivityForResult();
        PartnerListFragment list = open(pick.intent, PartnerListFragment.class);
        settle();
        RecyclerView rows = list.getView().findViewById(R.id.list);
        // The row is taken by its adapter index, so the partner's row must be laid out as a child
        // at that same position.
        rows.getChildAt(list.getAdapter().getItemList().indexOf(partner)).performClick();
        // Runs the click's queued work on the main looper, which sets the result and finishes the
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity picker = shadowOf(list.getActivity());
        assertTrue(list.getActivity().isFinishing());
        // The picker's result code and intent are handed back to the report by hand, since the two
        // activities were built separately.
        shadowOf(report.getActivity()).receiveResult(pick.intent, picker.getResultCode(), picker.getResultIntent());
        List<String> info = shown(report.getView());
        assertEquals("Иванов Иван Иванович", info.get(info.indexOf(report.getString(R.string.field_first_name)) + 1));
        // The partner bought both checks, so the sale amount is 136.5.
        assertTrue(info.toString(), info.get(info.indexOf(report.getString(R.string.field_sale_amount)) + 1).startsWith("136.5"));
        assertEquals("150.00", info.get(info.indexOf(report.getString(R.string.field_bonus_point_balance)) + 1));
    }

    /** The stock report's row of the product, tapped: the screen of its stock and reserves by warehouse. */
    private static ContainerActivity productStock(ProductListInStockReportFragment inStock, String product) throws Exception {
        // Clicks every laid-out row whose texts include the product, so only rows on screen are
        // found.
        RecyclerView stockRows = inStock.getView().findViewById(R.id.list);
        for (int i = 0; i < stockRows.getChildCount(); i++)
            if (shown(stockRows.getChildAt(i)).contains(product))
                stockRows.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The product screen is built from the first activity that the row's tap recorded.
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(inStock.getActivity()).getNextStartedActivity()).setup().get();
    }

    /** The report row of the object's card, tapped; answers what the report opened shows. */
    public static List<String> cardReport(Class<? extends Activity> cardClass, Object object, String row) throws Exception {
        // The card's object goes into the extras under the key "object", as the card activity is
        // started with it.
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", object);
        Activity card = Robolectric.buildActivity(cardClass, new Intent(RuntimeEnvironment.getApplication(), cardClass).putExtras(extras)).setup().get();
        ListView actions = card.findViewById(R.id.listView);
        // The action row is matched by the item's toString. The click passes getChildAt(i), which
        // assumes child index equals list position.
        for (int i = 0; i < actions.getCount(); i++)
            if (row.equals(actions.getItemAtPosition(i).toString()))
                actions.performItemClick(actions.getChildAt(i), i, i);
        // The report opens in a ContainerActivity built from the intent the card started, and its
        // texts are read from the view pager.
        Activity report = Robolectric.buildActivity(ContainerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        return shown(report.findViewById(R.id.view_pager));
    }

    @Test
    public void aProductAndALoyaltyCardOpenTheirReports() throws Exception {
        OrmProduct bread = helper.<ModelDao<OrmProduct>, OrmProduct>getDao(OrmProduct.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        // The retail price is the 45.50 the first test also sells at.
        List<String> prices = cardReport(ProductActivity.class, bread, "Цены товаров");
        assertEquals("45.50", prices.get(prices.indexOf("Розничная") + 1));
        List<String> stock = cardReport(ProductActivity.class, bread, "Остатки товаров");
        // Before any sale, the main warehouse holds 30.00 of bread.
        assertEquals("30.00 шт", stock.get(stock.indexOf("Основной склад") + 1));

        // The loyalty card is looked up by its card_number column.
        OrmLoyaltyCard card = helper.<ModelDao<OrmLoyaltyCard>, OrmLoyaltyCard>getDao(OrmLoyaltyCard.class).queryForEq("card_number", "0001").get(0);
        List<String> bonuses = cardReport(LoyaltyCardActivity.class, card, "Бонусы");
        assertEquals("150.00", bonuses.get(bonuses.indexOf("Бонусная программа") + 1));
    }
}
