/*
 * Runs the main screen: it checks that an account is open, builds the toolbar, the account
 * switcher and a navigation drawer, and swaps screens in one content container as drawer entries
 * are tapped. Entries tagged with a FragmentMenuItem go through defaultListener, which records the
 * chosen id and the shown fragment through setValue and may hold the new fragment in toReplace
 * until the drawer has closed. Other entries run work directly: opening or closing the cash
 * register shift, printing an X report, settings, a question form and the about screen. The sticky
 * sync entry starts a sync whose progress and result come back through onServiceCallback, which
 * rebuilds the drawer. The first screen is chosen by applyDefaultDrawerItem, which runs after the
 * permission request returns and again after each drawer rebuild.
 */
package com.elderen.android.rmk.shared.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.dao.Dao;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.natiwator.sdk.shared.drawer.BadgeExpandableNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.DividerNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.ExpandableNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.NavAccountHeader;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawer;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawerBuilder;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawerItem;
import com.elderen.android.natiwator.sdk.shared.drawer.NavStringHolder;
import com.elderen.android.natiwator.sdk.shared.drawer.PrimaryNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.ProfileNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.SecondaryNavItem;
import com.elderen.android.natiwator.sdk.shared.fragments.FormAnswerDialog;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.about.AboutAppActivity;
import com.elderen.android.rmk.checks.checklist.CheckListFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorderlist.CreateReceiptCustomerOrderListFragment;
import com.elderen.android.rmk.movementsofproducts.movementofproductslist.MovementOfProductsListFragment;
import com.elderen.android.rmk.partners.shared.PartnerInfoReportFragment;
import com.elderen.android.rmk.preferences.PreferenceActivity;
import com.elderen.android.rmk.processcashorder.ProcessCashRegisterCashOrderFragment;
import com.elderen.android.rmk.processcheck.productitem.ProcessCheckProductFragment;
import com.elderen.android.rmk.products.productlist.ProductListFragment;
import com.elderen.android.rmk.products.shared.fragments.ProductListInStockReportFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.fragments.RetailSalesReportFragment;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Активность главное окно.
 */
public class MainActivity extends OrmActivity {

    /**
     * Request code for the settings screen started from the drawer; onActivityResult matches it to
     * refresh the shown fragment and rebuild the drawer.
     */
    public static final int ACTIVITY_REQUEST_SETTINGS = 0;

