/*
 * Runs whole check screens against a local StubServer seeded from a JSON file, with a demo account
 * whose catalogues are synced before each test. setUp registers an observer that adds the print
 * template controller when the database configures, and points RestClient at the server. It then
 * syncs every controller that has a repository and opens the cash register helper and an equipment
 * helper holding the register emulator and a kitchen printer, enabling only the emulator. tearDown
 * closes all of this in reverse order and stops the server. Each test builds every activity from
 * the intent the previous one recorded and hands results back with receiveResult. After each step
 * it idles the main looper or polls with waitFor. The view helpers find rows by their text after
 * forcing a layout.
 */
package com.elderen.android.rmk.processcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.database.sqlite.SQLiteDatabase;
import com.elderen.android.rmk.core.controllers.PrintTemplateController;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.j256.ormlite.dao.DaoManager;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.rmk.NatiwatorKassaApp;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.rmk.productitems.ProductItemSelectionActivity;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentGiftCardFragment;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckMarkingDialog;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegister;
import com.elderen.android.rmk.loyaltycards.loyaltycard.LoyaltyCardActivity;
import com.elderen.android.rmk.shared.fragments.ReportsTest;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import org.robolectric.shadows.ShadowActivity;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.google.android.material.tabs.TabLayout;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.processcheck.productitem.ProcessCheckProductFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.equipment.KitchenPrinter;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.obvonex.drivers10.fptr.Fptr;
import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * A sale check: products picked on the check screen, paid in cash and by card, printed on the
 * register's stand-in and kept with its fiscal operation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class SaleJobTest {
    /**
     * Started in setUp. The tests read its data to check what the app sent.
     */
    private StubServer server;
    /**
     * The demo account's helper, through whose DAOs the tests query the stored checks.
     */
    private ProjectHelper helper;

    @Before
    public void setUp() throws Exception {
        // the print templates, as NatiwatorKassaApp registers them (the tests on NatiwatorApp need them too)
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            @Override public int getDatabaseVersion(ProjectHelper h) {
                return 1;
            }

            @Override public void onDatabaseConfigure(ProjectHelper h, SQLiteDatabase db) throws SQLException {
                // The controller is registered only when the helper has none, so a second
                // configure does not add a duplicate.
                if (h.getController(OrmPrintTemplate.class) == null)
                    h.registerController(new PrintTemplateController(h, OrmPrintTemplate.class,
                            DaoManager.createDao(h.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class)));
            }

            @Override public void onDatabaseCreate(ProjectHelper h, SQLiteDatabase db) {
            }

            @Override public void onDatabaseUpgrade(ProjectHelper h, SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override public void onDatabaseOpen(ProjectHelper h, SQLiteDatabase db) {
            }
        });
        // The server is given port 0, and the URL is built from getPort() after start, so the test
        // relies on no fixed port.
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        helper = ServerAccountTest.startDemoAccount();
        DateTime now = DateTime.now();
        // Every controller with a repository syncs with the same timestamp, so the catalogues the
        // tests pick from are stored locally before any screen opens.
        for (ModelController controller : helper.getControllerList())
            if (controller.getRepository() != null) {
                controller.synchronize(now);
            }
        // the equipment that the application opens with the account: the register's emulator
        OrmPreferences.init(helper);
        CashRegisterHelper.openHelper((NatiwatorApp) RuntimeEnvironment.getApplication());
        EmulatorCashRegister register = new EmulatorCashRegister(helper);
        // Both devices are made available, but only the emulator is enabled; the kitchen test
        // enables the printer itself later.
        EquipmentHelper.openHelper(helper, Arrays.asList(register, new KitchenPrinter(helper))).enableEquipment(register, helper);
    }

    @After
    public void tearDown() throws Exception {
        // Closed in the reverse order of opening, with the server URL property cleared, so the
        // next test starts without an account or a stale address.
        EquipmentHelper.closeHelper();
        CashRegisterHelper.closeHelper();
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
        ServerAccountTest.forgetAppObservers();
    }

    /**
     * Looks the item up by title in the shadow's options menu, clicks it by id and then runs the
     * posted work. A missing title raises an AssertionError that names it.
     */
    private static void clickMenuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Climbs the parents until it meets a clickable view, since a row takes clicks on a container
     * above its text. Precondition: some ancestor is clickable.
     */
    private static View clickable(View view) {
        while (!view.isClickable())
            view = (View) view.getParent();
        return view;
    }

    /**
     * Forces an 800 by 4000 pixel layout so that a RecyclerView or list builds enough child rows
     * for the text searches to see. Without it the list has no children to search.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 4000);
    }

    /**
     * Depth-first search for the first TextView whose text has exactly the given content.
     * contentEquals lets styled text match a plain string, and null means nothing matched.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Returns the first RecyclerView met depth-first, or null.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private ProcessCheckProductFragment openIncome() {
        return open(OrmCheckType.Income);
    }

    /**
     * ContainerActivity is given the fragment class to host and gets the check type in a nested
     * bundle. After setup and an idle, the hosted fragment is the first in its manager.
     */
    private ProcessCheckProductFragment open(OrmCheckType checkType) {
        Bundle fragmentExtras = new Bundle();
        BundleHelper.put(null, fragmentExtras, "checkType", checkType);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("fragmentClasses", ProcessCheckProductFragment.class.getName())
                .putExtra("fragmentExtras", fragmentExtras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (ProcessCheckProductFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Polls up to 60 times, 50 ms apart, idling the main looper each time, which gives background
     * work about three seconds. If the condition never holds it returns quietly, and the assertion
     * that follows is what fails.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(application = NatiwatorKassaApp.class)
    public void aCheckOfTwoProductsIsPaidInCashAndByCardPrintedAndKept() throws Exception {
        // the app's own start: signed in and synced, the MainActivity that it starts shows its drawer's Income item
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // the permissions that it asks for at the start, answered
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission request is answered as cancelled so the activity gets its result before
        // the shown fragment is read.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        ProcessCheckProductFragment fragment = (ProcessCheckProductFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // The check held by the activity is the object each later step updates, so the assertions
        // read it directly.
        OrmCheck check = activity.getValue("object");
        // the row of buttons ends with "more"'s icon
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.bn_more)).getDrawable());

        // the milk by its barcode from the scanner
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000017"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, check.getProductItemList().size());
        assertEquals(OrmCurrencyNumber.valueOf("89.90"), check.getProductItemList().get(0).getPrice());

        // the bread picked on the product selection screen
        clickMenuItem(activity, activity.getString(R.string.msg_product_selection));
        // The menu click only records the request. The selection activity is built from its
        // intent, and its result is later passed back against the same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ProductItemSelectionActivity selection = Robolectric.buildActivity(ProductItemSelectionActivity.class, request.intent).setup().get();
        RecyclerView products = findRecycler(selection.findViewById(R.id.content_container));
        // The product list fills in the background, so the test waits for items before it lays out
        // and searches the list.
        waitFor(() -> products.getAdapter().getItemCount() > 0);
        layout(products);
        // The first click adds the bread and the second opens its line's details dialog, where 2
        // is entered. Dismissing the dialog keeps the entered quantity.
        clickable(findText(products, "Хлеб пшеничный")).performClick();
        ShadowLooper.idleMainLooper();
        clickable(findText(products, "Хлеб пшеничный")).performClick();
        ShadowLooper.idleMainLooper();
        // picked again: its line's details, two loaves
        OrmFragment list = (OrmFragment) selection.getSupportFragmentManager().findFragmentById(R.id.content_container)
                .getChildFragmentManager().findFragmentByTag("productListFragment");
        DialogFragment detail = list.getDialogFragment();
        ((EditText) detail.getView().findViewById(R.id.et_quantity)).setText("2");
        detail.dismiss();
        ShadowLooper.idleMainLooper();
        selection.findViewById(R.id.bn_complete).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The bread is the second line, after the scanned milk.
        assertEquals(2, check.getProductItemList().size());
        assertEquals(OrmDecimal.valueOf(2), check.getProductItemList().get(1).getQuantity());

        // three loaves, on the bread's line
        RecyclerView lines = findRecycler(fragment.getView().findViewById(R.id.content_container));
        layout(lines);
        assertNull(findText(lines, activity.getString(R.string.msg_check_product_items_empty)));
        // The row's text is the product name followed by its code. The dialog this row opens is
        // where 3 replaces 2.
        clickable(findText(lines, "Хлеб пшеничный, ХЛ-1")).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment line = fragment.getDialogFragment();
        ((EditText) line.getView().findViewById(R.id.et_quantity)).setText("3");
        line.dismiss();
        ShadowLooper.idleMainLooper();

        // a manual discount of 10 % on the check: 89.90 - 8.99 and 3 x 45.50 - 13.65
        fragment.getView().findViewById(R.id.bn_discount).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment discount = fragment.getDialogFragment();
        discount.getView().findViewById(R.id.bn_percent_10).performClick();
        discount.getView().findViewById(R.id.bn_apply).performClick();
        ShadowLooper.idleMainLooper();
        // Ten percent comes off each line, rounded to cents: 89.90 − 8.99 = 80.91, and 3 × 45.50 =
        // 136.50, less 13.65, gives 122.85. The check total is 203.76.
        assertEquals(OrmCurrencyNumber.valueOf("80.91"), check.getProductItemList().get(0).getAmountWithVat());
        assertEquals(OrmCurrencyNumber.valueOf("122.85"), check.getProductItemList().get(1).getAmountWithVat());

        // to the payment: 100 by card, 200 in cash
        fragment.getView().findViewById(R.id.bn_process).performClick();
        // Processing starts the payment screen after background work, so the test polls for the
        // recorded request instead of idling once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        request = shadowOf(activity).getNextStartedActivityForResult();
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_bank_card_amount)).setText("100");
        // not enough: refused with the sum left to pay
        payment.findViewById(R.id.bn_process).performClick();
        ShadowLooper.idleMainLooper();
        // 100 by card against 203.76 leaves 103.76, which the refusal message names, and the
        // screen stays open.
        assertNotNull(findText(payment.getWindow().getDecorView(), payment.getString(R.string.format_msg_not_enough, "103.76 Российский рубль")));
        assertFalse(payment.isFinishing());
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("200");
        ShadowLooper.idleMainLooper();
        // With 200 in cash the display shows the change: 100 + 200 − 203.76 = 96.24.
        assertEquals(payment.getString(R.string.msg_customer_display_odd_money) + " 96.24 Российский рубль",
                ((TextView) payment.findViewById(R.id.tv_current_value)).getText().toString());
        payment.findViewById(R.id.bn_process).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The payment result goes back to the check screen against the same request, which closes
        // and stores the check.
        shadowOf(activity).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        ShadowLooper.idleMainLooper();

        // kept closed, with its fiscal operation, and sent to the server
        OrmCheck saved = helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId());
        assertEquals(OrmCurrencyNumber.valueOf("203.76"), saved.getAmount());
        assertEquals(OrmCheckStatus.Closed, saved.getStatus());
        // the card's 100, and the cash less the change: 200 - 96.24
        assertEquals(OrmCurrencyNumber.valueOf("100"), OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(saved.getPaymentItemList(), OrmPaymentOptionType.Acquiring));
        // The stored cash is what remains after the change, 200 − 96.24 = 103.76, so card and cash
        // add up to the check's 203.76.
        assertEquals(OrmCurrencyNumber.valueOf("103.76"), OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(saved.getPaymentItemList(), OrmPaymentOptionType.Cash));
        assertNotNull(((FiscalOperationDao) helper.<FiscalOperationDao, OrmFiscalOperation>getDao(OrmFiscalOperation.class)).getByDocumentBase(saved));
        // sendPending pushes the stored check to the stub server, where it is then found by its
        // id.
        SyncJob.sendPending(helper);
        assertNotNull(server.getData().byId("Check", check.getId().toString()));

        // refunded on the sale: the refund pays back as the sale was paid
        ProcessCheckProductFragment refund = open(OrmCheckType.IncomeRefund);
        Activity refundActivity = refund.getActivity();
        refund.getView().findViewById(R.id.bn_document_base).performClick();
        pick(refundActivity, "Закрыт | Чек");
        OrmCheck refundCheck = ((ContainerActivity) refundActivity).getValue("object");
        assertEquals(check.getId(), refundCheck.getOwnerId());
        assertEquals(2, refundCheck.getProductItemList().size());
        refund.getView().findViewById(R.id.bn_process).performClick();
        waitFor(() -> shadowOf(refundActivity).peekNextStartedActivityForResult() != null);
        request = shadowOf(refundActivity).getNextStartedActivityForResult();
        payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // No amounts are typed here. The assertions below show that the refund's payment repeats
        // the sale's 100 by card and 103.76 in cash.
        payment.findViewById(R.id.bn_process).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        saved = helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(refundCheck.getId());
        assertEquals(OrmCheckType.IncomeRefund, saved.getType());
        // each numbered as it was first kept: the sale, then its refund
        String today = DateTimeHelper.dateFormat(DateTime.now());
        // The sale's text carries number 1 and the refund's number 2, both with today's date, so
        // checks are numbered in the order they are stored.
        assertEquals("Чек № 1 от " + today, check.toString());
        assertEquals("Чек № 2 от " + today, saved.toString());
        assertEquals(OrmCurrencyNumber.valueOf("100"), OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(saved.getPaymentItemList(), OrmPaymentOptionType.Acquiring));
        assertEquals(OrmCurrencyNumber.valueOf("103.76"), OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(saved.getPaymentItemList(), OrmPaymentOptionType.Cash));
    }

    @Test
    public void anEmptyCheckIsNotPaid() throws Exception {
        ProcessCheckProductFragment fragment = openIncome();
        // With no lines, process shows a message and starts no payment request.
        fragment.getView().findViewById(R.id.bn_process).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(fragment.getActivity().getWindow().getDecorView(), "Добавьте товар в чек"));
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivityForResult());
    }

    private static void pick(Activity from, String text) throws Exception {
        // Picks without clicking any menu item, since 0 skips the menu click.
        pick(from, 0, text);
    }

    /**
     * The activity that the screen starts for a result, built, its menu's item clicked (if not 0),
     * its first list's row with the text clicked, and its result handed back.
     */
    private static void pick(Activity from, int menuItem, String text) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ContainerActivity.class, request.intent).setup().get();
        if (menuItem != 0)
            shadowOf(picker).clickMenuItem(menuItem);
        View root = picker.getWindow().getDecorView();
        // The layout is redone on each poll, because rows arrive after loading and exist as views
        // only after a layout.
        waitFor(() -> {
            layout(root);
            return findText(root, text) != null;
        });
        clickable(findText(root, text)).performClick();
        // The row click finishes the picker; its result code and intent are then delivered to the
        // screen that asked.
        waitFor(picker::isFinishing);
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCheckWithItsPartnerWaitsAsPendingGoesToTheKitchenAndIsTakenUpAgain() throws Exception {
        ProcessCheckProductFragment fragment = openIncome();
        ContainerActivity activity = (ContainerActivity) fragment.getActivity();
        OrmCheck check = activity.getValue("object");
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000017"));
        ShadowLooper.idleMainLooper();
        fragment.getView().findViewById(R.id.bn_partner_info).performClick();
        // Picking the partner from the list sets it on the check the screen holds.
        pick(activity, "Петрова Анна Сергеевна");
        assertEquals("Петрова Анна Сергеевна", check.getPartner().getName());

        // a kitchen printer (network ESC/POS) on this machine
        java.net.ServerSocket kitchen = new java.net.ServerSocket(0);
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (java.net.Socket socket = kitchen.accept()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; )
                    synchronized (printed) { printed.write(buffer, 0, n); }
            } catch (java.io.IOException ignored) {
            }
        });
        reader.start();
        Equipment printer = EquipmentHelper.instance().getAvailableByClass(KitchenPrinter.class);
        // The address and port are committed synchronously before the printer is enabled, so
        // enabling it uses the local socket.
        helper.getPreferences().edit().putString("equipment_KitchenPrinter_address", "127.0.0.1").putString("equipment_KitchenPrinter_port", String.valueOf(kitchen.getLocalPort())).commit();
        EquipmentHelper.instance().enableEquipment(printer, helper);

        // put aside: a new check takes the screen, the first one is kept pending
        fragment.getView().findViewById(R.id.bn_more).performClick();
        clickPopupItem("Отложить чек");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // and sent to the kitchen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The received bytes are decoded as CP866 and polled until the milk's name arrives, since
        // printing runs off the main thread.
        waitFor(() -> {
            synchronized (printed) {
                return new String(printed.toByteArray(), java.nio.charset.Charset.forName("CP866")).contains("Молоко 3,2% 1 л");
            }
        });
        String order = new String(printed.toByteArray(), java.nio.charset.Charset.forName("CP866"));
        assertTrue(order.contains("ЗАКАЗ НА КУХНЮ"));
        assertFalse(order.contains("[R]"));
        kitchen.close();
        // The screen now holds a new empty check, while the first one is stored as Pending.
        OrmCheck next = activity.getValue("object");
        assertTrue(next.getProductItemList().isEmpty());
        assertEquals(OrmCheckStatus.Pending, helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId()).getStatus());

        // taken up again from the pending checks
        fragment.getView().findViewById(R.id.bn_more).performClick();
        clickPopupItem("Отложенные чеки");
        // Picking from the pending list loads the first check, with its line and partner, back
        // into the screen.
        pick(activity, "Отложен | Чек");
        OrmCheck taken = activity.getValue("object");
        assertEquals(check.getId(), taken.getId());
        assertEquals(1, taken.getProductItemList().size());
        assertEquals("Петрова Анна Сергеевна", taken.getPartner().getName());
    }

    @Test
    public void aCheckPutAsideOnAnotherTillIsFetchedWithThePendingChecksAndTakenUp() throws Exception {
        // With pending-check sync on, a pending check written only to the server can be fetched by
        // the list's refresh.
        OrmPreferences.SyncPendingChecks.set(true);
        // openCheck gives a new income check. Its one line gets the product, quantity 1 and price
        // 89.90, and updateProductItemAmount fills the derived amounts before the check is turned
        // into JSON.
        OrmCheck aside = CashRegisterHelper.instance().openCheck(OrmCheckType.Income).blockingGet();
        OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
        item.setId(java.util.UUID.randomUUID());
        item.setProduct(helper.<ModelDao<OrmProduct>, OrmProduct>getDao(OrmProduct.class).queryForEq("name", "Молоко 3,2% 1 л").get(0));
        item.setQuantity(OrmDecimal.valueOf(1));
        item.setPrice(OrmCurrencyNumber.valueOf("89.90"));
        OrmCheck.OrmProductItem.updateProductItemAmount(item, true);
        aside.getProductItemList().add(item);
        aside.setStatus(OrmCheckStatus.Pending);
        com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
        rows.add(ModelJson.toJson(aside));
        // The check is upserted as JSON rows straight into the server's data, so the local
        // database lacks it until the refresh.
        server.getData().upsert("Check", rows);

        ProcessCheckProductFragment fragment = openIncome();
        ContainerActivity activity = (ContainerActivity) fragment.getActivity();
        fragment.getView().findViewById(R.id.bn_more).performClick();
        clickPopupItem("Отложенные чеки");
        // The picker's refresh item is clicked before the row is looked for, and that refresh is
        // what fetches the server's pending check.
        pick(activity, R.id.action_refresh, "Отложен | Чек");
        OrmCheck taken = activity.getValue("object");
        assertEquals(aside.getId(), taken.getId());
        assertEquals(1, taken.getProductItemList().size());
    }

    @Test
    public void theCheckTakesANoteAndAPriceTypeRefusesAnUnknownBarcodeAndIsPaidInPartByAGiftCard() throws Exception {
        // Switched on before the screen opens, since the price type popup item is used below.
        OrmPreferences.AllowProductItemChangePriceType.set(true);
        ProcessCheckProductFragment fragment = openIncome();
        ContainerActivity activity = (ContainerActivity) fragment.getActivity();
        OrmCheck check = activity.getValue("object");

        // This barcode matches no product, so the screen shows the not-found message with the code
        // and adds no line.
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000999"));
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.format_msg_barcode_not_found, "4600000000999")));
        assertTrue(check.getProductItemList().isEmpty());

        fragment.getView().findViewById(R.id.bn_check_note).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment note = fragment.getDialogFragment();
        ((EditText) note.getView().findViewById(R.id.et_note)).setText("Без пакета");
        note.getView().findViewById(R.id.bn_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Без пакета", check.getNote());

        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000017"));
        ShadowLooper.idleMainLooper();
        OrmCheck.OrmProductItem milk = check.getProductItemList().get(0);
        // The price type is cleared first, so the one seen after the pick can only come from the
        // pick; the price stays 89.90.
        milk.setPriceType(null);
        fragment.getView().findViewById(R.id.bn_more).performClick();
        clickPopupItem("Изменить вид цены");
        pick(activity, "Розничная");
        assertEquals("Розничная", milk.getPriceType().getName());
        assertEquals(OrmCurrencyNumber.valueOf("89.90"), milk.getPrice());

        fragment.getView().findViewById(R.id.bn_process).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        // the seed's gift card of 50 on its tab (its scan), the rest in cash
        TabLayout tabs = payment.findViewById(R.id.tabs);
        // The tab is checked by its text before it is selected, so a change in tab order fails
        // here rather than later.
        assertEquals(payment.getString(R.string.enum_payment_option_type_gift_card), tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        ((ProcessCheckPaymentGiftCardFragment) payment.getValue("giftCardFragment")).onCameraBarcodeScanned(new ScannerEquipment.OnDataReceived(null, "2000000000015"));
        List<OrmCheck.OrmPaymentItem> giftCards = payment.getValue("giftCardPaymentItemList");
        waitFor(() -> !giftCards.isEmpty());
        assertEquals(OrmCurrencyNumber.valueOf(50), giftCards.get(0).getGiftCardAmount());
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        // with the card paying all besides, «all in cash» leaves no cash rather than a negative one
        ((EditText) payment.findViewById(R.id.et_bank_card_amount)).setText("89.90");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_a_payment).performClick();
        assertEquals(0, payment.<OrmCheck.OrmPaymentItem>getValue("cashPaymentItem").getAmount().compareTo(OrmCurrencyNumber.ZERO));
        ((EditText) payment.findViewById(R.id.et_bank_card_amount)).setText("0");
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("39.90");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // at the server the card has nothing left
        SyncJob.sendPending(helper);
        // After sending, the server's GiftCardValue balance has signum 0, so all 50 was written
        // off.
        assertEquals(0, StubData.number(server.getData().balance("GiftCardValue", null, null).get(0).getAsJsonObject(), "amount").signum());
    }

    @Test
    public void aLoyaltyCardGivesItsDiscountAndItsBonusPointsPayPartOfTheCheck() throws Exception {
        ProcessCheckProductFragment fragment = openIncome();
        ContainerActivity activity = (ContainerActivity) fragment.getActivity();
        OrmCheck check = activity.getValue("object");
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600000000017"));
        ShadowLooper.idleMainLooper();
        fragment.getView().findViewById(R.id.bn_loyalty_card).performClick();
        // The card picked by its number is set on the check.
        pick(activity, "0001");
        assertEquals("0001", check.getLoyaltyCard().getCardNumber());

        // the server's loyalty rules: 5 % off, shown with the card's bonus balance
        fragment.getView().findViewById(R.id.bn_apply_loyalty_policy).performClick();
        waitFor(() -> fragment.getDialogFragment() != null);
        assertNotNull(findText(fragment.getDialogFragment().getView(), "Скидка 5% и 3% бонусами по карте"));
        // Five percent off 89.90 is 4.495, and the line comes to 85.40.
        assertEquals(OrmCurrencyNumber.valueOf("85.40"), check.getProductItemList().get(0).getAmountWithVat());
        fragment.getDialogFragment().dismiss();
        ShadowLooper.idleMainLooper();
        // the line's dialog shows the discount in percents
        RecyclerView lines = findRecycler(fragment.getView().findViewById(R.id.content_container));
        layout(lines);
        clickable(findText(lines, "Молоко 3,2% 1 л, МЛ-1")).performClick();
        ShadowLooper.idleMainLooper();
        // The line dialog's automatic discount field shows the same 5 %.
        assertEquals("5 %", ((TextView) fragment.getDialogFragment().getView().findViewById(R.id.et_auto_discount_percent)).getText().toString());
        fragment.getDialogFragment().dismiss();
        ShadowLooper.idleMainLooper();

        // to the payment
        fragment.getView().findViewById(R.id.bn_process).performClick();
        // the rules' messages are shown on the way to the payment
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Скидка 5% и 3% бонусами по карте", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        // the card's points can pay: the bonus tab with the card's balance
        TabLayout tabs = payment.findViewById(R.id.tabs);
        assertEquals(payment.getString(R.string.enum_payment_option_type_bonus_point), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The card's bonus balance of 150, shown converted to money.
        assertEquals("150.00 Российский рубль", ((TextView) payment.findViewById(R.id.et_bonus_point_balance_converted)).getText().toString());

        // 20 points and the cash pay it: the rules, applied again, keep the check at 85.40
        ((EditText) payment.findViewById(R.id.et_bonus_point_outcome_converted)).setText("20");
        // 20 is entered on the bonus tab, then 65.40 in cash: 20 + 65.40 pays the 85.40 check.
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("65.40");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The stored amount stays 85.40 after the points, so the points pay part of the check
        // rather than lower it.
        assertEquals(OrmCurrencyNumber.valueOf("85.40"), helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId()).getAmount());
        // sent: the card's bonus report shows 150 less the 20 written off plus the 2.56 earned (3 % of 85.40)
        SyncJob.sendPending(helper);
        List<String> bonuses = ReportsTest.cardReport(LoyaltyCardActivity.class, check.getLoyaltyCard(), "Бонусы");
        // The report lists each value after its title. The bonus figure is 150 − 20 + 2.56 =
        // 132.56, where 3 % of 85.40 is 2.562.
        assertEquals("132.56", bonuses.get(bonuses.indexOf("Бонусная программа") + 1));
    }

    @Test
    public void aMarkedProductAsksForItsCodeWhichTheRegisterChecksAndPrints() throws Exception {
        // the register's driver, which checks a marking code before its receipt takes it
        EquipmentHelper.closeHelper();
        UniversalAtolCashRegister register = new UniversalAtolCashRegister(helper, new Fptr(RuntimeEnvironment.getApplication()));
        EquipmentHelper.openHelper(helper, Arrays.asList(register)).enableEquipment(register, helper);
        ProcessCheckProductFragment fragment = openIncome();
        ContainerActivity activity = (ContainerActivity) fragment.getActivity();
        OrmCheck check = activity.getValue("object");

        // the marked product by its barcode: its code is asked for, and scanned
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null, "4600439931256"));
        ShadowLooper.idleMainLooper();
        // Scanning this product opens a marking dialog, where the asked-for code is scanned next.
        assertTrue(fragment.getDialogFragment() instanceof ProcessCheckMarkingDialog);
        ElderenPlatform.instance().getEventBus().post(new ScannerEquipment.OnDataReceived(null,
                "0104600439931256215Ym-AbcDef12x\u001D91EE10\u001D92AbCdEfGhIjKlMnOpQrStUvWxYz0123456789+/abcdef"));
        ShadowLooper.idleMainLooper();
        // The scanned code's serial is stored on the check's first package barcode item.
        assertEquals("5Ym-AbcDef12x", check.getPackageBarcodeItemList().get(0).getSerial());

        // paid in cash: the register checks the code and prints the receipt with it
        fragment.getView().findViewById(R.id.bn_process).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ProcessCheckPaymentActivity payment = Robolectric.buildActivity(ProcessCheckPaymentActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) payment.findViewById(R.id.et_cash_amount)).setText("250");
        ShadowLooper.idleMainLooper();
        payment.findViewById(R.id.bn_process).performClick();
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The driver's log under tag Fptr holds a line that starts with the product's name and 1 x
        // 250, which shows the receipt line reached the driver.
        assertTrue(ShadowLog.getLogsForTag("Fptr").stream().anyMatch(log -> log.msg.startsWith("Сигареты «Тест» 1 x 250")));
        // The stored item has its marking parameters filled after payment.
        assertNotNull(helper.<ModelDao<OrmCheck>, OrmCheck>getDao(OrmCheck.class).queryForId(check.getId()).getPackageBarcodeItemList().get(0).getImcParams());
    }

    /** Clicks the item with the title in the popup menu shown last. */
    private static void clickPopupItem(String title) {
        // Idles first, so the popup that the previous click posted is shown.
        ShadowLooper.idleMainLooper();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) findList(window.getContentView());
        // The list is laid out so getChildAt returns the row view passed to performItemClick.
        // Titles match by prefix, and a missing one raises an AssertionError that names it.
        layout(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString().startsWith(title)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search for the first ListView in the popup's content, or null.
     */
    private static View findList(View view) {
        if (view instanceof ListView)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

}
