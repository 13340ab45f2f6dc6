/*
 * Edits one product-unit package set, read from the activity's value store under "object", across
 * two ViewPager2 tabs: a detail form and a product-unit list. The two fragments are cached in the
 * same value store, so the adapter, save() and handleBackPressed all reach the same instances.
 * Saving runs the detail fragment's validation, then the DAO's validation, then createOrUpdate and
 * SyncJob scheduling. exit() returns the object to the caller with RESULT_OK. Each menu and dialog
 * save path checks the DAO's canEdit before calling save().
 */
package com.elderen.android.rmk.packagesets.packageset;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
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

public class PackageSetActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * The object being edited; when it is null, onCreate stops and closes the screen, so the code
     * after that check can dereference it.
     */
    @Nullable
    private OrmProductUnitPackageSet getPackageSet() {
        return (OrmProductUnitPackageSet) getValue("object");
    }

    /**
     * Tab selected when the pager is set up; 0, the detail tab, when no "tabIndex" value is
     * stored.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * Cached detail fragment; handleBackPressed and save() call it directly and assume the adapter
     * has already created and stored it.
     */
    private PackageSetDetailFragment getPackageSetDetailFragment() {
        return (PackageSetDetailFragment) getValue("packageSetDetailFragment");
    }

    private void setPackageSetDetailFragment(PackageSetDetailFragment packageSetDetailFragment) {
        setValue("packageSetDetailFragment", packageSetDetailFragment);
    }

    private PackageSetProductUnitListDetailFragment getPackageSetProductUnitListDetailFragment() {
        return (PackageSetProductUnitListDetailFragment) getValue("packageSetProductUnitListDetailFragment");
    }

    private void setPackageSetProductUnitListDetailFragment(PackageSetProductUnitListDetailFragment packageSetItemListFragment) {
        setValue("packageSetProductUnitListDetailFragment", packageSetItemListFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // With nothing to edit, a toast is shown and the activity finishes; the return keeps the
        // toolbar and pager setup from running against a null object.
        if (getPackageSet() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // StringHelper.toString gets the object and, as the alternative text, the format_new
            // string built from the object's canonical name.
            getSupportActionBar().setTitle(StringHelper.toString(getPackageSet(), getString(R.string.format_new, getPackageSet().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Positions 0 and 1 match getItemCount() of 2. Each case reuses the cached
                // fragment, or creates one, marks it retained and stores it so later lookups find
                // it.
                switch (position) {
                    case 0: {
                        PackageSetDetailFragment fragment = getPackageSetDetailFragment();
                        if (fragment == null) {
                            fragment = new PackageSetDetailFragment();
                            fragment.setRetainInstance(true);
                            setPackageSetDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    case 1: {
                        PackageSetProductUnitListDetailFragment fragment = getPackageSetProductUnitListDetailFragment();
                        if (fragment == null) {
                            fragment = new PackageSetProductUnitListDetailFragment();
                            fragment.setRetainInstance(true);
                            setPackageSetProductUnitListDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    default:
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Opens the tab given by "tabIndex", for example 1 to start on the product-unit list.
        viewPager.setCurrentItem(getTabIndex());
        // The offscreen limit equals the item count, 2, so both pages are kept alive while the
        // other is shown.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Titles are chosen by position; any other position leaves the title null, and
            // R.string.unavailable is passed as the alternative.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_product_unit_package_set);
                        break;
                    case 1:
                        title = getResources().getString(R.string.catalog_product_package_unit_plural);
                        break;
                }
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.package_set_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar Up button goes through the back dispatcher, so it gets the same
        // unsaved-changes prompt as the system Back button.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (itemId == R.id.action_make_writed) {
            clearFocus();
            try {
                ProductUnitPackageSetDao productUnitPackageSetDao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
                // When canEdit refuses, a snackbar is shown and the item counts as handled; save()
                // is not called.
                if (!productUnitPackageSetDao.canEdit(getPackageSet())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        } else if (itemId == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                ProductUnitPackageSetDao productUnitPackageSetDao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
                if (!productUnitPackageSetDao.canEdit(getPackageSet())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                // exit() runs only after save() returns normally; any exception skips it and
                // leaves the activity open.
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        } else if (itemId == R.id.action_exit) {
            try {
                // Leaves without writing anything. The in-memory object, including any unsaved
                // edits, is still returned with RESULT_OK.
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed(){
        // The detail fragment gets the first chance to handle Back; when it returns true, the
        // press is consumed here.
        if (getPackageSetDetailFragment().onBackPressed()) {
            return;
        }
        OrmProductUnitPackageSet packageSet = getPackageSet();
        // A dirty object offers three choices. Save checks canEdit, then saves and exits. Don't
        // save finishes with RESULT_CANCELED. Cancel just closes the dialog. A clean object
        // finishes with RESULT_CANCELED right away.
        if(packageSet.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PackageSetActivity.this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(packageSet)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(packageSet)));
            builder.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                try {
                    ProductUnitPackageSetDao productUnitPackageSetDao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
                    if (!productUnitPackageSetDao.canEdit(getPackageSet())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    exit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder2.setTitle(R.string.error);
                    builder2.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    builder2.setNeutralButton(R.string.action_ok, null);
                    builder2.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void save() throws SQLException {
        // The form's rules are checked first: the name must be present, and an ELEMENT must have a
        // unit. A failure is thrown as a RuntimeException carrying the reason, before any database
        // access.
        OrmValueValidator.ValidationResult modelValidationResult = getPackageSetDetailFragment().validate();
        if(!modelValidationResult.isSuccess())
            throw new RuntimeException(modelValidationResult.getReason());

        try {
            OrmProductUnitPackageSet object = getPackageSet();
            ProductUnitPackageSetDao dao = ((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class));
            // DAO-level validation runs after the form check and before the write.
            OrmValueValidator.ValidationResult daoValidationResult = dao.validate(object);
            if(!daoValidationResult.isSuccess())
                throw new RuntimeException(daoValidationResult.getReason());
            // Inserts a new record or updates an existing one.
            dao.createOrUpdate(object);

            if (getSupportActionBar() != null) {
                // Updates the title from the saved object, with R.string.unavailable as the
                // alternative text.
                getSupportActionBar().setTitle(StringHelper.toString(object, R.string.unavailable));
            }
            // Queues the saved object for synchronisation only after the local write has
            // succeeded.
            SyncJob.schedule(object);
        }
        catch (SQLException ex){
            throw ex;
        }
        catch (Exception ex){
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundledExtras = new Bundle();
        // The object is put under "object", the key the caller reads from the result extras.
        BundleHelper.put(null, bundledExtras, "object", getPackageSet());

        Intent intent = new Intent();
        intent.putExtras(bundledExtras);
        setResult(RESULT_OK, intent);
        finish();
    }
}