    /**
     * Drawer identifiers, used with withIdentifier, getDrawerItem, removeItems, updateName and
     * getPosition. Each lookup is by id, so every value must be unique within the drawer.
     */
    private static final long DRAWER_ITEM_ID_ABOUT_US = 1021;
    private static final long DRAWER_ITEM_ID_ASK_QUESTION = 1020;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER = 1000;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME = 1001;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME_REFUND = 1002;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME = 1003;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME_REFUND = 1004;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_OUTCOME = 1005;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_INCOME = 1006;
    private static final long DRAWER_ITEM_ID_REPORT = 1007;
    private static final long DRAWER_ITEM_ID_REPORT_TOGGLE_CASH_REGISTER_SHIFT = 1008;
    private static final long DRAWER_ITEM_ID_REPORT_PRINT_X_REPORT = 1010;
    private static final long DRAWER_ITEM_ID_REPORT_SALE = 1011;
    private static final long DRAWER_ITEM_ID_REPORT_PARTNER_INFO = 1012;
    private static final long DRAWER_ITEM_ID_REPORT_PRODUCT_IN_STOCK = 1013;
    private static final long DRAWER_ITEM_ID_CHECK_LIST = 1014;
    private static final long DRAWER_ITEM_ID_CREATE_RECEIPT_CUSTOMER_ORDER_LIST = 1015;
    private static final long DRAWER_ITEM_ID_WAREHOUSE = 1016;
    private static final long DRAWER_ITEM_ID_WAREHOUSE_MOVEMENT_OF_PRODUCTS_LIST = 1017;
    private static final long DRAWER_ITEM_ID_PRODUCT_LIST = 1018;
    private static final long DRAWER_ITEM_ID_SETTINGS = 1019;
    /**
     * These permission names are only requested on API 31 and above; older systems get the legacy
     * BLUETOOTH and BLUETOOTH_ADMIN permissions instead.
     */
    private static final String PERMISSION_BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
    private static final String PERMISSION_BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String PERMISSION_BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    /**
     * Null until rebuildDrawer has run. Each rebuild replaces it with a new drawer, so listeners
     * read the field at call time and never keep an old reference.
     */
    private NavDrawer drawerResult;
    private NavAccountHeader accountHeader;
    /**
     * Time in milliseconds of the last back press that reached the exit check. It starts at 0, so
     * 0 + 2000 is always in the past and the first press only shows the snackbar.
     */
    private long back_pressed;
    /**
     * Set by onSupportActionModeStarted and cleared by onSupportActionModeFinished, so the drawer
     * can finish an open action mode when it opens.
     */
    private ActionMode actionMode;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires. The callback ignores which permissions were granted:
     * whatever the user chose, it goes on to pick the first screen.
     */
    private final ActivityResultLauncher<String[]> requiredPermissionsLauncher =  registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> {
        applyDefaultDrawerItem();
    });

    /**
     * Shared click handler for drawer entries that open a screen. It returns false only for a null
     * item. It records the clicked id before reading the tag, so entries without a
     * FragmentMenuItem are still remembered as current, and it then returns true without touching
     * fragments.
     */
    private final NavDrawerItem.OnItemClickListener defaultListener = (v, position, drawerItem) -> {
        if (drawerItem == null) return false;
        try {
            setCurrentItem(drawerItem.getIdentifier());

            final FragmentMenuItem fragmentMenuItem = (FragmentMenuItem) drawerItem.getTag();
            if (fragmentMenuItem == null) return true;

            // The transaction may stay empty when the tapped entry already shows its own fragment;
            // the isEmpty check below then skips the commit.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // There are three cases. With no fragment shown, a new one replaces the container.
            // With a fragment from another entry shown, a new one takes its place. With a fragment
            // from the same entry shown, nothing changes.
            OrmFragment fragment = getContentFragment();
            if (fragment == null) {
                fragment = fragmentMenuItem.newInstance();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.replace(R.id.content_container, fragment);
            } else if (!fragmentMenuItem.isSame(fragment)) {
                OrmFragment newFragment = fragmentMenuItem.newInstance();
                // While the drawer is open, the old fragment is removed now and the new one waits
                // in toReplace until onDrawerClosed commits it. With the drawer closed, the
                // replacement is immediate and fades in both ways.
                if (drawerResult.isDrawerOpen()) {
                    // Новый фрагмент подставляется после закрытия боковой панели.
                    toReplace = newFragment;
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.remove(fragment);
                } else {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_in);
                    transaction.replace(R.id.content_container, newFragment);
                }
                // The new fragment is recorded as current even while it still waits in toReplace,
                // so a second tap on the same entry is recognised by isSame and does not create
                // another copy.
                fragment = newFragment;
            }

            if (drawerResult.isDrawerOpen()) {
                drawerResult.closeDrawer();
            }

            setContentFragment(fragment);
            // commitAllowingStateLoss lets the change go through even after the activity state has
            // been saved; such a change can be lost if the state is later restored.
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // Reflection errors from FragmentMenuItem.newInstance end up here. They are only
            // printed, and the click still counts as handled.
            e.printStackTrace();
        }
        return true;
    };
    /**
     * Fragment waiting for the drawer to finish closing. onDrawerClosed commits it and sets this
     * back to null, so each deferred fragment is added once.
     */
    private Fragment toReplace;

    /**
     * Id of the last drawer entry the user chose, kept through the base class value store under
     * the key "currentItem". applyDefaultDrawerItem checks whether it still exists in the rebuilt
     * drawer.
     */
    private long getCurrentItem() {
        return (long) getValue("currentItem", 0L);
    }

    private void setCurrentItem(long currentItem) {
        setValue("currentItem", currentItem);
    }

    /**
     * Id returned by SyncService.performGet for a running sync. It is -1 when none is running, and
     * is reset to -1 when the sync ends or when onCreate finds it no longer pending.
     */
    private int getRequestSyncId() {
        return (int) getValue("requestSyncId", -1);
    }

    private void setRequestSyncId(int requestSyncId) {
        setValue("requestSyncId", requestSyncId);
    }

    /**
     * Fragment last recorded by defaultListener, read for back handling and for invalidation after
     * settings change. It may be a fragment still waiting in toReplace and not yet attached.
     */
    private OrmFragment getContentFragment() {
        return (OrmFragment) getValue("contentFragment");
    }

    private void setContentFragment(OrmFragment fragment) {
        setValue("contentFragment", fragment);
    }

    //
    // Override methods.
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up first; the layout is set before the account check, so the
        // redirect below still leaves a valid content view.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_left);

        // A screen that gives its title through getTitle() shows it in the action bar as it opens.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // Only OrmFragment instances supply a title, and a null title leaves the current
                // action bar title as it is. The callbacks are registered non-recursively, so
                // fragments nested inside other fragments are not reported.
                String title = f instanceof OrmFragment ? ((OrmFragment) f).getTitle() : null;
                if (title != null && getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
            }
        }, false);

        PlatformHelper platformHelper = PlatformHelper.instance();
        OrmTenantAccount tenantAccount = (OrmTenantAccount) platformHelper.getAccount();
        // With no open account the sync service is stopped and the account list opens with
        // NEW_TASK and CLEAR_TASK, which ends this activity's task. The early return leaves
        // drawerResult null, so later callbacks that check it for null skip their work.
        if (tenantAccount == null) {
            stopService(new Intent(this, SyncServiceExecutor.class));
            platformHelper.setAccount(null);
            Intent intent = new Intent(this, TenantAccountListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // Открываем аккаунт из авторизации, если другой в сдк.
        NatiwatorApp application;
        // The account from the platform helper differs from the one the project helper has open.
        // The application starts it and the helper is reopened, and onCreate returns without
        // building the drawer. If that fails, the exception is only printed and setup goes on with
        // the platform account.
        if (!tenantAccount.equals(ProjectHelper.instance().getAccount())) {
            try {
                application = (NatiwatorApp) getApplication();
                application.startAccount(application.openAccount(tenantAccount));
                ProjectHelper.openHelper(getApplicationContext(), tenantAccount);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Устанавливаем заголовок для активности.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each stored account becomes a profile entry whose identifier is the account's hashCode
        // and whose tag is the account itself. The first entry whose id equals the open account's
        // id becomes the active profile.
        ProfileNavItem activeProfile = null;
        List profiles = new ArrayList<>();

        try {
            List<OrmTenantAccount> items = platformHelper.getController(OrmTenantAccount.class).getDao().queryForAll();
            for (OrmTenantAccount item : items) {
                ProfileNavItem drawerItem = new ProfileNavItem()
                        .withIdentifier(item.hashCode())
                        .withIcon(new IconicsDrawable(MainActivity.this)
                                .icon(CommunityMaterial.Icon.cmd_account_circle)
                                .color(ContextCompat.getColor(MainActivity.this, R.color.icons))
                                .sizeDp(24))
                        .withName(StringHelper.toString(item))
                        .withTag(item);
                // Matching is by getId rather than equals, and only the first match is kept; later
                // duplicates are still added to the list.
                if (activeProfile == null && item.getId().equals(tenantAccount.getId())) {
                    activeProfile = drawerItem;
                }
                profiles.add(drawerItem);
            }
        } catch (SQLException e) {
            // A database error leaves the profile list partial or empty and activeProfile null,
            // which is then passed to setActiveProfile as it is.
            e.printStackTrace();
        }

        accountHeader = new NavAccountHeader.Builder(this)
                .withCompactStyle(true)
                .withHeaderBackground(R.drawable.background_gradient)
                .withProfiles(profiles)
                .withOnAccountHeaderListener((view, current, toggle) -> {
                    //noinspection ConstantConditions
                    OrmTenantAccount account = (OrmTenantAccount) current.getTag();
                    // Switching to another account posts a restart of MainActivity with a cleared
                    // task, after stopping the sync service and storing the new account. The
                    // restarted onCreate then opens that account. Returning false leaves the
                    // header's default handling of the click in place.
                    if (!PlatformHelper.instance().getAccount().equals(account)) {
                        post(() -> {
                            stopService(new Intent(this, SyncServiceExecutor.class));
                            PlatformHelper.instance().setAccount(account);
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        });
                    }
                    return false;
                })
                .withSavedInstance(savedInstanceState)
                .build();
        // Can receive null when no stored account matched the open one.
        accountHeader.setActiveProfile(activeProfile);

        // The saved bundle is passed on so the drawer restores its own state after recreation.
        rebuildDrawer(savedInstanceState);

        // A sync id that is recorded but no longer pending means its finishing callback was not
        // handled here. The progress dialog is dismissed and the id cleared so the screen is not
        // left blocked.
        if (getRequestSyncId() > -1 && !SyncService.instance().isPending(getRequestSyncId())) {
            dismissDialog(); setRequestSyncId(-1);
        }

        // The first screen is chosen only when the permission result arrives (see
        // requiredPermissionsLauncher), so this call must come after rebuildDrawer has built the
        // drawer.
        requestRequiredPermissions();
    }

    private void requestRequiredPermissions() {
        String[] permissions;
        // From API 31, Bluetooth access uses the three runtime permissions declared above; below
        // it the legacy BLUETOOTH and BLUETOOTH_ADMIN are requested with the same base set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    PERMISSION_BLUETOOTH_ADVERTISE,
                    PERMISSION_BLUETOOTH_CONNECT,
                    PERMISSION_BLUETOOTH_SCAN,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        }

        // One launch for the whole set; the callback runs once with all results.
        requiredPermissionsLauncher.launch(permissions);
    }

    private void rebuildDrawer(Bundle savedInstanceState) {
        // When called without a bundle after sync or settings, the current drawer's state is saved
        // into a fresh bundle first, so the rebuilt drawer starts from that state rather than from
        // scratch.
        if (savedInstanceState == null && drawerResult != null) {
            savedInstanceState = new Bundle();
            drawerResult.saveInstanceState(savedInstanceState);
        }

        String amountString = null;
        // The cash register badge stays empty unless cash control is enabled; then it shows the
        // remaining cash formatted in the predefined default currency.
        NavStringHolder badgeObject = new NavStringHolder("");
        try {
            if (OrmPreferences.ControlCashRegisterCash.get()) {
                OrmCurrency defaultCurrency = (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");
                CashRegisterCashDao dao = (CashRegisterCashDao) ProjectHelper.instance().getDao(OrmCashRegisterCash.class);
                badgeObject = new NavStringHolder(NumberHelper.currencyFormat(dao.getAmountRemain(), defaultCurrency));
            } else {
                badgeObject = new NavStringHolder("");
            }
        } catch (SQLException e) {
            // On a database error the badge keeps whatever value was set before the failure, at
            // first the empty holder.
            e.printStackTrace();
        }

        // Получаем самое актуальную дату последней синхронизации.
        ProjectHelper projectHelper = ProjectHelper.instance();
        SharedPreferences preferences = projectHelper.getPreferences();
        long lastSyncAt = -1L;
        for (ModelController controller : projectHelper.getControllerList()) {
            ModelRepository repository = (ModelRepository) controller.getRepository();
            if (repository != null) {
                lastSyncAt = Math.max(preferences.getLong(repository.getClassName() + ".lastSyncAt", -1L), lastSyncAt);
            }
        }
        // Only a positive time counts as a real sync; 0 and -1 both produce the "not synced yet"
        // text.
        if (lastSyncAt > 0) {
            // amountString ends up as the description under the sticky sync entry, not as an
            // amount.
            amountString = StaticHelper.DEFAULT_DATE_TIME_FORMATTER.print(new DateTime(lastSyncAt));
            amountString = getString(R.string.format_sync_description_last_at, amountString);
        } else {
            amountString = getString(R.string.format_sync_description_last_at_not);
        }

        List drawerItems = new OrmCollection<>();
        // Cash register group: it is not selectable itself and carries the remaining cash badge.
        // Its four check entries open ProcessCheckProductFragment and differ only in the checkType
        // argument; its two cash order entries open ProcessCashRegisterCashOrderFragment with a
        // cashOrderType argument. Each FragmentMenuItem has its own random id, so moving between
        // income and refund replaces the fragment even though the class is the same.
        drawerItems.add(new BadgeExpandableNavItem()
                        .withName(R.string.catalog_cash_register)
                        .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER)
                        .withSelectable(false)
                        .withBadge(badgeObject)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_money_bill)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_money_bill)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withSubItems (new SecondaryNavItem()
                        .withName(R.string.menu_item_income)
                        .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME)
                        .withLevel(2).withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(ProcessCheckProductFragment.class) {
                            // Supplies the argument bundle that FragmentMenuItem.newInstance
                            // merges with its id; here it marks the check as income.
                            @Override
                            public Bundle makeArguments() {
                                Bundle arguments = new Bundle();
                                BundleHelper.put(null, arguments, "checkType", OrmCheckType.Income);
                                return arguments;
                            }
                        })
                        .withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_income_refund)
                        .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME_REFUND)
                        .withLevel(2).withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(ProcessCheckProductFragment.class) {
                            @Override
                            public Bundle makeArguments() {
                                Bundle arguments = new Bundle();
                                BundleHelper.put(null, arguments, "checkType", OrmCheckType.IncomeRefund);
                                return arguments;
                            }
                        }).withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_outcome)
                        .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME)
                        .withLevel(2)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(ProcessCheckProductFragment.class) {
                            @Override
                            public Bundle makeArguments() {
                                Bundle arguments = new Bundle();
                                BundleHelper.put(null, arguments, "checkType", OrmCheckType.Outcome);
                                return arguments;
                            }
                        }).withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_outcome_refund)
                        .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME_REFUND)
                        .withLevel(2).withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(ProcessCheckProductFragment.class) {
                            @Override
                            public Bundle makeArguments() {
                                Bundle arguments = new Bundle();
                                BundleHelper.put(null, arguments, "checkType", OrmCheckType.OutcomeRefund);
                                return arguments;
                            }
                        }).withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                                .withName(R.string.menu_item_cash_order_income)
                                .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_INCOME)
                                .withLevel(2)
                                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                                .withTag(new FragmentMenuItem(ProcessCashRegisterCashOrderFragment.class) {
                                    @Override
                                    public Bundle makeArguments() {
                                        Bundle arguments = new Bundle();
                                        BundleHelper.put(null, arguments, "cashOrderType", OrmCashRegisterCashOrderType.Income);
                                        return arguments;
                                    }
                                }).withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                                .withName(R.string.menu_item_cash_order_outcome)
                                .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_OUTCOME)
                                .withLevel(2)
                                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                                .withTag(new FragmentMenuItem(ProcessCashRegisterCashOrderFragment.class) {
                                    @Override
                                    public Bundle makeArguments() {
                                        Bundle arguments = new Bundle();
                                        BundleHelper.put(null, arguments, "cashOrderType", OrmCashRegisterCashOrderType.Outcome);
                                        return arguments;
                                    }
                                }).withOnDrawerItemClickListener(defaultListener))
        );
        // Reports group, also not selectable. Its first entry toggles the shift, the second prints
        // an X report, and the last three open report screens through defaultListener.
        drawerItems.add(new ExpandableNavItem()
                .withName(R.string.obj_report_plural)
                .withIdentifier(DRAWER_ITEM_ID_REPORT)
                .withSelectable(false)
                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                .withIcon(new IconicsDrawable(this)
                        .icon(FontAwesome.Icon.faw_chart_bar)
                        .color(ContextCompat.getColor(this, R.color.primary_text))
                        .sizeDp(24))
                .withSelectedIcon(new IconicsDrawable(this)
                        .icon(FontAwesome.Icon.faw_chart_bar)
                        .color(ContextCompat.getColor(this, R.color.accent))
                        .sizeDp(24))
                .withSubItems(
                        new SecondaryNavItem()
                        .withName(R.string.unavailable)
                        .withIdentifier(DRAWER_ITEM_ID_REPORT_TOGGLE_CASH_REGISTER_SHIFT)
                        .withSelectable(false)
                        .withLevel(2).withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                            // The drawer is closed before the work starts so the dialogs that
                            // follow appear over the content.
                            drawerResult.closeDrawer();

                            // The shift is fetched first so getCurrentCashRegisterShift below
                            // reads a fresh value. ignoreElement drops the fetched shift but lets
                            // a fetch error through to the final observer.
                            CashRegisterHelper.instance()
                                    .fetchCashRegisterShift()
                                    // При возникновении ошибки при загрузке смены игнорируем загрузку, так как покажем ошибку ниже.
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .ignoreElement()
                                    .andThen((MaybeSource<OrmCashRegisterShift>) observer -> {
                                        // An open shift leads to a confirmation and then
                                        // closeShift. No open shift leads straight to
                                        // openCashRegisterShift. Either branch emits the resulting
                                        // shift into the same observer.
                                        OrmCashRegisterShift shiftForClose = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                                        if (shiftForClose != null) {
                                            // The confirmation becomes a Maybe: "close" emits the
                                            // shift and goes on to closeShift, while "cancel"
                                            // completes empty, which ends the chain in the empty
                                            // onComplete with no message.
                                            Maybe.create(o -> {
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogStyle);
                                                        alert.setTitle(R.string.question_are_you_sure);
                                                        alert.setMessage(R.string.msg_current_session_will_be_closed);
                                                        alert.setPositiveButton(R.string.msg_close_session, (dialog, whichButton) -> o.onSuccess(shiftForClose));
                                                        alert.setNeutralButton(R.string.action_cancel, (dialog, whichButton) -> o.onComplete());
                                                        alert.show();
                                                    }).observeOn(AndroidSchedulers.mainThread())
                                                    .flatMap(shift -> CashRegisterHelper.instance()
                                                            .closeShift()
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_closing_session, R.string.msg_please_wait_a_bit)))
                                                            .doFinally(this::dismissDialog))
                                                    .subscribe(observer);
                                        } else {
                                            CashRegisterHelper.instance()
                                                    .openCashRegisterShift()
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_opening_session, R.string.msg_please_wait_a_bit)))
                                                    .doFinally(this::dismissDialog)
                                                    .subscribe(observer);
                                        }
                                    })
                                    .flatMap(shift -> Maybe.create((MaybeEmitter<OrmCashRegisterShift> continueEmitter) -> CashRegisterHelper.instance()
                                                    .continuePrint()
                                                    // Отображаем диалог, с возможностью пропустить печать до момента
                                                    // продолжения печати или установки связи.
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .retryWhen(throwables -> throwables.flatMap(throwable -> {
                                                        PublishSubject<Boolean> subject = PublishSubject.create();
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogStyle);
                                                        alert.setTitle(R.string.error);
                                                        alert.setMessage(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", throwable.getLocalizedMessage()));
                                                        alert.setPositiveButton(R.string.action_continue, (dialog, which) -> subject.onNext(true));
                                                        alert.setNeutralButton(R.string.action_skip, (dialog, which) -> subject.onError(throwable));
                                                        alert.show();
                                                        return subject.toFlowable(BackpressureStrategy.LATEST);
                                                    }))
                                                    .subscribe(new DisposableCompletableObserver() {
                                                        // Both the completion and the error case resolve the
                                                        // emitter with the same shift, so the outcome of
                                                        // printing only affects the dialogs, never the final
                                                        // message.
                                                        @Override
                                                        public void onComplete() {
                                                            continueEmitter.onSuccess(shift);
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            continueEmitter.onSuccess(shift);
                                                        }
                                                    })))
                                    .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                        @Override
                                        public void onSuccess(OrmCashRegisterShift shift) {
                                            // The final message follows the status of the shift
                                            // returned by the open or close call: Open gives the
                                            // opened text, and any other status gives the closed
                                            // text.
                                            if (shift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_session_successfully_opened, Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_session_successfully_closed, Snackbar.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            // Errors from fetching, opening or closing are shown
                                            // only while the activity is active, so no dialog is
                                            // attached to a window that is going away.
                                            if (!isPaused() && !isFinishing()) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                                alert.setTitle(R.string.error);
                                                alert.setMessage(StaticHelper.localizeThrowable(throwable));
                                                alert.setNeutralButton(R.string.action_ok, null);
                                                alert.show();
                                            }
                                        }

                                        // Reached when the user cancels the close confirmation;
                                        // nothing is shown.
                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                            return true;
                        }),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_x_report)
                        .withIdentifier(DRAWER_ITEM_ID_REPORT_PRINT_X_REPORT)
                        .withSelectable(false)
                        .withLevel(2)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                            // Same pattern as the shift toggle: close the drawer, refresh the
                            // shift, and surface any error in one dialog at the end.
                            drawerResult.closeDrawer();

                            CashRegisterHelper.instance()
                                    .fetchCashRegisterShift()
                                    // При возникновении ошибки при загрузке смены игнорируем загрузку, так как покажем ошибку ниже.
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .ignoreElement()
                                    .andThen((MaybeSource<OrmFiscalOperation>) observer -> {
                                        OrmCashRegisterShift shift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                                        // Printing needs an open shift and a configured cash
                                        // register; each missing precondition becomes an error
                                        // with its own message instead of a call to the device.
                                        if (shift == null) {
                                            observer.onError(new RuntimeException(getString(R.string.msg_cash_register_shift_not_open)));
                                            return;
                                        }

                                        CashRegister cashRegister = (CashRegister) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
                                        if (cashRegister == null) {
                                            observer.onError(new RuntimeException(getString(R.string.msg_cash_register_not_configure)));
                                            return;
                                        }

                                        // The print result is cast to OrmFiscalOperation, so an
                                        // item of another type becomes an error. ignoreElement
                                        // then drops the value, and both a value and an empty
                                        // completion show the success snackbar.
                                        cashRegister.print(shift, "reportX")
                                                .cast(OrmFiscalOperation.class)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit)))
                                                .doFinally(this::dismissDialog)
                                                .subscribe(observer);
                                    })
                                    .ignoreElement()
                                    .subscribe(new DisposableCompletableObserver() {
                                        @Override
                                        public void onComplete() {
                                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_printing_success, Snackbar.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // Failures from the fetch, the preconditions or the
                                            // printer all arrive here and are shown only while the
                                            // activity is active.
                                            if (!isPaused() && !isFinishing()) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                                alert.setTitle(R.string.error);
                                                alert.setMessage(StaticHelper.localizeThrowable(e));
                                                alert.setNeutralButton(R.string.action_ok, null);
                                                alert.show();
                                            }
                                        }
                                    });
                            return true;
                        }),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_report_sales)
                        .withIdentifier(DRAWER_ITEM_ID_REPORT_SALE)
                        .withLevel(2)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(RetailSalesReportFragment.class))
                        .withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_report_partner_info)
                        .withIdentifier(DRAWER_ITEM_ID_REPORT_PARTNER_INFO)
                        .withLevel(2)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(PartnerInfoReportFragment.class))
                        .withOnDrawerItemClickListener(defaultListener),
                        new SecondaryNavItem()
                        .withName(R.string.menu_item_report_product_in_stock)
                        .withIdentifier(DRAWER_ITEM_ID_REPORT_PRODUCT_IN_STOCK)
                        .withLevel(2)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withTag(new FragmentMenuItem(ProductListInStockReportFragment.class))
                        .withOnDrawerItemClickListener(defaultListener)
                )
        );
        // Top-level entries from here to the product list each open one fragment through
        // defaultListener and are selectable, unlike the group headers.
        drawerItems.add(new PrimaryNavItem()
                        .withName(R.string.menu_item_check_history_list)
                        .withIdentifier(DRAWER_ITEM_ID_CHECK_LIST)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_receipt)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_receipt)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withTag(new FragmentMenuItem(CheckListFragment.class))
                        .withOnDrawerItemClickListener(defaultListener)
        );
        drawerItems.add(new PrimaryNavItem()
                        .withName(R.string.menu_item_create_receipt_customer_order_list)
                        .withIdentifier(DRAWER_ITEM_ID_CREATE_RECEIPT_CUSTOMER_ORDER_LIST)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(CommunityMaterial.Icon.cmd_cart)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(CommunityMaterial.Icon.cmd_cart)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withTag(new FragmentMenuItem(CreateReceiptCustomerOrderListFragment.class))
                        .withOnDrawerItemClickListener(defaultListener)
        );
        // Warehouse group with a single entry; preferences can remove the whole group together
        // with its child.
        drawerItems.add(new ExpandableNavItem()
                .withName(R.string.catalog_warehouse)
                .withIdentifier(DRAWER_ITEM_ID_WAREHOUSE)
                .withSelectable(false)
                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                .withIcon(new IconicsDrawable(this)
                        .icon(FontAwesome.Icon.faw_warehouse)
                        .color(ContextCompat.getColor(this, R.color.primary_text))
                        .sizeDp(24))
                .withSelectedIcon(new IconicsDrawable(this)
                        .icon(FontAwesome.Icon.faw_warehouse)
                        .color(ContextCompat.getColor(this, R.color.accent))
                        .sizeDp(24))
                .withSubItems(
                        new SecondaryNavItem()
                                .withName(R.string.document_movement_of_products_plural)
                                .withIdentifier(DRAWER_ITEM_ID_WAREHOUSE_MOVEMENT_OF_PRODUCTS_LIST)
                                .withLevel(2)
                                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                                .withTag(new FragmentMenuItem(MovementOfProductsListFragment.class))
                                .withOnDrawerItemClickListener(defaultListener)
                )
        );
        drawerItems.add(new PrimaryNavItem()
                .withName(R.string.catalog_product_plural)
                .withIdentifier(DRAWER_ITEM_ID_PRODUCT_LIST)
                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                .withIcon(new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(ContextCompat.getColor(this, R.color.primary_text))
                        .sizeDp(24))
                .withSelectedIcon(new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(ContextCompat.getColor(this, R.color.accent))
                        .sizeDp(24))
                .withTag(new FragmentMenuItem(ProductListFragment.class))
                .withOnDrawerItemClickListener(defaultListener)
        );

        // Separates the screens above from the action entries below, which are not selectable and
        // do not replace the content.
        drawerItems.add(new DividerNavItem());

        drawerItems.add(new PrimaryNavItem()
                        .withName(R.string.action_settings)
                        .withIdentifier(DRAWER_ITEM_ID_SETTINGS)
                        .withSelectable(false)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_cog)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_cog)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                            // The settings screen is opened for a result, so a RESULT_OK return
                            // reaches onActivityResult with ACTIVITY_REQUEST_SETTINGS.
                            startActivityForResult(new Intent(this, PreferenceActivity.class), ACTIVITY_REQUEST_SETTINGS);
                            drawerResult.closeDrawer();
                            return true;
                        })
        );
        drawerItems.add(new PrimaryNavItem()
                        .withName(R.string.action_ask_question)
                        .withIdentifier(DRAWER_ITEM_ID_ASK_QUESTION)
                        .withSelectable(false)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_question)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_question)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                            drawerResult.closeDrawer();

                            // Opens the question form as a dialog, identified by a fixed form key.
                            showDialog(FormAnswerDialog.newInstance("ask-question-mobile-app"));
                            return true;
                        })
        );

        drawerItems.add(new PrimaryNavItem()
                        .withName(R.string.action_about_app)
                        .withIdentifier(DRAWER_ITEM_ID_ABOUT_US)
                        .withSelectable(false)
                        .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                        .withIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_mobile)
                                .color(ContextCompat.getColor(this, R.color.primary_text))
                                .sizeDp(24))
                        .withSelectedIcon(new IconicsDrawable(this)
                                .icon(FontAwesome.Icon.faw_mobile)
                                .color(ContextCompat.getColor(this, R.color.accent))
                                .sizeDp(24))
                        .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                            drawerResult.closeDrawer();
                            startActivity(new Intent(this, AboutAppActivity.class));
                            return true;
                        })
        );

        // The toolbar is looked up again because this method also runs outside onCreate, after
        // sync and settings changes.
        Toolbar toolbar = findViewById(R.id.toolbar);
        NavDrawerBuilder builder = new NavDrawerBuilder().withActivity(this).withToolbar(toolbar).withActionBarDrawerToggle(true).withAccountHeader(accountHeader);
        builder.withHasStableIds(true).withFullscreen(true).withOnDrawerListener(new NavDrawer.OnDrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            // Opening the drawer refreshes the options menu, hides the soft keyboard of the
            // focused view, and ends any action mode so its bar does not stay over the drawer.
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                // Убираем клавиатуру при открытии бокового меню.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            // Closing the drawer commits the fragment that defaultListener held back while the
            // drawer was open, then clears it.
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
                if (toReplace != null) {
                    // Подставляем отложенный фрагмент после закрытия боковой панели.
                    getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.content_container, toReplace)
                        .commitAllowingStateLoss();
                    toReplace = null;
                }
            }
        }).withDrawerWidthRes(R.dimen.selection_menu_width);
        builder.withDrawerItems(drawerItems);
        // The sync entry is sticky, kept apart from the scrolling list. Its description shows the
        // newest sync time worked out above.
        PrimaryNavItem drawerSyncItem = new PrimaryNavItem()
                .withName(R.string.action_sync)
                .withSelectable(false)
                .withDescription(amountString)
                .withDescriptionTextColor(ContextCompat.getColor(this, R.color.secondary_text))
                .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_sync))
                .withSelectedIcon(ContextCompat.getDrawable(this, R.drawable.ic_sync))
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                    startSyncRequest();
                    return true;
                });
        builder.addStickyDrawerItems(drawerSyncItem);
        // Built from either the bundle passed to onCreate or the snapshot taken at the top of this
        // method.
        drawerResult = builder.withSavedInstance(savedInstanceState).build();

        // Скрываем запрещенные элементы.
        if (!OrmPreferences.AllowCheckIncome.get()) {
            drawerResult.removeItems(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME, DRAWER_ITEM_ID_CASH_REGISTER_CHECK_INCOME_REFUND);
        }
        if (!OrmPreferences.AllowCheckOutcome.get()) {
            drawerResult.removeItems(DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME, DRAWER_ITEM_ID_CASH_REGISTER_CHECK_OUTCOME_REFUND);
        }
        if (!OrmPreferences.ControlCashRegisterCash.get()) {
            drawerResult.removeItems(DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_INCOME, DRAWER_ITEM_ID_CASH_REGISTER_CASH_ORDER_OUTCOME);
        }
        if (!OrmPreferences.AllowCreateReceiptCustomerOrder.get()) {
            drawerResult.removeItems(DRAWER_ITEM_ID_CREATE_RECEIPT_CUSTOMER_ORDER_LIST);
        }
        if (!OrmPreferences.AllowProductInStock.get()) {
            // Disallowing stock removes the in-stock report as well as the whole warehouse group
            // and its movement list.
            drawerResult.removeItems(DRAWER_ITEM_ID_REPORT_PRODUCT_IN_STOCK, DRAWER_ITEM_ID_WAREHOUSE, DRAWER_ITEM_ID_WAREHOUSE_MOVEMENT_OF_PRODUCTS_LIST);
        }

        // Обновим лейбл, открыли или закрыли.
        updateToggleCashRegisterShiftDrawerItem();
    }

    private void startSyncRequest() {
        // The drawer is closed first so the progress dialog is not hidden behind it.
        if (this.drawerResult != null && this.drawerResult.isDrawerOpen()) {
            this.drawerResult.closeDrawer();
        }
        showDialog(ProgressDialogFragment.newInstance(R.string.msg_sync, R.string.msg_please_wait_a_bit, false, 1));
        // The returned id marks the sync as running; onCreate uses it to detect a sync that
        // finished without being handled here.
        setRequestSyncId(SyncService.instance().performGet());
    }

    /**
     * Выводит первый пункт меню приложения.
     */
    private void applyDefaultDrawerItem() {
        // Acts only when the remembered entry is missing from the drawer: on first start (nothing
        // chosen yet) or after a rebuild removed it. It picks the first remaining sub item of the
        // cash register group, expands the group and opens it.
        if (drawerResult != null && drawerResult.getDrawerItem(getCurrentItem()) == null) {
            BadgeExpandableNavItem cashRegisterMenuItem = (BadgeExpandableNavItem) drawerResult.getDrawerItem(DRAWER_ITEM_ID_CASH_REGISTER);
            // Nothing is opened when preferences removed every cash register entry.
            if (cashRegisterMenuItem.getSubItems().isEmpty()) return;

            // Sub items keep their build order, so with all allowed this is income (1001). With
            // both check kinds disallowed and cash control on, it is the cash order income entry
            // (1006).
            NavDrawerItem menuItem = (NavDrawerItem) cashRegisterMenuItem.getSubItems().get(0);
            setCurrentItem(menuItem.getIdentifier());

            drawerResult.getExpandableExtension().expand(drawerResult.getAdapter().getPosition(cashRegisterMenuItem));

            // The selection is set without firing listeners (false), and defaultListener is called
            // directly so the fragment opens exactly once. defaultListener does not read the
            // position argument.
            drawerResult.setSelection(menuItem.getIdentifier(), false);
            defaultListener.onItemClick(drawerResult.getContent(), (int) this.getCurrentItem(), menuItem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Add the values which need to be saved from the drawer to the bundle.
        if (drawerResult != null) {
            // saveInstanceState returns the bundle it filled, so the reference is reassigned
            // before the header adds its own state and the base class saves the rest.
            savedInstanceState = drawerResult.saveInstanceState(savedInstanceState);
        }
        // Add the values which need to be saved from the accountHeader to the bundle.
        if (accountHeader != null) {
            savedInstanceState = accountHeader.saveInstanceState(savedInstanceState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Kept so onDrawerOpened can finish the action mode.
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button is handled like a back press, so it closes the drawer or goes through
            // the double-press exit check.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // Back first closes an open drawer. Otherwise the shown fragment may consume it; with no
        // fragment shown, back does nothing at all.
        if (drawerResult != null && drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
            return;
        }

        // For example, a press at 10000 ms shows the snackbar and stores 10000. A press at 11500
        // exits, because 12000 is later than 11500. A press at 12500 instead shows the snackbar
        // again and restarts the window.
        if (getContentFragment() != null && !getContentFragment().onBackPressed()) {
            // Выход только по повторному нажатию в течение двух секунд.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.handleBackPressed();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_LONG).show();
            }
            back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    public void save() {
    }

    @Override
    public void exit() {
    }

    @Override
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle data) {
        super.onServiceCallback(requestCode, request, resultCode, data);

        // Only callbacks for get-sync requests are handled. Result code 2 reports progress, while
        // 0 and 1 both end the sync; only 0 also reports the data count and rebuilds the drawer.
        if (SyncService.instance().check(request, GetCommand.class)) {
            // 2 - промежуточный прогресс синхронизации.
            if (resultCode == 2) {
                // Progress is applied only when the dialog on screen is a ProgressDialogFragment
                // whose dialog is a ProgressDialog.
                OrmDialogFragment fragment = getDialogFragment();
                if (fragment instanceof ProgressDialogFragment) {
                    ProgressDialog progressDialog = (ProgressDialog) ((ProgressDialogFragment) fragment).getDialog();
                    if (progressDialog != null) {
                        int progress = data.getInt(GetCommand.EXTRA_PROGRESS);
                        // A progress of 0 switches the dialog to an indeterminate spinner; any
                        // other value switches it back to a determinate bar before setting the
                        // value.
                        if (progress == 0) {
                            if (!progressDialog.isIndeterminate()) {
                                progressDialog.setIndeterminate(true);
                            }
                        } else if (progressDialog.isIndeterminate()) {
                            progressDialog.setIndeterminate(false);
                        }
                        progressDialog.setProgress(progress);

                        if (data.containsKey(GetCommand.EXTRA_CURRENT_TASK)) {
                            progressDialog.setMessage(data.getString(GetCommand.EXTRA_CURRENT_TASK));
                        }
                    }
                }

                // Each progress step also refreshes the shift toggle label, since synced data can
                // change whether a shift is open.
                updateToggleCashRegisterShiftDrawerItem();
            }

            // Both ending codes dismiss the progress dialog and clear the sync id; an exception in
            // the result is shown only while the activity is active.
            if (resultCode == 0 || resultCode == 1) {
                dismissDialog();
                setRequestSyncId(-1);

                if (data.containsKey(GetCommand.EXTRA_EXCEPTION)) {
                    Throwable exception = (Throwable) data.getSerializable(GetCommand.EXTRA_EXCEPTION);
                    if (exception != null && !isPaused() && !isFinishing()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                        alert.setTitle(R.string.error);
                        alert.setMessage(StaticHelper.localizeThrowable(exception));
                        alert.setNeutralButton(R.string.action_ok, null);
                        alert.show();
                    }
                }
            }

            if (resultCode == 0) {
                // A missing "dataCount" reads as 0 and is reported as "no changes".
                long count = data.getLong("dataCount");
                if (count > 0) {
                    // The snackbar is posted, so it is shown after the current callback has
                    // finished.
                    post(() -> {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_sync_success, Snackbar.LENGTH_LONG).show();
                    });
                } else {
                    post(() -> {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_sync_has_no_changes, Snackbar.LENGTH_LONG).show();
                    });
                }

                // Пересобираем меню чтобы обновить лейбл.
                rebuildDrawer(null);
                // The rebuild refreshes the sync time and cash badge and may drop the current
                // entry; applyDefaultDrawerItem then opens the first cash register entry if
                // needed.
                applyDefaultDrawerItem();
            }
        }
    }

    //
    // Events methods.
    //

    @SuppressWarnings("unused")
    @Subscribe
    public void onCashRegisterShiftClosedEvent(CashRegisterHelper.CashRegisterShiftClosedEvent event) {
        // Shift events from the event bus keep the toggle label in step when a shift is opened or
        // closed elsewhere.
        updateToggleCashRegisterShiftDrawerItem();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCashRegisterShiftOpenedEvent(CashRegisterHelper.CashRegisterShiftOpenedEvent event) {
        updateToggleCashRegisterShiftDrawerItem();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The bus registration is paired with unregister in onPause, so shift events arrive only
        // while this activity is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        try {
            // The account check guards against running before an account is open, such as after
            // onCreate redirected to the account list.
            if (ProjectHelper.instance().getAccount() != null) {
                ((CashRegisterCashDao) ProjectHelper.instance().getDao(OrmCashRegisterCash.class)).registerObserver(cashAtCashRegisterObserver);
                // Called once by hand so the badge is correct right away, not only after the next
                // change in the cash table.
                cashAtCashRegisterObserver.onChange();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters both listeners so a paused activity no longer updates its drawer.
        ElderenPlatform.instance().getEventBus().unregister(this);

        try {
            ProjectHelper helper = ProjectHelper.instance();
            if (helper.getAccount() != null) {
                ((CashRegisterCashDao) helper.getDao(OrmCashRegisterCash.class)).unregisterObserver(cashAtCashRegisterObserver);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cash register badge whenever the cash table changes. The work is posted, and
     * it reads drawerResult at run time so it copes with a drawer that is missing or was rebuilt.
     */
    private Dao.DaoObserver cashAtCashRegisterObserver = new Dao.DaoObserver() {
        @Override
        public void onChange() {
            post(() -> {
                try {
                    if (drawerResult != null) {
                        BadgeExpandableNavItem item = (BadgeExpandableNavItem) drawerResult.getDrawerItem(DRAWER_ITEM_ID_CASH_REGISTER);
                        if (item != null) {
                            // Uses the same rule as rebuildDrawer: the remaining amount in the
                            // default currency when cash control is on, an empty badge when it is
                            // off.
                            if (OrmPreferences.ControlCashRegisterCash.get()) {
                                OrmCurrency defaultCurrency = (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");
                                item.withBadge(NumberHelper.currencyFormat(((CashRegisterCashDao) ProjectHelper.instance().getDao(OrmCashRegisterCash.class)).getAmountRemain(), defaultCurrency));
                            } else {
                                item.withBadge("");
                            }
                            // Only the group row is redrawn, found by its current position in the
                            // adapter.
                            drawerResult.getAdapter().notifyItemChanged(drawerResult.getPosition(DRAWER_ITEM_ID_CASH_REGISTER));
                        }
                    }
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Names the toggle entry from the current shift: a found shift means "close shift", an empty
     * result means "open shift", and an error leaves the current name, at first "unavailable".
     */
    private void updateToggleCashRegisterShiftDrawerItem() {
        CashRegisterHelper.instance()
                .fetchCashRegisterShift()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                    @Override
                    public void onSuccess(OrmCashRegisterShift shift) {
                        drawerResult.updateName(DRAWER_ITEM_ID_REPORT_TOGGLE_CASH_REGISTER_SHIFT, new NavStringHolder(R.string.menu_item_close_cash_register_shift));
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        drawerResult.updateName(DRAWER_ITEM_ID_REPORT_TOGGLE_CASH_REGISTER_SHIFT, new NavStringHolder(R.string.menu_item_open_cash_register_shift));
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only a RESULT_OK from the settings screen refreshes the screen. Any other result code,
        // from any request, shows the "exception" extra when one is present.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_SETTINGS: {
                    // Настройки могли измениться, поэтому обновляем текущий фрагмент и меню.
                    OrmFragment fragment = getContentFragment();
                    if (fragment != null) {
                        // The shown fragment is invalidated before the rebuild, since changed
                        // settings may also affect its content.
                        fragment.invalidate();
                    }
                    // Rebuilding applies the new permission preferences. If the current entry was
                    // removed, applyDefaultDrawerItem moves to the first cash register entry.
                    rebuildDrawer(null);
                    applyDefaultDrawerItem();
                    break;
                }
            }
        } else {
            if (result != null) {
                Throwable throwable = (Throwable) result.getSerializableExtra("exception");
                if (throwable != null && !isPaused() && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogStyle);
                    alert.setTitle(R.string.error);
                    alert.setMessage(StaticHelper.localizeThrowable(throwable));
                    alert.setNeutralButton(R.string.action_ok, null);
                    alert.show();
                }
            }
        }
    }

    /**
     * Пункт меню, создающий фрагмент и позволяющий узнать, создан ли фрагмент этим пунктом.
     */
    private static class FragmentMenuItem {
        /**
         * Random per instance, so each rebuild creates new ids. After a rebuild the shown fragment
         * matches none of the new entries, and tapping its entry again creates a fresh fragment.
         */
        private String id = UUID.randomUUID().toString();
        private Class<? extends OrmFragment> fragmentClass;

        FragmentMenuItem(Class<? extends OrmFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        /**
         * The fragment is created by reflection, so the class needs an accessible no-argument
         * constructor. It is retained across configuration changes, and this item's id is added to
         * the arguments from makeArguments, or to an empty bundle when that returns null.
         */
        public OrmFragment newInstance() throws Exception {
            OrmFragment fragment = fragmentClass.newInstance();
            fragment.setRetainInstance(true);
            Bundle arguments = makeArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            BundleHelper.put(null, arguments, "$fragmentMenuItem:id", id);
            fragment.setArguments(arguments);
            return fragment;
        }

        public boolean isSame(OrmFragment fragment) {
            // Compares the id the fragment reports under the same key with this item's id. this.id
            // is never null, so a fragment without the key never counts as the same.
            String id = (String) fragment.getValue("$fragmentMenuItem:id");
            return Objects.equal(this.id, id);
        }

        /**
         * Default for entries that need no arguments; anonymous subclasses in rebuildDrawer
         * override it to pass a check or cash order type.
         */
        public Bundle makeArguments() {
            return null;
        }
    }
}
