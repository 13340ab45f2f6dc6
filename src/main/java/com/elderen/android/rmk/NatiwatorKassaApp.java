/*
 * Sets up a point-of-sale application: at start-up it registers a ProjectHelper observer whose
 * callbacks shape each project database and the equipment that uses it. Configuration registers
 * the print-template controller, turns on synchronization for the listed catalogs, documents and
 * registers, and sets create and edit rights and caching on some DAOs. Opening a database
 * initializes preferences, the cash-register helper and the list of equipment drivers. Upgrades
 * add missing document columns and clear print templates. Account events launch the main screen,
 * add lookup indexes and enable test-mode settings, while account close and termination shut down
 * the static helpers.
 */
package com.elderen.android.rmk;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.rmk.core.controllers.PrintTemplateController;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.rmk.equipment.AtolNonFiscalCashRegister;
import com.elderen.android.rmk.equipment.AtolNonFiscalCashRegisterService;
import com.elderen.android.rmk.equipment.KitchenPrinter;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegister;
import com.elderen.android.rmk.equipment.UniversalAtolCashRegisterService;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.activities.MainActivity;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.COMScanner;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.equipment.impl.Epson2x20CustomerDisplay;
import com.elderen.android.sdk.equipment.impl.MassaKScales;
import com.elderen.android.sdk.equipment.impl.UsbAtolMartaScales;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountStarted;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NatiwatorKassaApp extends NatiwatorApp {

    @Override
    public void onCreate() {
        // The base application is initialized before the observer is registered, so the observer
        // is attached to a helper layer that has already been set up.
        super.onCreate();

        getApplicationContext();

        // One anonymous observer serves every database callback, and each callback receives the
        // ProjectHelper of the project whose database is involved.
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {

            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                // Schema version reported to ProjectHelper for this application; onDatabaseUpgrade
                // receives the old and new versions as integers.
                return 3;
            }

            // No application-specific work is done when the database is first created.
            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {

            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {

                // ORMLite's DaoManager builds the DAO from the connection source; the cast
                // succeeds only if the DAO class configured for OrmPrintTemplate is
                // PrintTemplateDao, otherwise a ClassCastException ends configuration here.
                PrintTemplateDao printTemplateDao = (PrintTemplateDao) DaoManager.createDao(projectHelper.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class);
                // Registering this controller makes getDao(OrmPrintTemplate.class) able to return
                // the template DAO, which the upgrade step relies on before clearing templates.
                projectHelper.registerController(new PrintTemplateController(projectHelper, OrmPrintTemplate.class, printTemplateDao));

                // Every controller from here to the OrmSale line is flagged for synchronization;
                // each lookup assumes a controller is already registered for that model.
                projectHelper.getController(OrmCashBox.class).setSynchronize(true);
                projectHelper.getController(OrmCashRegister.class).setSynchronize(true);
                projectHelper.getController(OrmCashRegisterDistribution.class).setSynchronize(true);
                projectHelper.getController(OrmContactKind.class).setSynchronize(true);
                projectHelper.getController(OrmCoupon.class).setSynchronize(true);
                projectHelper.getController(OrmCouponKind.class).setSynchronize(true);
                projectHelper.getController(OrmCurrency.class).setSynchronize(true);
                projectHelper.getController(OrmEmployee.class).setSynchronize(true);
                projectHelper.getController(OrmIdentityCard.class).setSynchronize(true);
                projectHelper.getController(OrmLoyaltyCard.class).setSynchronize(true);
                projectHelper.getController(OrmLoyaltyCardKind.class).setSynchronize(true);
                projectHelper.getController(OrmLoyaltyPolicy.class).setSynchronize(true);
                projectHelper.getController(OrmLoyaltyProgram.class).setSynchronize(true);
                projectHelper.getController(OrmOrganization.class).setSynchronize(true);
                projectHelper.getController(OrmPartner.class).setSynchronize(true);
                projectHelper.getController(OrmPartnerContract.class).setSynchronize(true);
                projectHelper.getController(OrmPaymentOption.class).setSynchronize(true);
                projectHelper.getController(OrmPriceType.class).setSynchronize(true);
                projectHelper.getController(OrmProduct.class).setSynchronize(true);
                projectHelper.getController(OrmProductFeature.class).setSynchronize(true);
                projectHelper.getController(OrmProductKind.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnit.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnitPackageSet.class).setSynchronize(true);
                projectHelper.getController(OrmGiftCardKind.class).setSynchronize(true);
                projectHelper.getController(OrmSerialNumber.class).setSynchronize(true);
                projectHelper.getController(OrmWarehouse.class).setSynchronize(true);

                // Stored files are synchronized together with the catalog data.
                projectHelper.getController(OrmFile.class).setSynchronize(true);

                projectHelper.getController(OrmCashRegisterShift.class).setSynchronize(true);
                // These two controllers are looked up by name string instead of by class.
                projectHelper.getController("OrmCheck").setSynchronize(true);
                projectHelper.getController("OrmCheckRefund").setSynchronize(true);
                projectHelper.getController(OrmMovementOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmCustomerOrder.class).setSynchronize(true);
                projectHelper.getController(OrmSalesReport.class).setSynchronize(true);

                projectHelper.getController(OrmConstant.class).setSynchronize(true);
                projectHelper.getController(OrmCurrencyRate.class).setSynchronize(true);
                projectHelper.getController(OrmFiscalOperation.class).setSynchronize(true);

                projectHelper.getController(OrmContactInformation.class).setSynchronize(true);
                projectHelper.getController(OrmProductBarcode.class).setSynchronize(true);
                projectHelper.getController(OrmProductInStock.class).setSynchronize(true);
                projectHelper.getController(OrmProductPrice.class).setSynchronize(true);
                projectHelper.getController(OrmSale.class).setSynchronize(true);

                // Loyalty cards may be created locally but not edited, whereas partners, product
                // movements and contact information below allow both.
                projectHelper.getController(OrmLoyaltyCard.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmLoyaltyCard.class).getDao().setCanEdit(false);

                projectHelper.getController(OrmPartner.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmPartner.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmMovementOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmMovementOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmContactInformation.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmContactInformation.class).getDao().setCanEdit(true);

                // Turns on ORMLite's object cache for customer orders and partners, so objects
                // read again by id can be served from memory.
                projectHelper.getDao(OrmCustomerOrder.class).setObjectCache(true);
                projectHelper.getDao(OrmPartner.class).setObjectCache(true);
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {

                // Called only to create the cash-register helper singleton before preferences and
                // equipment are set up; the returned instance is not kept.
                CashRegisterHelper.instance();

                // Preferences are initialized with this project before any driver is constructed.
                OrmPreferences.init(projectHelper);
                // Raw list of driver objects, each built with the same ProjectHelper; it becomes
                // the set of equipment EquipmentHelper can offer.
                List equipmentList = new ArrayList<>();
                equipmentList.add(new UniversalAtolCashRegister(projectHelper));
                equipmentList.add(new UniversalAtolCashRegisterService(projectHelper));
                equipmentList.add(new AtolNonFiscalCashRegister(projectHelper));
                equipmentList.add(new AtolNonFiscalCashRegisterService(projectHelper));
                equipmentList.add(new Epson2x20CustomerDisplay(projectHelper));
                equipmentList.add(new KitchenPrinter(projectHelper));
                equipmentList.add(new UsbAtolMartaScales(projectHelper));
                equipmentList.add(new MassaKScales(projectHelper));
                equipmentList.add(new COMScanner(projectHelper));

                // The emulator is included among the available drivers so OnAccountStarted can
                // find it with getAvailableByClass and enable it for test-mode clients.
                equipmentList.add(new EmulatorCashRegister(projectHelper));

                // Opens the equipment helper for this project using all ten drivers above.
                EquipmentHelper.openHelper(projectHelper, equipmentList);

            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) throws SQLException {
                // The version checks are separate ifs, not else-ifs, so the steps build on one
                // another: a database at version 2 runs all three blocks, one at 9 runs only the
                // last, and one at 12 runs none.
                if (oldVersion <= 2) {

                    // Walks every registered controller and changes only tables whose data class
                    // is OrmDocument or a subclass of it; controllers without a DAO are skipped.
                    for (ModelController controller : projectHelper.getControllerList()) {
                        ModelDao dao = controller.getDao();
                        if (dao != null && OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
                            TableInfo tableInfo = dao.getTableInfo();

                            // Each column is added only if it is missing, so a table that already
                            // has it is left unchanged and no duplicate-column error is raised.
                            if (!projectHelper.getDatabaseHelper().isColumnExists(sqLiteDatabase, tableInfo.getTableName(), "responsible_type")) {
                                // The table name is back-quoted so that unusual table names remain
                                // valid SQL; the format has only %s, so the locale does not change
                                // the text.
                                dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_type` VARCHAR;", tableInfo.getTableName()));
                            }

                            if (!projectHelper.getDatabaseHelper().isColumnExists(sqLiteDatabase, tableInfo.getTableName(), "responsible_id")) {
                                dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_id` VARCHAR;", tableInfo.getTableName()));
                            }
                        }
                    }
                }

                if (oldVersion <= 8) {

                    // Deletes every stored print template, so templates saved under older versions
                    // are removed; the null check covers a project with no template DAO.
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);
                    if (printTemplateDao != null) {
                        printTemplateDao.deleteBuilder().delete();
                    }
                }

                if (oldVersion <= 11) {

                    // The same wipe is repeated for databases up to 11; a database at 8 or below
                    // runs both deletions, and the second one finds nothing left to delete.
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);
                    if (printTemplateDao != null) {
                        printTemplateDao.deleteBuilder().delete();
                    }
                }
            }

        });
    }

    @Override
    public void onTerminate() {

        // Helpers are closed in this order; an SQLException from one skips the helpers after it,
        // the trace is printed, and super.onTerminate still runs.
        try {
            ProjectHelper.closeHelper();
            PlatformHelper.closeHelper();
            EquipmentHelper.closeHelper();
            CashRegisterHelper.closeHelper();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        super.onTerminate();
    }

    @Subscribe
    public void OnAccountStarted(OnAccountStarted event) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, and CLEAR_TASK removes the existing back stack so MainActivity starts a fresh
        // task.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        try {
            // The project comes from the event, so the indexes and preferences apply to the
            // account that has just started.
            ProjectHelper projectHelper = event.getProjectHelper();
            ProductInStockDao productInStockDao = (ProductInStockDao) projectHelper.getDao(OrmProductInStock.class);
            // IF NOT EXISTS lets this run on every account start without error; the index covers
            // lookups of stock by product and warehouse.
            productInStockDao.executeRaw("CREATE INDEX IF NOT EXISTS product_in_stock_product_warehouse_idx ON product_in_stock (product, warehouse);");

            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
            // Composite index for price lookups by product, feature and price type.
            productPriceDao.executeRaw("CREATE INDEX IF NOT EXISTS product_price_product_feature_pricetype_idx ON product_price (product, feature, price_type);");

            // The cast assumes the account is an OrmTenantAccount; a null account skips the
            // test-mode handling but leaves the indexes in place.
            OrmTenantAccount tenantAccount = (OrmTenantAccount) projectHelper.getAccount();
            if (tenantAccount != null) {
                OrmTenantClient tenantClient = tenantAccount.getTenantClient();
                // Only clients in test mode get the permissive settings and the emulated cash
                // register; other clients keep their current preferences.
                if (tenantClient != null && tenantClient.isTestMode()) {
                    // Each preference is set to true for this project, so cash in and out, price
                    // and discount changes, stock, cash control, collection and pending-check
                    // options are all on.
                    OrmPreferences.AllowCheckIncome.set(projectHelper, true);
                    OrmPreferences.AllowCheckOutcome.set(projectHelper, true);
                    OrmPreferences.AllowCreateReceiptCustomerOrder.set(projectHelper, true);
                    OrmPreferences.AllowProductInStock.set(projectHelper, true);
                    OrmPreferences.AllowProductItemChangePriceType.set(projectHelper, true);
                    OrmPreferences.AllowProductItemChangePrice.set(projectHelper, true);
                    OrmPreferences.AllowProductItemManualDiscount.set(projectHelper, true);
                    OrmPreferences.ControlCashRegisterCash.set(projectHelper, true);
                    OrmPreferences.PerformCashRegisterCollectionCash.set(projectHelper, true);
                    OrmPreferences.SyncPendingChecks.set(projectHelper, true);
                    OrmPreferences.CreatePendingChecksAsCommon.set(projectHelper, true);

                    try {
                        EquipmentHelper equipmentHelper = EquipmentHelper.instance();
                        // Looks up the emulator among the drivers passed to openHelper; a null
                        // result means none is available and nothing is enabled.
                        EmulatorCashRegister emulatorCashRegister = (EmulatorCashRegister) equipmentHelper.getAvailableByClass(EmulatorCashRegister.class);
                        if (emulatorCashRegister != null) {
                            equipmentHelper.enableEquipment(emulatorCashRegister, projectHelper);
                        }
                    } catch (IOException ex) {
                        // An IOException from enabling the emulator is caught here, so the
                        // preferences already set stay in effect.
                        ex.printStackTrace();
                    }
                }
            }

        } catch (SQLException ex) {
            // An SQLException from index creation or from setting a preference skips the remaining
            // steps; MainActivity has already been started by then.
            ex.printStackTrace();
        }

    }

    @Override
    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {
        // The base class handles the account close first, and the equipment helper opened in
        // onDatabaseOpen is closed afterwards.
        super.OnAccountClosed(event);

        EquipmentHelper.closeHelper();
    }
}
