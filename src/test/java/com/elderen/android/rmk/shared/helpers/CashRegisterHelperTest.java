/*
 * Covers the sale path of CashRegisterHelper and the JSON tasks that the Atol register sends to
 * its driver. setUp opens a fresh account with an organization, a register, a warehouse, a cashier
 * and a product, then opens the helper. Each test enables one register through EquipmentHelper.
 * shiftWithSale then opens a shift, sells and closes the check, and closes the shift, checking the
 * fiscal operation that was written. The Atol tests pass a RecordingFptr to the register, so the
 * JSON tasks sent to the driver can be read back after each call.
 */
package com.elderen.android.rmk.shared.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegister;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

/**
 * The shift and the sale check through CashRegisterHelper on the enabled register (the Atol
 * register on its driver's stand-in, and the emulator), and the JSON task of a check that the
 * fiscal print rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class CashRegisterHelperTest {

    /** The driver's stand-in that keeps the JSON tasks sent to it */
    static class RecordingFptr extends Fptr {
        /**
         * Parsed tasks in the order they were sent, oldest first.
         */
        final List<JsonObject> tasks = new ArrayList<>();

        RecordingFptr() {
            // Uses the application from Robolectric as the driver's context.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setParam(int paramId, String value) {
            // Only JSON task data is parsed and kept; other parameters pass through untouched.
            // Every call still reaches the driver, so its behaviour does not change.
            if (paramId == IFptr.LIBFPTR_PARAM_JSON_DATA)
                tasks.add(JsonParser.parseString(value).getAsJsonObject());
            super.setParam(paramId, value);
        }

        /**
         * Scans from the newest task backwards, so the latest task of the type is returned, or
         * null if none was sent. Each kept task must have a string "type" field.
         */
        JsonObject last(String type) {
            for (int i = tasks.size() - 1; i >= 0; i--)
                if (type.equals(tasks.get(i).get("type").getAsString()))
                    return tasks.get(i);
            return null;
        }
    }

    private ProjectHelper helper;
    private OrmOrganization organization;
    private OrmProduct product;

    /**
     * The DAO is chosen by the model's runtime class. A random id is assigned only when none is
     * set, so ids chosen beforehand, such as the employee's, are kept.
     */
    private <T extends OrmModel> T store(T model) throws SQLException {
        @SuppressWarnings("unchecked")
        ModelDao<T> dao = (ModelDao<T>) helper.getDao(model.getClass());
        if (model.getId() == null)
            model.setId(UUID.randomUUID());
        dao.create(model);
        return model;
    }

    @Before
    public void setUp() throws SQLException {
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        // The same id becomes the account owner and the employee, so the account's user is the
        // cashier stored below with the organization, register and warehouse.
        UUID employeeId = UUID.randomUUID();
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        account.setOwnerId(employeeId.toString());
        // startAccount returns the project helper that every DAO lookup in this class goes
        // through; OrmPreferences is initialised against it.
        helper = app.startAccount(app.openAccount(account));
        OrmPreferences.init(helper);

        organization = new OrmOrganization();
        organization.setName("ООО Ромашка");
        organization.setItn("7701234567");
        // VAT is on and included in prices, so a line amount is quantity times price with the VAT
        // inside it.
        organization.setUseVat(true);
        organization.setAmountIncludeVat(true);
        store(organization);
        OrmCashRegister cashRegister = new OrmCashRegister();
        cashRegister.setName("Касса 1");
        cashRegister.setOrganization(organization);
        store(cashRegister);
        OrmWarehouse warehouse = new OrmWarehouse();
        warehouse.setName("Торговый зал");
        store(warehouse);
        OrmEmployee employee = new OrmEmployee();
        employee.setId(employeeId);
        employee.setName("Кассир");
        employee.setOrganization(organization);
        employee.setCashRegister(cashRegister);
        employee.setWarehouse(warehouse);
        store(employee);
        product = new OrmProduct();
        product.setName("Чай");
        product.setType(OrmProductType.Goods);
        product.setVatRate(OrmVatRate.Vat20);
        store(product);
        // Opened last, after the account, preferences and catalogue records exist.
        CashRegisterHelper.openHelper(app);
    }

    @After
    public void tearDown() throws SQLException {
        // Each of the four helpers is closed, so the next test's setUp and enable open fresh ones.
        EquipmentHelper.closeHelper();
        CashRegisterHelper.closeHelper();
        ProjectHelper.closeHelper();
        PlatformHelper.closeHelper();
    }

    private void enable(CashRegister register) throws Exception {
        // Opens EquipmentHelper with this register as its only device and enables it. The helper's
        // shift and check calls then go to that register.
        EquipmentHelper.openHelper(helper, Collections.singletonList(register)).enableEquipment(register, helper);
    }

    /**
     * Takes the VAT rate from the product and computes the amount from quantity and price
     * according to the check's VAT-included flag. For example, 2 × 150 gives 300. The item is
     * appended to the check and returned so a caller can change it.
     */
    private OrmCheck.OrmProductItem line(OrmCheck check, String quantity, String price) {
        OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
        item.setId(UUID.randomUUID());
        item.setProduct(product);
        item.setVatRate(product.getVatRate());
        item.setQuantity(OrmDecimal.valueOf(quantity));
        item.setPrice(OrmCurrencyNumber.valueOf(price));
        OrmCheck.OrmProductItem.updateProductItemAmount(item, check.isAmountIncludeVat());
        check.getProductItemList().add(item);
        return item;
    }

    /**
     * The gift card amount is set equal to the payment amount for every payment type.
     */
    private static void pay(OrmCheck check, OrmPaymentOptionType type, String amount) {
        OrmCheck.OrmPaymentItem payment = new OrmCheck.OrmPaymentItem();
        payment.setId(UUID.randomUUID());
        payment.setPaymentOptionType(type);
        payment.setAmount(OrmCurrencyNumber.valueOf(amount));
        payment.setGiftCardAmount(OrmCurrencyNumber.valueOf(amount));
        check.getPaymentItemList().add(payment);
    }

    /** Opens the shift, sells 2 x 150 for cash and closes the shift; the check's fiscal operation. */
    private OrmFiscalOperation shiftWithSale() throws Exception {
        CashRegisterHelper cashRegisterHelper = CashRegisterHelper.instance();
        // blockingGet waits for the asynchronous open, so the shift is stored before the DAO is
        // asked for the current one.
        OrmCashRegisterShift shift = cashRegisterHelper.openCashRegisterShift().blockingGet();
        assertNotNull(shift);
        CashRegisterShiftDao shiftDao = (CashRegisterShiftDao) helper.getDao(OrmCashRegisterShift.class);
        assertEquals(shift, shiftDao.fetchShift());

        // The check is opened through the helper, so it carries the open shift's register and
        // organization, which the fiscal operation is compared with below.
        OrmCheck check = cashRegisterHelper.openCheck(OrmCheckType.Income).blockingGet();
        line(check, "2", "150");
        pay(check, OrmPaymentOptionType.Cash, "300");
        check.setAmount(OrmCurrencyNumber.valueOf(300));
        // Counts non-daemon threads just before the close. The assertion below allows fewer
        // threads afterwards, but not more.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon()).count();
        OrmCheck closed = cashRegisterHelper.closeCheck(check).blockingGet();
        assertEquals(OrmCheckStatus.Closed, closed.getStatus());
        // the close leaves no thread of its own running
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon()).count() <= threads);

        // One check gives exactly one fiscal operation, found by the check as its document base,
        // with the total of 300 from the single line.
        List<OrmFiscalOperation> operations = ((FiscalOperationDao) helper.getDao(OrmFiscalOperation.class)).getByDocumentBase(check);
        assertEquals(1, operations.size());
        OrmFiscalOperation operation = operations.get(0);
        assertEquals(OrmCurrencyNumber.valueOf(300), operation.getTotal());
        assertEquals(organization, operation.getOrganization());
        assertEquals(check.getCashRegister(), operation.getOperationObject());

        // Closing returns the same shift. After that no shift is open, and the stored record is
        // reloaded to read its Closed status.
        assertEquals(shift, cashRegisterHelper.closeShift().blockingGet());
        assertNull(shiftDao.fetchShift());
        shiftDao.refresh(shift);
        assertEquals(OrmCashRegisterShiftStatus.Closed, shift.getStatus());
        return operation;
    }

    @Test
    public void shiftAndSaleThroughTheAtolRegister() throws Exception {
        RecordingFptr device = new RecordingFptr();
        enable(new UniversalAtolCashRegister(helper, device));
        OrmFiscalOperation operation = shiftWithSale();
        // The sale is the first receipt of the new shift, so the receipt number is 1.
        assertEquals(1, operation.getFiscalReceiptNumber());
        assertNotNull(operation.getFnNumber());
        assertNotNull(device.last("openShift"));
        assertNotNull(device.last("closeShift"));
        // the receipt's first line names the check with its number
        assertEquals("Чек № 1 от " + DateTimeHelper.dateFormat(DateTime.now()),
                device.last("sell").getAsJsonArray("preItems").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void shiftAndSaleThroughTheEmulator() throws Exception {
        // With the emulator, the first shift and the first receipt are both numbered 1.
        enable(new EmulatorCashRegister(helper));
        OrmFiscalOperation operation = shiftWithSale();
        assertEquals(1, operation.getFiscalReceiptNumber());
        assertEquals(1, operation.getShiftNumber());
    }

    /**
     * The tolerance of 0.001 absorbs the double rounding of amounts that the task carries as JSON
     * numbers.
     */
    private static void assertPosition(JsonElement position, double price, double quantity, double amount, double discount, String tax) {
        JsonObject item = position.getAsJsonObject();
        assertEquals("position", item.get("type").getAsString());
        assertEquals(price, item.get("price").getAsDouble(), 0.001);
        assertEquals(quantity, item.get("quantity").getAsDouble(), 0.001);
        assertEquals(amount, item.get("amount").getAsDouble(), 0.001);
        assertEquals(discount, item.get("infoDiscountAmount").getAsDouble(), 0.001);
        assertEquals(tax, item.getAsJsonObject("tax").get("type").getAsString());
    }

    /**
     * Payment types are compared as the driver's strings, and sums use the same tolerance.
     */
    private static void assertPayment(JsonElement payment, String type, double sum) {
        assertEquals(type, payment.getAsJsonObject().get("type").getAsString());
        assertEquals(sum, payment.getAsJsonObject().get("sum").getAsDouble(), 0.001);
    }

    /** The check's task: line prices after discounts, sums, VAT by the line's rate, payment types and the total. */
    @Test
    public void checkTaskCarriesSumsVatAndPaymentTypes() throws Exception {
        RecordingFptr device = new RecordingFptr();
        UniversalAtolCashRegister register = new UniversalAtolCashRegister(helper, device);
        enable(register);
        // A shift is opened before the check, and the check is printed straight on the register
        // below without closeCheck, so only the JSON task is inspected.
        assertNotNull(CashRegisterHelper.instance().openCashRegisterShift().blockingGet());
        OrmProduct bread = new OrmProduct();
        bread.setName("Хлеб");
        bread.setType(OrmProductType.Goods);
        bread.setVatRate(OrmVatRate.Vat10);
        store(bread);

        OrmCheck check = CashRegisterHelper.instance().openCheck(OrmCheckType.Income).blockingGet();
        line(check, "2", "150");
        OrmCheck.OrmProductItem discounted = line(check, "3", "18.50");
        discounted.setProduct(bread);
        discounted.setVatRate(OrmVatRate.Vat10);
        // A manual discount of 10 percent is set on the bread line. The amount is then recomputed,
        // so 3 × 18.50 = 55.50 less 5.55 gives 49.95, which the task shows as a price of 16.65
        // (49.95 / 3).
        discounted.setManualDiscountPercent(OrmDecimal.valueOf("0.1"));
        OrmCheck.OrmProductItem.updateProductItemAmount(discounted, true);
        // The three payments of 200, 100 and 49.95 add up to 349.95, the check total of 300 +
        // 49.95.
        pay(check, OrmPaymentOptionType.Cash, "200");
        pay(check, OrmPaymentOptionType.Acquiring, "100");
        pay(check, OrmPaymentOptionType.GiftCard, "49.95");
        register.print(check).blockingGet();

        JsonObject task = device.last("sell");
        // The operator's tax number is the organization's 10-digit ITN followed by two spaces.
        assertEquals("7701234567  ", task.getAsJsonObject("operator").get("vatin").getAsString());
        JsonArray items = task.getAsJsonArray("items");
        assertEquals(2, items.size());
        assertPosition(items.get(0), 150, 2, 300, 0, "vat20");
        // The position price is the per-unit price after the discount, and infoDiscountAmount
        // carries the 5.55 taken off the line.
        assertPosition(items.get(1), 16.65, 3, 49.95, 5.55, "vat10");
        assertEquals(349.95, task.get("total").getAsDouble(), 0.001);
        JsonArray payments = task.getAsJsonArray("payments");
        assertEquals(3, payments.size());
        // The types map in payment order: Cash becomes cash, Acquiring becomes electronically and
        // GiftCard becomes prepaid.
        assertPayment(payments.get(0), "cash", 200);
        assertPayment(payments.get(1), "electronically", 100);
        assertPayment(payments.get(2), "prepaid", 49.95);

        // An organization without VAT sends no rate; a refund is "sellReturn"
        check.getOrganization().setUseVat(false);
        check.setType(OrmCheckType.IncomeRefund);
        register.print(check).blockingGet();
        // The refund is read as the latest sellReturn task. Both of its items have tax type none,
        // even though the lines keep their VAT rates.
        task = device.last("sellReturn");
        assertEquals("none", task.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("tax").get("type").getAsString());
        assertEquals("none", task.getAsJsonArray("items").get(1).getAsJsonObject().getAsJsonObject("tax").get("type").getAsString());
    }
}
