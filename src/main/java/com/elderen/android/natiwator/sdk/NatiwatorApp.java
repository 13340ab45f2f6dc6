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
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * The application of the platform's business apps: it sets the platform up, keeps the tenant
 * accounts in the platform's database, registers the controllers of the business models in every
 * account's database, and opens accounts.
 */
public class NatiwatorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ElderenPlatform.init(this);
        ElderenPlatform.instance().getEventBus().register(this);

        PlatformHelper platformHelper = PlatformHelper.instance();
        try {
            platformHelper.registerController(new TenantAccountController(platformHelper, OrmTenantAccount.class,
                    DaoManager.createDao(platformHelper.getDatabaseHelper().getConnectionSource(), OrmTenantAccount.class), null));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

        // Registered before the observers of subclasses (their onCreate calls this one first), so
        // that their onDatabaseConfigure finds the business models' controllers.
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                return 1;
            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {
                registerControllers(projectHelper);
            }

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
     * Registers a controller for each business model of the account's database, and for the
     * items of its documents and catalogs, whose tables are made with them.
     */
    protected void registerControllers(ProjectHelper helper) throws SQLException {
        ConnectionSource source = helper.getDatabaseHelper().getConnectionSource();
        helper.registerController(new CashBoxController(helper, OrmCashBox.class, DaoManager.createDao(source, OrmCashBox.class), null));
        helper.registerController(new CashRegisterController(helper, OrmCashRegister.class, DaoManager.createDao(source, OrmCashRegister.class), null));
        helper.registerController(new CashRegisterDistributionController(helper, OrmCashRegisterDistribution.class, DaoManager.createDao(source, OrmCashRegisterDistribution.class), null));
        helper.registerController(new ConstantController(helper, OrmConstant.class, DaoManager.createDao(source, OrmConstant.class), null));
        helper.registerController(new ContactKindController(helper, OrmContactKind.class, DaoManager.createDao(source, OrmContactKind.class), null));
        helper.registerController(new CouponController(helper, OrmCoupon.class, DaoManager.createDao(source, OrmCoupon.class), null));
        helper.registerController(new CouponKindController(helper, OrmCouponKind.class, DaoManager.createDao(source, OrmCouponKind.class), null));
        helper.registerController(new CurrencyController(helper, OrmCurrency.class, DaoManager.createDao(source, OrmCurrency.class), null));
        helper.registerController(new EmployeeController(helper, OrmEmployee.class, DaoManager.createDao(source, OrmEmployee.class), null));
        helper.registerController(new GiftCardKindController(helper, OrmGiftCardKind.class, DaoManager.createDao(source, OrmGiftCardKind.class), null));
        helper.registerController(new IdentityCardController(helper, OrmIdentityCard.class, DaoManager.createDao(source, OrmIdentityCard.class), null));
        helper.registerController(new LoyaltyCardController(helper, OrmLoyaltyCard.class, DaoManager.createDao(source, OrmLoyaltyCard.class), null));
        helper.registerController(new LoyaltyCardKindController(helper, OrmLoyaltyCardKind.class, DaoManager.createDao(source, OrmLoyaltyCardKind.class), null));
        helper.registerController(new LoyaltyPolicyController(helper, OrmLoyaltyPolicy.class, DaoManager.createDao(source, OrmLoyaltyPolicy.class), null));
        helper.registerController(new LoyaltyProgramController(helper, OrmLoyaltyProgram.class, DaoManager.createDao(source, OrmLoyaltyProgram.class), null));
        helper.registerController(new OrganizationController(helper, OrmOrganization.class, DaoManager.createDao(source, OrmOrganization.class), null));
        helper.registerController(new PartnerContractController(helper, OrmPartnerContract.class, DaoManager.createDao(source, OrmPartnerContract.class), null));
        helper.registerController(new PartnerController(helper, OrmPartner.class, DaoManager.createDao(source, OrmPartner.class), null));
        helper.registerController(new PaymentOptionController(helper, OrmPaymentOption.class, DaoManager.createDao(source, OrmPaymentOption.class), null));
        helper.registerController(new PriceTypeController(helper, OrmPriceType.class, DaoManager.createDao(source, OrmPriceType.class), null));
        helper.registerController(new ProductController(helper, OrmProduct.class, DaoManager.createDao(source, OrmProduct.class), null));
        helper.registerController(new ProductFeatureController(helper, OrmProductFeature.class, DaoManager.createDao(source, OrmProductFeature.class), null));
        helper.registerController(new ProductKindController(helper, OrmProductKind.class, DaoManager.createDao(source, OrmProductKind.class), null));
        helper.registerController(new ProductSelectionItemController(helper, ProductSelectionItem.class, DaoManager.createDao(source, ProductSelectionItem.class), null));
        helper.registerController(new ProductSeriesController(helper, OrmProductSeries.class, DaoManager.createDao(source, OrmProductSeries.class), null));
        helper.registerController(new ProductUnitController(helper, OrmProductUnit.class, DaoManager.createDao(source, OrmProductUnit.class), null));
        helper.registerController(new ProductUnitPackageSetController(helper, OrmProductUnitPackageSet.class, DaoManager.createDao(source, OrmProductUnitPackageSet.class), null));
        helper.registerController(new SerialNumberController(helper, OrmSerialNumber.class, DaoManager.createDao(source, OrmSerialNumber.class), null));
        helper.registerController(new TenantClientController(helper, OrmTenantClient.class, DaoManager.createDao(source, OrmTenantClient.class), null));
        helper.registerController(new WarehouseController(helper, OrmWarehouse.class, DaoManager.createDao(source, OrmWarehouse.class), null));
        helper.registerController(new ModelController<>(helper, OrmCashRegisterDistribution.OrmProductKindItem.class,
                DaoManager.createDao(source, OrmCashRegisterDistribution.OrmProductKindItem.class), null));
    }

    /**
     * Keeps the account among this device's accounts and makes it the current one.
     *
     * @return the stored account
     */
    public OrmTenantAccount openAccount(OrmTenantAccount account) throws SQLException {
        PlatformHelper platformHelper = PlatformHelper.instance();
        platformHelper.getDao(OrmTenantAccount.class).createOrUpdate(account);
        platformHelper.setAccount(account);
        return account;
    }

    /**
     * Opens the account's database. Once it is open, OnAccountStarted is posted on the platform's
     * event bus.
     */
    public ProjectHelper startAccount(OrmTenantAccount account) throws SQLException {
        return ProjectHelper.openHelper(this, account);
    }

    /** The open account's database has been closed. */
    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {
    }
}
