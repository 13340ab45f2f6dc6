/*
 * Sets up the platform when the process starts and wires the data layer of the business apps.
 * Creation initialises the platform and subscribes this object to the platform's event bus. It
 * registers the tenant-account controller on the platform's own database, then adds an observer
 * that fills every account database with one controller per business model while that database is
 * configured. Tenant accounts live in the platform database, while catalogs, documents and
 * registers live in each account's database, reached through a ProjectHelper. openAccount stores
 * an account and makes it current, startAccount opens the account's database, and closing comes
 * back as an event to OnAccountClosed.
 */
package com.elderen.android.natiwator.sdk;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashBoxController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashRegisterController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashRegisterDistributionController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ConstantController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ContactKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CouponController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CouponKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CurrencyController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.EmployeeController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.GiftCardKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.IdentityCardController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyCardController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyCardKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyProgramController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.OrganizationController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PartnerContractController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PartnerController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PaymentOptionController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PriceTypeController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductFeatureController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductSelectionItemController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductSeriesController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductUnitController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductUnitPackageSetController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.SerialNumberController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantAccountController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.WarehouseController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CashRegisterCashOrderController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CashRegisterShiftController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.MovementOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.BonusPointController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.CashRegisterCashController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ContactInformationController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.CurrencyRateController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.FiscalOperationController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardPaymentController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardValueController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductBarcodeController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductInStockController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductPriceController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SaleController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SerialNumberInStockController;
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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The application of the platform's business apps: it sets the platform up, keeps the tenant
 * accounts in the platform's database, registers the controllers of the business models in every
 * account's database, and opens accounts.
 */
public class NatiwatorApp extends Application {

