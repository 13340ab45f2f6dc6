/*
 * Tests the app against a StubServer that is loaded from stubs/server/seed.json, listens on a free
 * port, and has its URL put in the RestClient.SERVER_URL system property before the demo account
 * signs in. setUp first registers a ProjectHelper observer whose onDatabaseConfigure gives each
 * synced model a controller with a repository, through wire. The first test synchronizes catalogs
 * and registers, writes a check locally, pushes it with SyncJob, reads it back from the server's
 * data, then synchronizes stock again to see the sale. The second test calls the server's loyalty
 * calculation and customer order list directly through repositories, using checks built by
 * makeCheck. tearDown releases the helpers and the account before it clears the URL and stops the
 * server.
 */
package com.elderen.android.natiwator.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.DaoManager;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * The app signed in to the stand-in server (seed data), its sync filling the tables, a check made
 * here reaching the server, and the server's answers to the check: loyalty policies, customer orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ServerRoundTripTest {
    /**
     * Started fresh for each test and stopped in tearDown; getData() lets a test read the rows the
     * app sent to it.
     */
    private StubServer server;
    /**
     * The project helper returned by the sign-in; every DAO and controller in the tests comes from
     * it, and ProjectHelper.closeHelper() releases it in tearDown.
     */
    private ProjectHelper helper;

    /** The repositories that the app's wiring doesn't give yet (a no-op once it does). */
    private static <T extends OrmModel> void wire(ProjectHelper helper, Class<T> modelClass, RestRepository<T> repository) throws SQLException {
        ModelController<T> controller = helper.getController(modelClass);
        // A new controller is registered only when there is none or it has no repository. An
        // existing controller's DAO is reused, so only the repository is added; otherwise a DAO is
        // created on the helper's connection source.
        if (controller == null || controller.getRepository() == null) {
            ModelDao<T> dao = controller != null ? controller.getDao() : DaoManager.createDao(helper.getDatabaseHelper().getConnectionSource(), modelClass);
            helper.registerController(new ModelController<>(helper, modelClass, dao, repository));
        }
    }

    @Before
    public void setUp() throws Exception {
        {
            // after the application's own observer, which each test's application registers
            ProjectHelper.registerObserver(new ProjectHelper.Observer() {
                // Version 1 with empty create, upgrade and open hooks leaves the schema to the
                // application's own observer; only the configure hook does any work here.
                @Override public int getDatabaseVersion(ProjectHelper projectHelper) {
                    return 1;
                }

                // Wires every type the tests synchronize or send. OrmCheck gets a CheckRepository
                // rather than the generic ModelRepository, so its sends go through that
                // repository.
                @Override public void onDatabaseConfigure(ProjectHelper h, SQLiteDatabase db) throws SQLException {
                    wire(h, OrmProduct.class, new ModelRepository<>(OrmProduct.class));
                    wire(h, OrmPartner.class, new ModelRepository<>(OrmPartner.class));
                    wire(h, OrmProductPrice.class, new ModelRepository<>(OrmProductPrice.class));
                    wire(h, OrmProductInStock.class, new ModelRepository<>(OrmProductInStock.class));
                    wire(h, OrmLoyaltyCard.class, new ModelRepository<>(OrmLoyaltyCard.class));
                    wire(h, OrmWarehouse.class, new ModelRepository<>(OrmWarehouse.class));
                    wire(h, OrmCheck.class, new CheckRepository());
                }

                @Override public void onDatabaseCreate(ProjectHelper h, SQLiteDatabase db) {
                }

                @Override public void onDatabaseUpgrade(ProjectHelper h, SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override public void onDatabaseOpen(ProjectHelper h, SQLiteDatabase db) {
                }
            });
        }
        // Port 0 lets the server take any free port, and getPort() reports the one it got.
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        // This must be set before startDemoAccount below, so that the sign-in and every later
        // request go to this server.
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());

        // sign-in at the stand-in, as the account screen does
        helper = ServerAccountTest.startDemoAccount();
    }

    @After
    public void tearDown() throws Exception {
        // The project helper is closed and the account cleared before the platform helper is
        // closed. The URL property is cleared and the server stopped last, so no later test sees
        // this port.
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    /**
     * Builds one product line of quantity 2 at price 100, so amount 200 (2 × 100), with a random
     * line id that lets a server answer be matched back to it. Partner and card may be null. The
     * check is created in the local table here; callers that change it afterwards must update it
     * again.
     */
    private OrmCheck makeCheck(OrmProduct product, OrmPartner partner, OrmLoyaltyCard card) throws Exception {
        ModelDao<OrmCheck> dao = helper.getDao(OrmCheck.class);
        OrmCheck check = dao.newElement();
        check.setPartner(partner);
        check.setLoyaltyCard(card);
        OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
        item.setId(java.util.UUID.randomUUID());
        item.setProduct(product);
        item.setQuantity(OrmDecimal.valueOf(2));
        item.setPrice(OrmCurrencyNumber.valueOf(100));
        item.setAmount(OrmCurrencyNumber.valueOf(200));
        check.getProductItemList().add(item);
        dao.create(check);
        return check;
    }

    @Test
    public void aSyncFillsTheTablesAndACheckMadeHereReachesTheServer() throws Exception {
        // One timestamp for all first syncs; the later stock sync uses now plus one minute, so it
        // fetches only what changed after them.
        DateTime now = DateTime.now();
        for (Class<? extends OrmModel> type : java.util.Arrays.asList(OrmProduct.class, OrmPartner.class, OrmWarehouse.class, OrmProductPrice.class, OrmProductInStock.class))
            assertTrue(helper.getController(type).synchronize(now) > 0);
        // Each type above must get at least one row, or the asserts on bread, prices and partners
        // below would fail on get(0).
        ModelDao<OrmProduct> products = helper.getDao(OrmProduct.class);
        ModelDao<OrmProductPrice> prices = helper.getDao(OrmProductPrice.class);
        ModelDao<OrmPartner> partners = helper.getDao(OrmPartner.class);
        // Picks a known product by sequence number; its name and price check that the server rows
        // were mapped into the local tables.
        OrmProduct bread = products.queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        assertEquals("Хлеб пшеничный", bread.getName());
        assertEquals(OrmCurrencyNumber.valueOf("45.5"), prices.queryForEq("product", bread.getId()).get(0).getPrice());
        // The count must equal the number of stock rows in seed.json.
        assertEquals(5, helper.getDao(OrmProductInStock.class).countOf());
        OrmPartner partner = partners.queryForAll().get(0);

        // No loyalty card. Type, status and warehouse are set after creation, which is why the
        // check is updated again before it is scheduled.
        OrmCheck check = makeCheck(bread, partner, null);
        check.setType(OrmCheckType.Income);
        check.setStatus(OrmCheckStatus.Closed);
        OrmWarehouse warehouse = helper.<ModelDao<OrmWarehouse>, OrmWarehouse>getDao(OrmWarehouse.class).queryForAll().get(0);
        check.setWarehouse(warehouse);
        helper.getDao(OrmCheck.class).update(check);
        // schedule marks the check as pending, and sendPending returns how many were sent, here 1.
        SyncJob.schedule(check);
        assertEquals(1, SyncJob.sendPending(helper));
        // The server stores the partner and each product line's product as id strings, which must
        // equal the local UUIDs.
        JsonObject sent = server.getData().byId("Check", check.getId().toString());
        assertEquals(partner.getId().toString(), sent.get("partnerId").getAsString());
        JsonArray items = sent.getAsJsonArray("productItems");
        assertEquals(bread.getId().toString(), items.get(0).getAsJsonObject().get("productId").getAsString());
        // After a send the local row is VERIFIED and no longer pending, so it is not sent again.
        assertEquals(OrmModel.SyncState.VERIFIED, helper.getDao(OrmCheck.class).queryForId(check.getId()).getSyncState());
        assertFalse(SyncJob.isSync(check));

        // the sale comes back as stock gone from the warehouse
        assertEquals(1, helper.getController(OrmProductInStock.class).synchronize(now.plusMinutes(1)));
        // Sums the bread stock over every row, and each row must belong to the check's warehouse;
        // the expected total follows from seed.json and the quantity of 2 sold.
        OrmDecimal left = OrmDecimal.ZERO;
        for (OrmProductInStock row : helper.<ModelDao<OrmProductInStock>, OrmProductInStock>getDao(OrmProductInStock.class).queryForEq("product", bread.getId())) {
            assertEquals(warehouse, row.getWarehouse());
            left = left.add(row.getInStock());
        }
        assertEquals(OrmDecimal.valueOf(28), left);
    }

    @Test
    public void theServerCalculatesLoyaltyPoliciesAndListsCustomerOrdersWithoutReceipt() throws Exception {
        // Only products, cards and partners are needed, since the calculation takes a check with a
        // card and that card's partner.
        DateTime now = DateTime.now();
        helper.getController(OrmProduct.class).synchronize(now);
        helper.getController(OrmLoyaltyCard.class).synchronize(now);
        helper.getController(OrmPartner.class).synchronize(now);
        ModelDao<OrmProduct> products = helper.getDao(OrmProduct.class);
        ModelDao<OrmLoyaltyCard> cards = helper.getDao(OrmLoyaltyCard.class);
        OrmProduct bread = products.queryForAll().get(0);
        OrmLoyaltyCard card = cards.queryForAll().get(0);

        LoyaltyPolicyRepository policies = new LoyaltyPolicyRepository();
        OrmCheck withCard = makeCheck(bread, card.getPartner(), card);
        // The server gets the check and answers with the policies that apply and per-line data,
        // matched by the line id that makeCheck generated.
        LoyaltyPolicyRepository.ResultCalculate result = policies.calculate(withCard);
        assertEquals(1, result.getLoyaltyPolicyList().size());
        LoyaltyPolicyRepository.ResultCalculateDataProductItem line = result.getData().getProductItemList().get(0);
        assertEquals(withCard.getProductItemList().get(0).getId(), line.getId());
        assertEquals(OrmCurrencyNumber.valueOf(10), line.getAutoDiscountAmount());
        assertEquals(OrmCurrencyNumber.valueOf("5.7"), line.getBonusPointIncomeConverted());
        assertEquals(OrmCurrencyNumber.valueOf(150), result.getData().getBonusPointBalanceConverted());
        // A check without partner or card gets an empty policy list, not null.
        assertTrue(policies.calculate(makeCheck(bread, null, null)).getLoyaltyPolicyList().isEmpty());

        // The partner include makes each returned order carry its partner, which is read below.
        CustomerOrderRepository orders = new CustomerOrderRepository();
        LBFilter filter = new LBFilter();
        filter.getInclude().add(new LBFilterInclude("partner"));
        // The fourth argument true returns only orders without a receipt, as the asserts after the
        // upsert show, and the last argument is a search text.
        List<CustomerOrderRepository.ResultPayloadOutput> found = orders.fetchReceiptCustomerOrderList(filter, null, null, true, "петров").getOutput();
        assertEquals(1, found.size());
        OrmCustomerOrder order = found.get(0).getCustomerOrder();
        assertEquals("Петрова Анна Сергеевна", order.getPartner().getName());
        assertEquals(2, order.getProductItemList().size());
        assertFalse(found.get(0).isHasReceipt());

        OrmCheck receipt = makeCheck(bread, null, null);
        receipt.setCustomerOrder(order);
        // Sends the receipt linked to the order straight to the server through the repository,
        // without SyncJob, so the order now has a receipt.
        new CheckRepository().bulkUpsert(java.util.Collections.singletonList(receipt));
        // left without a check: the prepaid order only
        List<CustomerOrderRepository.ResultPayloadOutput> without = orders.fetchReceiptCustomerOrderList(filter, null, null, true, null).getOutput();
        // Only one order is still without a check after the upsert.
        assertEquals(1, without.size());
        assertEquals("ЗК-000002", without.get(0).getCustomerOrder().getSequenceNumber());
        // With false, orders that have a receipt are listed too, and the first of them reports
        // hasReceipt.
        assertTrue(orders.fetchReceiptCustomerOrderList(filter, null, null, false, null).getOutput().get(0).isHasReceipt());
    }
}
