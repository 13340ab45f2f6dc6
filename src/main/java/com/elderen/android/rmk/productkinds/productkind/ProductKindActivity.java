/*
 * Edit form for a single product kind, which is read under the key "object". One-page ViewPager2
 * holds the detail fragment, and the options menu offers save, save-and-exit and exit. Saving
 * checks the fragment's own validation and then the DAO's. It then writes the record, refreshes
 * the title and schedules a sync job for it. Exiting returns the object under "object" with
 * RESULT_OK. Back presses go to the fragment first and then, if the object is dirty, ask whether
 * to save.
 */
package com.elderen.android.rmk.productkinds.productkind;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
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

public class ProductKindActivity extends OrmActivity implements SyncServiceCallbackListener {

    private OrmProductKind getProductKind() {
        return (OrmProductKind) getValue("object");
    }

    private int getTabIndex() {
        return (int) getValue("tabIndex", 0);
    }

    private ProductKindDetailFragment getProductKindFragment() {
        return (ProductKindDetailFragment) getValue("productKindFragment");
    }

    private void setProductKindFragment(ProductKindDetailFragment productKindFragment) {
        setValue("productKindFragment", productKindFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without an object there is nothing to edit, so the screen closes at once; the return
        // stops the rest of setup from dereferencing null.
        if (getProductKind() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The object's text form is the title, with a "new" title built from the kind's
            // canonical name as the fallback argument.
            getSupportActionBar().setTitle(
                    com.elderen.android.sdk.shared.helpers.StringHelper.toString(
                            getProductKind(),
                            getString(R.string.format_new, getProductKind().getCanonicalName())
                    )
            );
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // The pager reuses the fragment stored under "productKindFragment",
                        // because save and handleBackPressed read that same key. A new one is
                        // created and stored only when none is stored yet.
                        ProductKindDetailFragment fragment = getProductKindFragment();
                        if (fragment == null) {
                            fragment = new ProductKindDetailFragment();
                            fragment.setRetainInstance(true);
                            setProductKindFragment(fragment);
                        }
                        return fragment;
                    }
                }
                // Not reached while getItemCount returns 1, since position is then always 0.
                return null;
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Opens on the page stored under "tabIndex", or the first page when none is stored.
        viewPager2.setCurrentItem(getTabIndex());
        // A limit equal to the page count keeps every page alive off screen; with one page it is
        // 1.
        viewPager2.setOffscreenPageLimit(viewPager2.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The tab strip is optional in the layout; without it the pager works with no titles.
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
                String title;
                switch (position) {
                    case 0: {
                        title = getResources().getString(R.string.catalog_product_kind);
                        break;
                    }
                    default: {
                        title = null;
                        break;
                    }
                }
                // Positions without a title give null, which is replaced by the "unavailable"
                // string.
                tab.setText(com.elderen.android.sdk.shared.helpers.StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_kind_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        // Saves in place. The DAO's canEdit check runs before save, so a prohibited object is
        // never written. Any exception from save, including a failed validation, is shown in an
        // error dialog and the screen stays open.
        if (itemId == R.id.action_make_writed) {
            clearFocus();
            try {
                if (!((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).canEdit(getProductKind())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }
        // Same steps as saving in place, but exit runs only after save returns; if save throws,
        // the dialog shows and the screen stays.
        if (itemId == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                if (!((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).canEdit(getProductKind())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                exit();
            }
            catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }
        // Leaves without saving, yet exit still returns RESULT_OK with the object in its current
        // state.
        if (itemId == R.id.action_exit) {
            try {
                exit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // The detail fragment consumes the press first, for example to close something of its own.
        if (getProductKindFragment().onBackPressed()) {
            return;
        }
        OrmProductKind productKind = getProductKind();
        // Unsaved changes open a three-way dialog; a clean object skips straight to a cancelled
        // result below.
        if (productKind.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(productKind)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(productKind)));
            // Same permission check, save and exit as the save-and-exit menu item, so a failed
            // write leaves the user on the form.
            builder.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                try {
                    if (!((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).canEdit(productKind)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    exit();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder2.setTitle(R.string.error);
                    builder2.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    builder2.setNeutralButton(R.string.action_ok, null);
                    builder2.show();
                }
            });
            // Discards the edits by ending with RESULT_CANCELED and no result data.
            builder.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            // A null listener only dismisses the dialog, so the user stays on the form with the
            // edits intact.
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void save() throws SQLException {
        // Validation happens in two stages: the fragment checks the form, then the DAO checks the
        // object. Either failure throws a RuntimeException whose message is the reason, and the
        // menu and back handlers show that message.
        OrmValueValidator.ValidationResult result = getProductKindFragment().validate();
        if (!result.isSuccess()) {
            throw new RuntimeException(result.getReason());
        }
        try {
            OrmProductKind productKind = getProductKind();
            ProductKindDao dao = (ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class);
            OrmValueValidator.ValidationResult result2 = dao.validate(productKind);
            if (!result2.isSuccess()) {
                throw new RuntimeException(result2.getReason());
            }
            // Inserts the record if it is new, otherwise updates it.
            dao.createOrUpdate(productKind);
            if (getSupportActionBar() != null) {
                // The title is refreshed because a new object was titled from the "new" fallback
                // and now has its own text form.
                getSupportActionBar().setTitle(com.elderen.android.sdk.shared.helpers.StringHelper.toString(productKind, R.string.unavailable));
            }
            // The sync job is scheduled only after a successful write, for just this one object.
            SyncJob.schedule(new OrmProductKind[]{productKind});
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e2) {
            throw new RuntimeException(e2.getLocalizedMessage(), e2);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getProductKind());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

}
