package com.elderen.android.rmk.checks.check;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckReportFragment;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.sql.SQLException;

/**
 * A check (the activity value "object") in six tabs: its details, product items, payments,
 * loyalty policies, bonus points and its reports (the fiscal operation). exit() hands it back under "object" with RESULT_OK.
 */
public class CheckActivity extends OrmActivity {

    private static final int[] TAB_TITLES = {
            R.string.document_check,
            R.string.catalog_product_plural,
            R.string.document_check_payment_item_plural,
            R.string.document_check_loyalty_policy_item_plural,
            R.string.document_check_bonus_point_income_item_plural,
            R.string.action_report_plural,
    };

    private OrmCheck getCheck() {
        return getValue("object");
    }

    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * The tab's fragment, kept in the activity values so that save() reaches the one shown.
     */
    private OrmFragment getFragment(int position) {
        OrmFragment fragment = getValue("fragment:" + position);
        if (fragment == null) {
            switch (position) {
                case 0:
                    fragment = new CheckDetailFragment();
                    break;
                case 1:
                    fragment = new CheckProductItemListFragment();
                    break;
                case 2:
                    fragment = new CheckPaymentItemListFragment();
                    break;
                case 3:
                    fragment = new CheckLoyaltyPolicyItemListFragment();
                    break;
                case 4:
                    fragment = new CheckBonusPointIncomeItemListFragment();
                    break;
                default:
                    fragment = new CheckReportFragment();
                    break;
            }
            fragment.setRetainInstance(true);
            setValue("fragment:" + position, fragment);
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        if (getCheck() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getCheck(), getString(R.string.format_new, getCheck().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return getFragment(position);
            }

            @Override
            public int getItemCount() {
                return TAB_TITLES.length;
            }
        });
        viewPager2.setCurrentItem(getTabIndex());
        viewPager2.setOffscreenPageLimit(TAB_TITLES.length);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.check_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (menuItemId == R.id.action_make_writed || menuItemId == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                if (!((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class)).canEdit(getCheck())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                if (menuItemId == R.id.action_make_writed_and_exit)
                    exit();
                else
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                dialogBuilder.show();
            }
            return true;
        } else if (menuItemId == R.id.action_exit) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        for (int i = 0; i < TAB_TITLES.length; i++) {
            if (getFragment(i).onBackPressed())
                return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Writes the check when it changed, after its details and its DAO accept it.
     */
    @Override
    public void save() throws SQLException {
        OrmValueValidator.ValidationResult validationResult = getFragment(0).validate();
        CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
        if (validationResult.isSuccess())
            validationResult = checkDao.validate(getCheck());
        if (!validationResult.isSuccess()) {
            Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        if (getCheck().isDirty()) {
            checkDao.createOrUpdate(getCheck());
            SyncJob.schedule(getCheck());
        }
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getCheck());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
