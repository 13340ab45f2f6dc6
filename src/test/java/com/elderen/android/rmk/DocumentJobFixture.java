/*
 * Builds, inside one Robolectric application, a fresh tenant account and fills its database with
 * an organization, a cash register, a warehouse, an employee who owns the account, and two goods.
 * It then opens CashRegisterHelper and enables an emulator register as the only equipment. Tests
 * use store to add rows, sell to run a whole cash sale, host to show a fragment in
 * ContainerActivity, and shows and await to check the screen. helper comes from startAccount, so
 * every DAO call follows the account's start. close must run after each test because the helpers
 * it closes are reached through static instances.
 */
package com.elderen.android.rmk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.core.controllers.PrintTemplateController;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The account that the document jobs' tests work in: an organization, its cash register on the
 * emulator, a warehouse, the cashier (the account's owner) and two goods; and the app's hosting of a
 * screen (ContainerActivity with the fragment, as the drawer opens it).
 */
public class DocumentJobFixture {
    /**
     * The cast requires the test to run with NatiwatorApp, or a subclass, as its application.
     */
    public final NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
    public final ProjectHelper helper;
    public final OrmOrganization organization = new OrmOrganization();
    public final OrmCashRegister cashRegister = new OrmCashRegister();
    public final OrmWarehouse warehouse = new OrmWarehouse();
    public final OrmEmployee employee = new OrmEmployee();
    public final OrmProduct tea = new OrmProduct();
    public final OrmProduct bread = new OrmProduct();

    public DocumentJobFixture() throws Exception {
        OrmTenantAccount account = new OrmTenantAccount();
        // A random id gives every fixture a distinct account.
        account.setId(UUID.randomUUID());
        account.setName("Магазин");
        // The employee's id is fixed before the account names it as owner. store keeps this id
        // later, because store assigns an id only when it is null.
        employee.setId(UUID.randomUUID());
        account.setOwnerId(employee.getId().toString());
        // openAccount prepares the account and startAccount returns the helper that every DAO and
        // controller below is taken from.
        helper = app.startAccount(app.openAccount(account));
        // the print templates, as NatiwatorKassaApp's database observer registers them
        if (helper.getController(OrmPrintTemplate.class) == null) {
            PrintTemplateDao printTemplateDao = DaoManager.createDao(helper.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class);
            helper.registerController(new PrintTemplateController(helper, OrmPrintTemplate.class, printTemplateDao));
            // The DAO is created and its controller registered first, then the table is created if
            // missing, and the DAO is set up last so that setup meets an existing table.
            TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class);
            printTemplateDao.setup();
        }
        // Preferences are bound to this account's helper once its controllers are in place.
        OrmPreferences.init(helper);
        organization.setName("ООО Ромашка");
        organization.setItn("7701234567");
        // Prices on this organization's checks are treated as VAT-inclusive.
        organization.setAmountIncludeVat(true);
        store(organization);
        cashRegister.setName("Касса 1");
        cashRegister.setOrganization(organization);
        store(cashRegister);
        warehouse.setName("Торговый зал");
        store(warehouse);
        employee.setName("Кассир");
        employee.setOrganization(organization);
        employee.setCashRegister(cashRegister);
        employee.setWarehouse(warehouse);
        store(employee);
        // Both goods share every setting except the name, which is chosen by identity: tea gets
        // the first name and bread the second.
        for (OrmProduct product : new OrmProduct[]{tea, bread}) {
            product.setName(product == tea ? "Чай" : "Хлеб");
            product.setType(OrmProductType.Goods);
            product.setVatRate(OrmVatRate.NoVat);
            product.setUseFeatureOption(OrmUseFeatureOption.NotUsed);
            store(product);
        }
        // CashRegisterHelper is opened for the app. The emulator register is then built on this
        // account's helper and passed as the only device, and that same device is enabled.
        CashRegisterHelper.openHelper(app);
        EmulatorCashRegister register = new EmulatorCashRegister(helper);
        EquipmentHelper.openHelper(helper, Collections.singletonList(register)).enableEquipment(register, helper);
    }

    /**
     * Inserts a new row through the DAO registered for the model's runtime class and returns the
     * same object. A model without an id gets a random one first. create always inserts, so store
     * is meant for models not yet saved.
     */
    public <T extends OrmModel> T store(T model) throws SQLException {
        @SuppressWarnings("unchecked")
        ModelDao<T> dao = (ModelDao<T>) helper.getDao(model.getClass());
        if (model.getId() == null)
            model.setId(UUID.randomUUID());
        dao.create(model);
        return model;
    }

    /** A sale of one piece for cash through CashRegisterHelper (the shift opened first), closed and printed. */
    public OrmCheck sell(OrmProduct product, String price) {
        CashRegisterHelper cashRegisterHelper = CashRegisterHelper.instance();
        cashRegisterHelper.openCashRegisterShift().blockingGet();
        OrmCheck check = cashRegisterHelper.openCheck(OrmCheckType.Income).blockingGet();
        OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
        item.setId(UUID.randomUUID());
        item.setProduct(product);
        item.setQuantity(OrmDecimal.valueOf("1"));
        item.setPrice(OrmCurrencyNumber.valueOf(price));
        // The item's amount is computed from its quantity and price here, because the check total
        // below is set by hand.
        OrmCheck.OrmProductItem.updateProductItemAmount(item, true);
        check.getProductItemList().add(item);
        OrmCheck.OrmPaymentItem payment = new OrmCheck.OrmPaymentItem();
        payment.setId(UUID.randomUUID());
        payment.setPaymentOptionType(OrmPaymentOptionType.Cash);
        payment.setAmount(OrmCurrencyNumber.valueOf(price));
        check.getPaymentItemList().add(payment);
        check.setAmount(OrmCurrencyNumber.valueOf(price));
        // closeCheck returns the check as the register closed it, which the caller receives
        // instead of the local object.
        return cashRegisterHelper.closeCheck(check).blockingGet();
    }

    /**
     * Helpers close in the reverse order of opening: equipment, cash register, project. The
     * platform's account is cleared before the platform helper itself closes.
     */
    public void close() throws SQLException {
        EquipmentHelper.closeHelper();
        CashRegisterHelper.closeHelper();
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
    }

    /** The fragment in ContainerActivity with the given arguments (key, value, ...), as the drawer opens it. */
    @SuppressWarnings("unchecked")
    public <F extends Fragment> F host(Class<F> fragmentClass, Object... arguments) {
        Bundle fragmentExtras = new Bundle();
        // An odd number of arguments makes the last key lack a value, and arguments[i + 1] then
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2)
            BundleHelper.put(null, fragmentExtras, (String) arguments[i], arguments[i + 1]);
        Intent intent = new Intent(app, ContainerActivity.class)
                .putExtra("fragmentClasses", new String[]{fragmentClass.getName()})
                .putExtra("fragmentExtras", fragmentExtras);
        FragmentActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragmentClass.isInstance(fragment))
                return (F) fragment;
        // Failing with an AssertionError reports a missing fragment as a test failure rather than
        // returning null.
        throw new AssertionError(fragmentClass.getSimpleName() + " is not shown");
    }

    /** Whether a visible text view under the view shows the text (a snackbar's message, a row). */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Idles the main looper until the condition holds (work on the io threads), at most 5 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
