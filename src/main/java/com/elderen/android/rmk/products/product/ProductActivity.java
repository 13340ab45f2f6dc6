/*
 * Shows one product, passed in under "object", in a two-page pager with a detail tab and a reports
 * tab, and writes it back to the database. Both page fragments are kept in the activity's value
 * store and retained, so the pager returns the same instances. The menu offers save, save and
 * exit, and exit; the back key asks whether to save when the product is dirty. save validates
 * first in the detail fragment and then in the DAO, writes with createOrUpdate, refreshes the
 * title and schedules synchronization. exit returns the product with RESULT_OK, and every
 * save-and-exit path calls exit only after save returns, so a failed validation keeps the activity
 * open with an error dialog.
 */
package com.elderen.android.rmk.products.product;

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

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.products.shared.fragments.ProductReportFragment;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;

/**
 * Activity for displaying and submitting a detail view of product.
 */
public class ProductActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * Gets the object being created or displayed.
     *
     * @return Object.
     */
    private OrmProduct getProduct() {
        // Null when nothing was passed, in which case onCreate closes the activity.
        return getValue("object");
    }

    /**
     * Gets a working tab index.
     *
     * @return Tab index.
     */
    private int getTabIndex() {
        // Falls back to 0, the detail tab, when no index is stored.
        return getValue("tabIndex", 0);
    }

    /**
     * Gets detail page fragment, to which this activity is attached.
     *
     * @return DetailFragment.
     */
    private ProductDetailFragment getProductDetailFragment() {
        // Null until the pager first builds page 0; save and handleBackPressed call it directly
        // and rely on that page existing.
        return getValue("productDetailFragment");
    }

    /**
     * Sets detail page fragment, to which this activity is attached.
     *
     * @param value DetailFragment.
     */
    private void setProductDetailFragment(final ProductDetailFragment value) {
        setValue("productDetailFragment", value);
    }

    /**
     * Gets a fragment with action list.
     *
     * @return Action list.
     */
    private ProductReportFragment getProductActionListFragment() {
        return getValue("productActionListFragment");
    }

    /**
     * Sets a fragment with action list.
     *
     * @param value Action list.
     */
    private void setProductActionListFragment(final ProductReportFragment value) {
        setValue("productActionListFragment", value);
    }

    /**
     * Creates a product activity. Sets the layout of the page, initializes the tab manager
     * and the fragments showing the product.
     *
     * @param savedInstanceState State.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without a product the activity shows a message and finishes before any view is set up,
        // so later code can assume a product is present.
        if (getProduct() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Setup Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Uses the product's text, with a formatted "new" string built from the canonical name
            // as the fallback text.
            getSupportActionBar().setTitle(StringHelper.toString(getProduct(), getString(R.string.format_new, getProduct().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Setup content.
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // The pager always has exactly two pages: 0 is the detail fragment, 1 is the report
        // fragment.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {
                // Each page reuses the fragment stored in the activity values when present; a
                // fresh one is created, retained and stored only the first time.
                switch (position) {
                    case 0: {
                        ProductDetailFragment f = getProductDetailFragment();
                        if (f == null) {
                            f = new ProductDetailFragment();
                            f.setRetainInstance(true);
                            setProductDetailFragment(f);
                        }
                        return f;
                    }

                    case 1: {
                        ProductReportFragment f = getProductActionListFragment();
                        if (f == null) {
                            f = new ProductReportFragment();
                            f.setRetainInstance(true);
                            setProductActionListFragment(f);
                        }
                        return f;
                    }

                    default:
                        return null;
                }
            }
        });
        // Restore data of the last state.
        viewPager.setCurrentItem(getTabIndex());
        // Count of offscreen pages equal to it's items count.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        // Setup TAB.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Titles are chosen by position; any other position leaves the title null and the
            // unavailable string is shown instead.
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String tabTitle = null;
                switch (position) {
                    case 0: {
                        tabTitle = getResources().getString(R.string.catalog_product);
                        break;
                    }

                    case 1: {
                        tabTitle = getResources().getString(R.string.action_report_plural);
                        break;
                    }
                }

                tab.setText(StringHelper.toString(tabTitle, R.string.unavailable));
            });

            mediator.attach();
        }
    }

    /**
     * Creates options menu.
     *
     * @param menu Menu.
     * @return Result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Responds to clicking on a menu item.
     *
     * @param item MenuItem.
     * @return Original execution result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the Home/Up button.
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through the back dispatcher, so it behaves like the back key rather
            // than finishing directly.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_make_writed) {
            clearFocus();

            try {
                ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
                // Editing rights are checked first; when editing is prohibited a snackbar is
                // shown, the item is consumed and nothing is written.
                if (!dao.canEdit(getProduct())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();

                    return true;
                }

                // save throws on a validation or database failure; the catch below shows the
                // reason in a dialog and the activity stays open.
                save(); // Records the current state.

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG)
                        .show();
                return true;
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialog.setTitle(R.string.error);
                alertDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialog.setNeutralButton(R.string.action_ok, null);
                alertDialog.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
                if (!dao.canEdit(getProduct())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                            .show();

                    return true;
                }

                save(); // Records the current state and complete editing.
                // Reached only when save returned normally, so an invalid product is never
                // returned.
                exit();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialog.setTitle(R.string.error);
                alertDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                alertDialog.setNeutralButton(R.string.action_ok, null);
                alertDialog.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_exit) {
            try {
                // Returns the product without saving it.
                exit(); // Completes editing.
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does action for when clicks the back button in the hardware panel.
     */
    @Override
    public void handleBackPressed() {
        // The detail fragment gets the back key first; when it returns true, nothing more happens
        // here.
        if (getProductDetailFragment().onBackPressed()) return;

        final OrmProduct product = getProduct();
        // A dirty product gets a three-way dialog: save and exit, discard and finish with
        // RESULT_CANCELED, or cancel and keep editing.
        if (product.isDirty()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
            alertDialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(product)));
            alertDialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(product)));
            alertDialog.setPositiveButton(R.string.action_save,
                    (dialog, which) -> {
                        try {
                            ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
                            if (!dao.canEdit(getProduct())) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                                        .show();

                                return;
                            }

                            save();
                            exit();
                        } catch (Exception e) {
                            e.printStackTrace();

                            AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this, R.style.DialogStyle);
                            alertDialog1.setTitle(R.string.error);
                            alertDialog1.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                            alertDialog1.setNeutralButton(R.string.action_ok, null);
                            alertDialog1.show();
                        }
                    });
            alertDialog.setNegativeButton(R.string.action_dont_save,
                    (dialog, which) -> {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    });
            alertDialog.setNeutralButton(R.string.action_cancel, null);
            alertDialog.show();
            return;
        }

        // An unchanged product finishes with RESULT_CANCELED, so the caller receives no object.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Validates and writes the product, then schedules it for synchronization.
     *
     * @throws SQLException When error of saving.
     */
    @Override
    public void save() throws SQLException {
        // FIELDS
        OrmValueValidator.ValidationResult result = getProductDetailFragment().validate();
        // Field-level validation in the fragment runs before any database access; a failure is
        // thrown with its reason as the message.
        if (!result.isSuccess())
            throw new RuntimeException(result.getReason());

        // DAO
        try {
            final OrmProduct product = getProduct();

            ProductDao dao = ProjectHelper.instance().getDao(OrmProduct.class);
            // A second, DAO-level validation runs on the product itself before it is written.
            result = dao.validate(product);
            if (!result.isSuccess())
                throw new RuntimeException(result.getReason());

            // Inserts a new product or updates an existing one in one call.
            dao.createOrUpdate(product);

            // Displays a new product state.
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(StringHelper.toString(product, R.string.unavailable));

            // Notify the system about the need to send changes.
            SyncJob.schedule(product);
        } catch (SQLException e) {
            // SQL errors are rethrown unchanged; any other exception, including the validation
            // ones above, is wrapped in a new RuntimeException carrying its message, which the
            // menu and back dialogs display.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Completes work with the activity. Closes the activity without recording
     * and returns the product as the result.
     *
     * @throws SQLException When error of saving.
     */
    @Override
    public void exit() throws SQLException {
        // Preparing the result of the activity work.
        final Bundle resultBundle = new Bundle();
        // The product goes back under the same "object" key it arrived with.
        BundleHelper.put(null, resultBundle, "object", getProduct());

        Intent intent = new Intent();
        intent.putExtras(resultBundle);

        // RESULT_OK is set even when exit is chosen without saving first.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
