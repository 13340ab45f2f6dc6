/*
 * Edits one product feature received under "object", shown as a single ViewPager2 page with a
 * ProductFeatureDetailFragment and one tab. Menu items save, save and exit, or exit. Back asks
 * about unsaved changes when the object is dirty. save validates in the fragment first and then in
 * the DAO, writes with createOrUpdate, refreshes the toolbar title and schedules a sync job. exit
 * returns the object with RESULT_OK. The detail fragment is stored in the activity values, so
 * createFragment, save and handleBackPressed all reach the same instance.
 */
package com.elderen.android.rmk.productfeatures.productfeature;

import android.app.Activity;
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

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;

public class ProductFeatureActivity extends OrmActivity implements SyncServiceCallbackListener {
    private OrmProductFeature getProductFeature() {
        return this.getValue("object");
    }

    private int getTabIndex() {
        // Page to show first; defaults to 0 when no "tabIndex" value is present.
        return getValue("tabIndex", 0);
    }


    private void setProductFeatureFragment(ProductFeatureDetailFragment fragment) {
        // Keeps the fragment in the activity values. This lets createFragment reuse it, and lets
        // save and handleBackPressed call validate and onBackPressed on the instance on screen.
        setValue("productFeatureFragment", fragment);
    }

    private ProductFeatureDetailFragment getProductFeatureFragment() {
        return getValue("productFeatureFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // <editor-fold defaultstate="collapsed" desc="Проверка на обязательные параметры">
        if (getProductFeature() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // </editor-fold>

        // set a toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getProductFeature(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);

        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Only one page exists, so position 0 is the only one ever requested.
                return 1;
            }

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        // reuse fragment from retain instance
                        ProductFeatureDetailFragment fragment = getProductFeatureFragment();
                        // A fragment is created only when none is stored yet. It is marked to
                        // retain its instance, and the stored one is reused otherwise.
                        if (fragment == null) {
                            fragment = new ProductFeatureDetailFragment();
                            fragment.setRetainInstance(true);
                            setProductFeatureFragment(fragment);
                        }

                        return fragment;
                }
                return null;
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(getTabIndex());
        // The offscreen limit equals the page count (1), so no page is destroyed while the
        // activity lives.
        viewPager.setOffscreenPageLimit(adapter.getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The layout may lack a TabLayout. Tabs are attached only when one is found.
        if (tabLayout != null) {
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> {
                        String _title;
                        switch (position) {
                            case 0:
                                _title = getResources().getString(R.string.catalog_product_feature);
                                break;
                            default:
                                _title = null;
                        }
                        // Positions without a title get the unavailable string.
                        tab.setText(StringHelper.toString(_title, R.string.unavailable));
                    });
            tabLayoutMediator.attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_feature_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.action_make_writed) {
            clearFocus();
            try {
                ProductFeatureDao dao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                // Editing may be forbidden for this object. In that case a snackbar explains it,
                // nothing is saved, and the menu event still counts as handled.
                if (!dao.canEdit(getProductFeature())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DialogStyle);
                b.setTitle(R.string.error);
                b.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                b.setNeutralButton(R.string.action_ok, null);
                b.show();
            }
            return true;
        } else if (id == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                ProductFeatureDao dao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                if (!dao.canEdit(getProductFeature())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();
                // exit runs only after save returns normally. Any exception from save skips it and
                // shows the dialog instead.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DialogStyle);
                b.setTitle(R.string.error);
                b.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                b.setNeutralButton(R.string.action_ok, null);
                b.show();
            }

            return true;
        } else if (id == R.id.action_exit) {
            try {
                // Leaves without saving, but exit still returns RESULT_OK with the current object,
                // even if it has unsaved changes.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // When the detail fragment handles back itself, the activity does nothing more.
        if (getProductFeatureFragment().onBackPressed()) return;

        OrmProductFeature element = this.getProductFeature();
        // A dirty object gets three choices: save and exit, don't save (finishes with
        // RESULT_CANCELED), or cancel (stays open). A clean object finishes at once with
        // RESULT_CANCELED.
        if (element.isDirty()) {
            final OrmProductFeature finalElement = element;
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.DialogStyle);
            adb.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(finalElement)));
            adb.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(finalElement)));
            adb.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    ProductFeatureDao dao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                    // Permission is checked again at save time. A forbidden edit shows a snackbar
                    // and leaves the activity open.
                    if (!dao.canEdit(finalElement)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    save();
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DialogStyle);
                    b.setTitle(R.string.error);
                    b.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    b.setNeutralButton(R.string.action_ok, null);
                    b.show();
                }
            });
            adb.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            adb.setNeutralButton(R.string.action_cancel, null);
            adb.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void save() throws SQLException {
        // Fragment-level validation runs before DAO validation. Its failure is thrown outside the
        // try block, so it reaches the caller unwrapped.
        OrmValueValidator.ValidationResult validationResult = getProductFeatureFragment().validate();
        if (!validationResult.isSuccess())
            throw new RuntimeException(validationResult.getReason());

        try {
            OrmProductFeature element = getProductFeature();
            ProductFeatureDao dao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
            validationResult = dao.validate(element);
            if (!validationResult.isSuccess())
                throw new RuntimeException(validationResult.getReason());

            // update or create object
            dao.createOrUpdate(element);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(StringHelper.toString(element, R.string.unavailable));

            // A sync job is scheduled only after the write succeeds.
            SyncJob.schedule(element);
        } catch (SQLException e) {
            // SQLException passes through unchanged, matching the throws clause. Any other
            // exception, including the DAO validation failure above, is rewrapped with its own
            // message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        // Сообщаем, что следует обновить родительский список
        Bundle bundle = new Bundle();
        // The result carries the edited object under "object" together with RESULT_OK.
        BundleHelper.put(null, bundle, "object", getProductFeature());

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