    /**
     * Runs once per process, before any account can be started. The steps are ordered: the
     * platform is set up first, then this object joins the event bus, then the account store gets
     * its controller, and last the observer is added that later fills each account database.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before every instance() lookup below, so the event bus and platform helper they
        // return belong to a platform set up with this application as its context.
        ElderenPlatform.init(this);
        // Guava's EventBus scans the registered object for methods marked @Subscribe, so from here
        // on the OnAccountClosed method at the end of the class receives the close events posted
        // on this bus.
        ElderenPlatform.instance().getEventBus().register(this);

        // The platform helper works on the database shared by all accounts on the device, unlike
        // the per-account ProjectHelper that registerControllers receives.
        PlatformHelper platformHelper = PlatformHelper.instance();
        try {
            // The tenant-account controller gets a DAO on the platform database's connection and
            // null for its server repository. openAccount later reads the DAO for this same model
            // class from this same helper.
            platformHelper.registerController(new TenantAccountController(platformHelper, OrmTenantAccount.class,
                    DaoManager.createDao(platformHelper.getDatabaseHelper().getConnectionSource(), OrmTenantAccount.class), null));
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so a failure to build the DAO is
            // rethrown unchecked and stops the application from starting, rather than leaving it
            // running with no account store.
            throw new IllegalStateException(e);
        }

        // Registered before the observers of subclasses (their onCreate calls this one first), so
        // that their onDatabaseConfigure finds the business models' controllers.
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                // This observer reports version 1, and its create, upgrade and open callbacks
                // below do nothing, so it neither creates nor migrates tables; it only takes part
                // in the configure step.
                return 1;
            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {
                // Each configure call registers the full controller set on that account's helper.
                // A SQLException from any DAO creation leaves the callback at once, so the
                // controllers after the failing one are not registered for that database.
                registerControllers(projectHelper);
            }

            // Left empty on purpose, like the upgrade and open callbacks: nothing in this observer
            // depends on the database being new, upgraded or open.
            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
            }
        });
    }

    /**
     * Registers a controller for each business model of the account's database, with the
     * repository of its list on the server (none for the cash register's own cash and for
     * selection rows), and for the items of its documents and catalogs, whose tables are made
     * with them and which travel inside them.
     */
    protected void registerControllers(ProjectHelper helper) throws SQLException {
        // Every DAO below is built on the account database's connection source, so model tables
        // are read and written in the database of the account this helper was opened for, never in
        // the platform database that holds the tenant accounts.
        ConnectionSource source = helper.getDatabaseHelper().getConnectionSource();
        // DaoManager.createDao infers its return type from the constructor parameter, here
        // CashBoxDao. ORMLite actually returns the DAO class named on the model's table
        // annotation, so the two have to match, or the call fails at run time with a
        // ClassCastException. The same holds for every typed controller in this method.
        helper.registerController(new CashBoxController(helper, OrmCashBox.class, DaoManager.createDao(source, OrmCashBox.class), new ModelRepository<>(OrmCashBox.class)));
        helper.registerController(new CashRegisterController(helper, OrmCashRegister.class, DaoManager.createDao(source, OrmCashRegister.class), new ModelRepository<>(OrmCashRegister.class)));
        helper.registerController(new CashRegisterDistributionController(helper, OrmCashRegisterDistribution.class, DaoManager.createDao(source, OrmCashRegisterDistribution.class), new ModelRepository<>(OrmCashRegisterDistribution.class)));
        // ConstantController derives from ModelController rather than CatalogController, yet it is
        // built and registered exactly like the catalogs around it.
        helper.registerController(new ConstantController(helper, OrmConstant.class, DaoManager.createDao(source, OrmConstant.class), new ModelRepository<>(OrmConstant.class)));
        helper.registerController(new ContactKindController(helper, OrmContactKind.class, DaoManager.createDao(source, OrmContactKind.class), new ModelRepository<>(OrmContactKind.class)));
        helper.registerController(new CouponController(helper, OrmCoupon.class, DaoManager.createDao(source, OrmCoupon.class), new ModelRepository<>(OrmCoupon.class)));
        helper.registerController(new CouponKindController(helper, OrmCouponKind.class, DaoManager.createDao(source, OrmCouponKind.class), new ModelRepository<>(OrmCouponKind.class)));
        helper.registerController(new CurrencyController(helper, OrmCurrency.class, DaoManager.createDao(source, OrmCurrency.class), new ModelRepository<>(OrmCurrency.class)));
        helper.registerController(new EmployeeController(helper, OrmEmployee.class, DaoManager.createDao(source, OrmEmployee.class), new ModelRepository<>(OrmEmployee.class)));
        helper.registerController(new GiftCardKindController(helper, OrmGiftCardKind.class, DaoManager.createDao(source, OrmGiftCardKind.class), new ModelRepository<>(OrmGiftCardKind.class)));
        helper.registerController(new IdentityCardController(helper, OrmIdentityCard.class, DaoManager.createDao(source, OrmIdentityCard.class), new ModelRepository<>(OrmIdentityCard.class)));
        helper.registerController(new LoyaltyCardController(helper, OrmLoyaltyCard.class, DaoManager.createDao(source, OrmLoyaltyCard.class), new ModelRepository<>(OrmLoyaltyCard.class)));
        helper.registerController(new LoyaltyCardKindController(helper, OrmLoyaltyCardKind.class, DaoManager.createDao(source, OrmLoyaltyCardKind.class), new ModelRepository<>(OrmLoyaltyCardKind.class)));
        // Loyalty policies use their own repository class instead of the generic ModelRepository
        // built from the model class.
        helper.registerController(new LoyaltyPolicyController(helper, OrmLoyaltyPolicy.class, DaoManager.createDao(source, OrmLoyaltyPolicy.class), new LoyaltyPolicyRepository()));
        helper.registerController(new LoyaltyProgramController(helper, OrmLoyaltyProgram.class, DaoManager.createDao(source, OrmLoyaltyProgram.class), new ModelRepository<>(OrmLoyaltyProgram.class)));
        helper.registerController(new OrganizationController(helper, OrmOrganization.class, DaoManager.createDao(source, OrmOrganization.class), new ModelRepository<>(OrmOrganization.class)));
        helper.registerController(new PartnerContractController(helper, OrmPartnerContract.class, DaoManager.createDao(source, OrmPartnerContract.class), new ModelRepository<>(OrmPartnerContract.class)));
        helper.registerController(new PartnerController(helper, OrmPartner.class, DaoManager.createDao(source, OrmPartner.class), new ModelRepository<>(OrmPartner.class)));
        helper.registerController(new PaymentOptionController(helper, OrmPaymentOption.class, DaoManager.createDao(source, OrmPaymentOption.class), new ModelRepository<>(OrmPaymentOption.class)));
        helper.registerController(new PriceTypeController(helper, OrmPriceType.class, DaoManager.createDao(source, OrmPriceType.class), new ModelRepository<>(OrmPriceType.class)));
        helper.registerController(new ProductController(helper, OrmProduct.class, DaoManager.createDao(source, OrmProduct.class), new ModelRepository<>(OrmProduct.class)));
        helper.registerController(new ProductFeatureController(helper, OrmProductFeature.class, DaoManager.createDao(source, OrmProductFeature.class), new ModelRepository<>(OrmProductFeature.class)));
        helper.registerController(new ProductKindController(helper, OrmProductKind.class, DaoManager.createDao(source, OrmProductKind.class), new ModelRepository<>(OrmProductKind.class)));
        // The only model here without the Orm prefix. It gets a DAO and null for its repository.
        helper.registerController(new ProductSelectionItemController(helper, ProductSelectionItem.class, DaoManager.createDao(source, ProductSelectionItem.class), null));
        helper.registerController(new ProductSeriesController(helper, OrmProductSeries.class, DaoManager.createDao(source, OrmProductSeries.class), new ModelRepository<>(OrmProductSeries.class)));
        helper.registerController(new ProductUnitController(helper, OrmProductUnit.class, DaoManager.createDao(source, OrmProductUnit.class), new ModelRepository<>(OrmProductUnit.class)));
        helper.registerController(new ProductUnitPackageSetController(helper, OrmProductUnitPackageSet.class, DaoManager.createDao(source, OrmProductUnitPackageSet.class), new ModelRepository<>(OrmProductUnitPackageSet.class)));
        helper.registerController(new SerialNumberController(helper, OrmSerialNumber.class, DaoManager.createDao(source, OrmSerialNumber.class), new ModelRepository<>(OrmSerialNumber.class)));
        helper.registerController(new TenantClientController(helper, OrmTenantClient.class, DaoManager.createDao(source, OrmTenantClient.class), new ModelRepository<>(OrmTenantClient.class)));
        helper.registerController(new WarehouseController(helper, OrmWarehouse.class, DaoManager.createDao(source, OrmWarehouse.class), new ModelRepository<>(OrmWarehouse.class)));
        helper.registerController(new CashRegisterCashOrderController(helper, OrmCashRegisterCashOrder.class, DaoManager.createDao(source, OrmCashRegisterCashOrder.class), new ModelRepository<>(OrmCashRegisterCashOrder.class)));
        // Documents follow the catalogs. Each one gets its typed controller and, except checks and
        // customer orders, the generic repository for its model class.
        helper.registerController(new CashRegisterShiftController(helper, OrmCashRegisterShift.class, DaoManager.createDao(source, OrmCashRegisterShift.class), new ModelRepository<>(OrmCashRegisterShift.class)));
        // ORMLite's DaoManager caches DAOs per connection source and model class, so this
        // registration and the next share one OrmCheck DAO and table. The two differ only in their
        // repository and in the extra name argument.
        helper.registerController(new CheckController(helper, OrmCheck.class, DaoManager.createDao(source, OrmCheck.class), new CheckRepository()));
        // Refunds use the OrmCheck model and local table of checks, with a generic repository
        // built with the extra name "CheckRefund" and "OrmCheckRefund" passed as a fifth
        // constructor argument. Changing either string changes only the refund controller, not the
        // ordinary check controller above.
        helper.registerController(new CheckController(helper, OrmCheck.class, DaoManager.createDao(source, OrmCheck.class),
                new ModelRepository<>(OrmCheck.class, "CheckRefund"), "OrmCheckRefund"));
        // Customer orders, like checks and loyalty policies, use their own repository class
        // instead of ModelRepository.
        helper.registerController(new CustomerOrderController(helper, OrmCustomerOrder.class, DaoManager.createDao(source, OrmCustomerOrder.class), new CustomerOrderRepository()));
        helper.registerController(new MovementOfProductsController(helper, OrmMovementOfProducts.class, DaoManager.createDao(source, OrmMovementOfProducts.class), new ModelRepository<>(OrmMovementOfProducts.class)));
        helper.registerController(new SalesReportController(helper, OrmSalesReport.class, DaoManager.createDao(source, OrmSalesReport.class), new ModelRepository<>(OrmSalesReport.class)));
        // Registers start here. All of them get a generic repository except the cash register's
        // own cash.
        helper.registerController(new BonusPointController(helper, OrmBonusPoint.class, DaoManager.createDao(source, OrmBonusPoint.class), new ModelRepository<>(OrmBonusPoint.class)));
        // Among the registers, this is the only one built with null for its repository.
        helper.registerController(new CashRegisterCashController(helper, OrmCashRegisterCash.class, DaoManager.createDao(source, OrmCashRegisterCash.class), null));
        helper.registerController(new ContactInformationController(helper, OrmContactInformation.class, DaoManager.createDao(source, OrmContactInformation.class), new ModelRepository<>(OrmContactInformation.class)));
        helper.registerController(new CurrencyRateController(helper, OrmCurrencyRate.class, DaoManager.createDao(source, OrmCurrencyRate.class), new ModelRepository<>(OrmCurrencyRate.class)));
        helper.registerController(new FiscalOperationController(helper, OrmFiscalOperation.class, DaoManager.createDao(source, OrmFiscalOperation.class), new ModelRepository<>(OrmFiscalOperation.class)));
        helper.registerController(new GiftCardPaymentController(helper, OrmGiftCardPayment.class, DaoManager.createDao(source, OrmGiftCardPayment.class), new ModelRepository<>(OrmGiftCardPayment.class)));
        helper.registerController(new GiftCardValueController(helper, OrmGiftCardValue.class, DaoManager.createDao(source, OrmGiftCardValue.class), new ModelRepository<>(OrmGiftCardValue.class)));
        helper.registerController(new ProductBarcodeController(helper, OrmProductBarcode.class, DaoManager.createDao(source, OrmProductBarcode.class), new ModelRepository<>(OrmProductBarcode.class)));
        helper.registerController(new ProductInStockController(helper, OrmProductInStock.class, DaoManager.createDao(source, OrmProductInStock.class), new ModelRepository<>(OrmProductInStock.class)));
        helper.registerController(new ProductPriceController(helper, OrmProductPrice.class, DaoManager.createDao(source, OrmProductPrice.class), new ModelRepository<>(OrmProductPrice.class)));
        helper.registerController(new SaleController(helper, OrmSale.class, DaoManager.createDao(source, OrmSale.class), new ModelRepository<>(OrmSale.class)));
        helper.registerController(new SerialNumberInStockController(helper, OrmSerialNumberInStock.class, DaoManager.createDao(source, OrmSerialNumberInStock.class), new ModelRepository<>(OrmSerialNumberInStock.class)));
        // Item classes nested in the document and catalog models get plain ModelController
        // instances, each with its own DAO and no repository. A nested item class that is not
        // listed here has no controller in the account's helper.
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmProductItem.class, DaoManager.createDao(source, OrmCheck.OrmProductItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmPaymentItem.class, DaoManager.createDao(source, OrmCheck.OrmPaymentItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmPrepayItem.class, DaoManager.createDao(source, OrmCheck.OrmPrepayItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmPackageBarcodeItem.class, DaoManager.createDao(source, OrmCheck.OrmPackageBarcodeItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmLoyaltyPolicyItem.class, DaoManager.createDao(source, OrmCheck.OrmLoyaltyPolicyItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCheck.OrmBonusPointIncomeItem.class, DaoManager.createDao(source, OrmCheck.OrmBonusPointIncomeItem.class), null));
        // The customer order carries product and prepay items, just as the check does, but through
        // its own nested classes and so its own tables.
        helper.registerController(new ModelController<>(helper, OrmCustomerOrder.OrmProductItem.class, DaoManager.createDao(source, OrmCustomerOrder.OrmProductItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmCustomerOrder.OrmPrepayItem.class, DaoManager.createDao(source, OrmCustomerOrder.OrmPrepayItem.class), null));
        helper.registerController(new ModelController<>(helper, OrmMovementOfProducts.OrmProductItem.class, DaoManager.createDao(source, OrmMovementOfProducts.OrmProductItem.class), null));
        // The only catalog with nested items: the per-product-kind rows of the cash register
        // distribution.
        helper.registerController(new ModelController<>(helper, OrmCashRegisterDistribution.OrmProductKindItem.class, DaoManager.createDao(source, OrmCashRegisterDistribution.OrmProductKindItem.class), null));
    }

    /**
     * Keeps the account among this device's accounts and makes it the current one.
     *
     * @return the stored account
     */
    public OrmTenantAccount openAccount(OrmTenantAccount account) throws SQLException {
        PlatformHelper platformHelper = PlatformHelper.instance();
        // createOrUpdate inserts the row when the account's id is unset or not yet in the table,
        // and updates it otherwise. Calling this again for a known account therefore refreshes its
        // row instead of duplicating it. When the id is generated, the insert writes it back into
        // this same object.
        platformHelper.getDao(OrmTenantAccount.class).createOrUpdate(account);
        // Reached only after a successful store. A SQLException from the line above propagates and
        // leaves the current account unchanged.
        platformHelper.setAccount(account);
        // Returns the argument itself, now carrying whatever the store set on it, such as a
        // generated id.
        return account;
    }

    /**
     * Opens the account's database. Once it is open, OnAccountStarted is posted on the platform's
     * event bus.
     */
    public ProjectHelper startAccount(OrmTenantAccount account) throws SQLException {
        // Does not store the account or make it current. A caller that needs either calls
        // openAccount as well, since this method only hands the application and the account to
        // ProjectHelper.openHelper.
        return ProjectHelper.openHelper(this, account);
    }

    /** The open account's database has been closed. */
    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {
    }
}
