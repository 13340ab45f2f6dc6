package com.elderen.android.natiwator.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.*;
import com.elderen.android.natiwator.sdk.core.models.documents.*;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.*;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.google.gson.JsonParser;
import com.elderen.android.rmk.core.controllers.PrintTemplateController;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** An account opened through the application, and the DAO queries that cash, stock and prices rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class NatiwatorAppTest {

    /** The print templates' registration of NatiwatorKassaApp's observer. */
    private static final ProjectHelper.Observer PRINT_TEMPLATES = new ProjectHelper.Observer() {
        @Override public int getDatabaseVersion(ProjectHelper projectHelper) {
            return 1;
        }

        @Override public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {
            PrintTemplateDao printTemplateDao = (PrintTemplateDao) DaoManager.createDao(projectHelper.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class);
            projectHelper.registerController(new PrintTemplateController(projectHelper, OrmPrintTemplate.class, printTemplateDao));
        }

        @Override public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
        }

        @Override public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }

        @Override public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
        }
    };

    /** The models whose controllers NatiwatorKassaApp's onDatabaseConfigure looks up. */
    private static final List<Class<? extends OrmModel>> KASSA_MODELS = Arrays.asList(
            OrmCashBox.class, OrmCashRegister.class, OrmCashRegisterDistribution.class, OrmContactKind.class, OrmCoupon.class,
            OrmCouponKind.class, OrmCurrency.class, OrmEmployee.class, OrmIdentityCard.class, OrmLoyaltyCard.class,
            OrmLoyaltyCardKind.class, OrmLoyaltyPolicy.class, OrmLoyaltyProgram.class, OrmOrganization.class, OrmPartner.class,
            OrmPartnerContract.class, OrmPaymentOption.class, OrmPriceType.class, OrmProduct.class, OrmProductFeature.class,
            OrmProductKind.class, OrmProductUnit.class, OrmProductUnitPackageSet.class, OrmGiftCardKind.class, OrmSerialNumber.class,
            OrmWarehouse.class, OrmFile.class, OrmCashRegisterShift.class, OrmMovementOfProducts.class, OrmCustomerOrder.class,
            OrmSalesReport.class, OrmConstant.class, OrmCurrencyRate.class, OrmFiscalOperation.class, OrmContactInformation.class,
            OrmProductBarcode.class, OrmProductInStock.class, OrmProductPrice.class, OrmSale.class);

    private final List<Object> started = new ArrayList<>();
    private ProjectHelper helper;

    @Subscribe
    public void onAccountStarted(OnAccountStarted event) {
        started.add(event);
    }

    @Before
    public void setUp() throws SQLException {
        ElderenPlatform.instance().getEventBus().register(this);
        ProjectHelper.registerObserver(PRINT_TEMPLATES);
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        helper = app.startAccount(app.openAccount(account));
    }

    @After
    public void tearDown() throws SQLException {
        ProjectHelper.closeHelper();
        PlatformHelper.closeHelper();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Test
    public void startedAccountHasEveryModelsControllerAndTable() throws SQLException {
        assertEquals(helper.getAccount(), PlatformHelper.instance().getAccount());
        assertEquals(1, started.size());
        for (Class<? extends OrmModel> modelClass : KASSA_MODELS)
            assertNotNull(modelClass.getSimpleName(), helper.getController(modelClass));
        assertEquals(helper.getController(OrmCheck.class), helper.getController("OrmCheck"));
        assertEquals("CheckRefund", helper.getController("OrmCheckRefund").getRepository().getClassName());
        for (ModelController<?> controller : helper.getControllerList())
            assertTrue(controller.getModelClass().getSimpleName(), controller.getDao().isTableExists());
    }

    private <T extends OrmModel> T store(T model) throws SQLException {
        @SuppressWarnings("unchecked")
        ModelDao<T> dao = (ModelDao<T>) helper.getDao(model.getClass());
        model.setId(UUID.randomUUID());
        dao.create(model);
        return model;
    }

    @Test
    public void postedDocumentsMoveCashAndClosingTheShiftCollectsIt() throws SQLException {
        CashRegisterCashDao cashDao = (CashRegisterCashDao) helper.getDao(OrmCashRegisterCash.class);
        CashRegisterCashOrderDao orderDao = (CashRegisterCashOrderDao) helper.getDao(OrmCashRegisterCashOrder.class);
        CheckDao checkDao = (CheckDao) helper.getDao(OrmCheck.class);
        assertEquals(OrmCurrencyNumber.ZERO, cashDao.getAmountRemain());

        OrmCashRegisterCashOrder income = orderDao.newElement();
        income.setType(OrmCashRegisterCashOrderType.Income);
        income.setAmount(OrmCurrencyNumber.valueOf(500));
        orderDao.makePosted(income, DocumentDao.PostMode.POST);
        orderDao.makePosted(income, DocumentDao.PostMode.POST);

        OrmCheck check = checkDao.newElement();
        check.setType(OrmCheckType.Income);
        check.setPaymentItemList(new OrmCollection<>());
        for (OrmPaymentOptionType type : new OrmPaymentOptionType[]{OrmPaymentOptionType.Cash, OrmPaymentOptionType.Acquiring}) {
            OrmCheck.OrmPaymentItem payment = new OrmCheck.OrmPaymentItem();
            payment.setId(UUID.randomUUID());
            payment.setPaymentOptionType(type);
            payment.setAmount(OrmCurrencyNumber.valueOf("300.50"));
            check.getPaymentItemList().add(payment);
        }
        checkDao.makePosted(check, DocumentDao.PostMode.POST);

        OrmCashRegisterCashOrder outcome = orderDao.newElement();
        outcome.setType(OrmCashRegisterCashOrderType.Outcome);
        outcome.setAmount(OrmCurrencyNumber.valueOf(200));
        orderDao.makePosted(outcome, DocumentDao.PostMode.POST);
        assertEquals(OrmCurrencyNumber.valueOf("600.50"), cashDao.getAmountRemain());

        checkDao.makePosted(check, DocumentDao.PostMode.UNPOST);
        assertEquals(OrmCurrencyNumber.valueOf(300), cashDao.getAmountRemain());

        CashRegisterShiftDao shiftDao = (CashRegisterShiftDao) helper.getDao(OrmCashRegisterShift.class);
        assertNull(shiftDao.fetchShift());
        OrmCashRegisterShift shift = shiftDao.getNewShift();
        shiftDao.makePosted(shift, DocumentDao.PostMode.POST);
        assertEquals(shift, shiftDao.fetchShift());
        OrmSalesReport report = shiftDao.performClosingShiftOperation(shift, true);
        assertEquals(shift, report.getCashRegisterShift());
        assertNull(shiftDao.fetchShift());
        assertEquals(OrmCurrencyNumber.ZERO, cashDao.getAmountRemain());
    }

    @Test
    public void stockSumsTheRowsOfTheGivenFeatureAndWarehouse() throws SQLException {
        OrmProduct product = store(new OrmProduct());
        OrmProductFeature red = new OrmProductFeature();
        red.setOwner(product);
        store(red);
        OrmProductFeature blue = new OrmProductFeature();
        blue.setOwner(product);
        store(blue);
        OrmWarehouse shop = store(new OrmWarehouse());
        OrmWarehouse store = store(new OrmWarehouse());
        Object[][] rows = {{red, shop, "10", "4"}, {red, shop, "-2.5", "0"}, {blue, shop, "3", "1"}, {red, store, "5", "0"}};
        for (Object[] row : rows) {
            OrmProductInStock inStock = new OrmProductInStock();
            inStock.setProduct(product);
            inStock.setFeature((OrmProductFeature) row[0]);
            inStock.setWarehouse((OrmWarehouse) row[1]);
            inStock.setInStock(OrmDecimal.valueOf((String) row[2]));
            inStock.setInReserve(OrmDecimal.valueOf((String) row[3]));
            store(inStock);
        }
        ProductInStockDao dao = (ProductInStockDao) helper.getDao(OrmProductInStock.class);
        assertArrayEquals(new OrmDecimal[]{OrmDecimal.valueOf("7.5"), OrmDecimal.valueOf(4)}, dao.getInStock(product, red, shop));
        assertArrayEquals(new OrmDecimal[]{OrmDecimal.valueOf("10.5"), OrmDecimal.valueOf(5)}, dao.getInStock(product, null, shop));
        assertArrayEquals(new OrmDecimal[]{OrmDecimal.valueOf("12.5"), OrmDecimal.valueOf(4)}, dao.getInStock(product, red, null));
        assertArrayEquals(new OrmDecimal[]{OrmDecimal.ZERO, OrmDecimal.ZERO}, dao.getInStock(store(new OrmProduct()), null, null));
        ProductFeatureDao featureDao = (ProductFeatureDao) helper.getDao(OrmProductFeature.class);
        assertEquals(2, featureDao.builderByProductWithInStock(product, shop).query().size());
        assertEquals(Arrays.asList(red), featureDao.builderByProductWithInStock(product, store).query());
        assertEquals(2, ((WarehouseDao) helper.getDao(OrmWarehouse.class)).builderForProductInStock(product).query().size());
    }

    @Test
    public void priceIsTheLatestOfThePriceTypeAndFeatureElseWithoutFeature() throws SQLException {
        OrmProduct product = store(new OrmProduct());
        OrmProductFeature red = store(new OrmProductFeature());
        OrmProductFeature blue = store(new OrmProductFeature());
        OrmPriceType retail = store(new OrmPriceType());
        OrmPriceType wholesale = store(new OrmPriceType());
        OrmProductUnit box = new OrmProductUnit();
        box.setType(OrmProductUnitType.Package);
        box.setQuantityOfOwnerUnitIncludedInPackage(OrmDecimal.valueOf(6));
        store(box);
        DateTime now = DateTime.now();
        Object[][] rows = {{retail, null, now.minusDays(2), "100"}, {retail, null, now.minusHours(1), "120"},
                {retail, null, now.plusDays(1), "999"}, {retail, red, now.minusDays(3), "150"}, {wholesale, blue, now.minusDays(1), "80"}};
        for (Object[] row : rows) {
            OrmProductPrice price = new OrmProductPrice();
            price.setProduct(product);
            price.setPriceType((OrmPriceType) row[0]);
            price.setFeature((OrmProductFeature) row[1]);
            price.setPeriod((DateTime) row[2]);
            price.setPrice(OrmCurrencyNumber.valueOf((String) row[3]));
            store(price);
        }
        ProductPriceDao dao = (ProductPriceDao) helper.getDao(OrmProductPrice.class);
        assertEquals(OrmCurrencyNumber.valueOf(150), dao.fetchPrice(product, retail, null, red, true, OrmVatRate.Vat20));
        assertEquals(OrmCurrencyNumber.valueOf(120), dao.fetchPrice(product, retail, null, blue, true, OrmVatRate.Vat20));
        assertEquals(OrmCurrencyNumber.valueOf(120), dao.fetchPrice(product, retail, null, null, true, null));
        assertEquals(OrmCurrencyNumber.valueOf(720), dao.fetchPrice(product, retail, box, null, true, OrmVatRate.Vat20));
        assertEquals(OrmCurrencyNumber.valueOf(100), dao.fetchPrice(product, retail, null, null, false, OrmVatRate.Vat20));
        assertEquals(OrmCurrencyNumber.ZERO, dao.fetchPrice(product, wholesale, null, red, true, OrmVatRate.Vat20));
    }

    @Test
    public void scannedCodeFindsProductBarcodeMarkingCodeOrLoyaltyCard() throws SQLException {
        OrmProduct milk = store(new OrmProduct());
        OrmProduct shoes = store(new OrmProduct());
        OrmProductBarcode barcode = new OrmProductBarcode();
        barcode.setBarcode("4600000000011");
        barcode.setProduct(milk);
        store(barcode);
        OrmProductBarcode gtin = new OrmProductBarcode();
        gtin.setGtin("04607012345677");
        gtin.setProduct(shoes);
        store(gtin);
        OrmLoyaltyCard card = new OrmLoyaltyCard();
        card.setCardNumber("777001");
        store(card);

        assertEquals(milk, BarcodeHelper.parse("4600000000011").getProductBarcodeParseResult().getProduct());
        BarcodeHelper.BarcodeParseResult marked = BarcodeHelper.parse("010460701234567721ABC123" + MarkingCode.GS + "93AbCd");
        assertEquals(shoes, marked.getProductBarcodeParseResult().getProduct());
        assertEquals("ABC123", marked.getProductBarcodeParseResult().getMarkingCode().getSerial());
        BarcodeHelper.BarcodeParseResult loyalty = BarcodeHelper.parse("777001");
        assertNull(loyalty.getProductBarcodeParseResult());
        assertEquals(card, loyalty.getLoyaltyCardBarcodeParseResult().getLoyaltyCard());
        assertNull(BarcodeHelper.parse("123"));
    }

    @Test
    public void loyaltyResultDiscountsTheLinesAndIsTakenOffAgain() {
        OrmCheck check = new OrmCheck();
        check.setAmountIncludeVat(true);
        check.setProductItemList(new OrmCollection<>());
        OrmCheck.OrmProductItem line = new OrmCheck.OrmProductItem();
        line.setId(UUID.randomUUID());
        line.setPrice(OrmCurrencyNumber.valueOf(100));
        line.setQuantity(OrmDecimal.valueOf(2));
        check.getProductItemList().add(line);
        LoyaltyPolicyRepository.ResultCalculate result = new LoyaltyPolicyRepository.ResultCalculate(JsonParser.parseString(
                "{\"loyaltyPolicyList\": [{\"id\": \"" + UUID.randomUUID() + "\"}], \"data\": {\"productItemList\": [{\"id\": \""
                        + line.getId() + "\", \"autoDiscountAmount\": 20, \"bonusPointIncome\": 18, \"bonusPointIncomeConverted\": 9}]}}").getAsJsonObject());

        LoyaltyPolicyController.calculateLoyaltyPolicyResult(check, result);
        assertEquals(OrmCurrencyNumber.valueOf(180), check.getAmount());
        assertEquals(OrmCurrencyNumber.valueOf(9), line.getBonusPointIncomeConverted());
        assertEquals(1, check.getLoyaltyPolicyItemList().size());
        assertEquals(OrmCurrencyNumber.valueOf(18), check.getBonusPointIncomeItemList().get(0).getAmount());
        assertTrue(check.isDiscountsCalculated());

        LoyaltyPolicyController.clearLoyaltyPolicyResult(check);
        assertEquals(OrmCurrencyNumber.valueOf(200), check.getAmount());
        assertTrue(check.getLoyaltyPolicyItemList().isEmpty() && check.getBonusPointIncomeItemList().isEmpty());
        assertFalse(check.isDiscountsCalculated());
    }

    @Test
    public void customersContractIsTheOrganizationsElseOneWithoutOrganization() throws SQLException {
        OrmPartner buyer = store(new OrmPartner());
        OrmOrganization shop = store(new OrmOrganization());
        Object[][] rows = {{"Б общий", null, "WithCustomer"}, {"А магазин", shop, "WithCustomer"}, {"В поставка", shop, "WithSupplier"}};
        List<OrmPartnerContract> contracts = new ArrayList<>();
        for (Object[] row : rows) {
            OrmPartnerContract contract = new OrmPartnerContract();
            contract.setName((String) row[0]);
            contract.setPartner(buyer);
            contract.setOrganization((OrmOrganization) row[1]);
            contract.setContractType((String) row[2]);
            contracts.add(store(contract));
        }
        PartnerContractDao dao = (PartnerContractDao) helper.getDao(OrmPartnerContract.class);
        List<String> types = dao.getContractTypeListForCustomer();
        assertEquals(Arrays.asList(contracts.get(1), contracts.get(0)), dao.fetchAvailableContracts(buyer, shop, true, types, null));
        assertEquals(Arrays.asList(contracts.get(1)), dao.fetchAvailableContracts(buyer, shop, false, types, null));
        assertEquals(contracts.get(1), dao.fetchApplicableContract(buyer, shop, true, types, null));
        assertEquals(contracts.get(2), dao.fetchApplicableContract(store(new OrmPartner()), shop, true, types, contracts.get(2)));
    }

    @Test
    public void prepaymentsComeInTheChecksCurrencyAtItsDate() throws SQLException {
        OrmCurrency rouble = store(new OrmCurrency());
        OrmCurrency dollar = store(new OrmCurrency());
        DateTime now = DateTime.now();
        Object[][] rows = {{now.minusDays(2), "9000"}, {now.plusDays(1), "10000"}};
        for (Object[] row : rows) {
            OrmCurrencyRate rate = new OrmCurrencyRate();
            rate.setCurrency(dollar);
            rate.setPeriod((DateTime) row[0]);
            rate.setRate(OrmDecimal.valueOf((String) row[1]));
            rate.setMultiplicity(OrmDecimal.valueOf(100));
            store(rate);
        }
        OrmPaymentOption cash = new OrmPaymentOption();
        cash.setType(OrmPaymentOptionType.Cash);
        store(cash);
        OrmCustomerOrder order = new OrmCustomerOrder();
        order.setCurrency(dollar);
        order.setPaymentOption(cash);
        store(order);
        OrmCheck.OrmPrepayItem prepayment = new OrmCheck.OrmPrepayItem();
        prepayment.setOrder(order);
        prepayment.setAmount(OrmCurrencyNumber.valueOf(10));
        List<OrmCheck.OrmPrepayItem> prepayments = Collections.singletonList(prepayment);
        // at the dollar's rate of the day before: 90 a dollar (the rouble has none, so 1)
        assertEquals(OrmCurrencyNumber.valueOf(900), OrmCheck.OrmPrepayItem.fetchAmount(prepayments, now, rouble));
        assertEquals(OrmCurrencyNumber.valueOf(900), OrmCheck.OrmPrepayItem.fetchAmountByPaymentOptionType(prepayments, OrmPaymentOptionType.Cash, now, rouble));
        assertEquals(OrmCurrencyNumber.valueOf(10), OrmCheck.OrmPrepayItem.fetchAmount(prepayments, now, dollar));
    }

    @Test
    public void predefinedConstantsGiveTheirValueElseTheDefault() throws SQLException {
        OrmCurrency rouble = new OrmCurrency();
        rouble.setName("руб.");
        store(rouble);
        String[][] rows = {{"DefaultCurrency", "OrmCurrency", rouble.getId().toString()}, {"AllowGiftCard", OrmConstant.TYPE_BOOLEAN, "true"}};
        for (String[] row : rows) {
            OrmConstant constant = new OrmConstant();
            constant.setName(row[0]);
            constant.setValueType(row[1]);
            constant.setValue(row[2]);
            store(constant);
        }
        assertEquals(rouble, ConstantDao.getPredefinedConstant("DefaultCurrency"));
        assertTrue(ConstantDao.getPredefinedConstant("AllowGiftCard", false));
        assertFalse(ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false));
    }
}
