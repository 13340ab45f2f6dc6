/*
 * Runs an edit screen for one OrmProductBarcode read from the "object" key, showing it through a
 * one-page ViewPager2 whose only page is a ProductBarcodeDetailFragment cached under
 * "productBarcodeFragment". The menu actions and back handling all lead to save and exit. save
 * validates first through the fragment and then through the DAO, writes with createOrUpdate,
 * refreshes the toolbar title and schedules a sync job. exit hands the object back under the same
 * "object" key with RESULT_OK. save and handleBackPressed call the cached fragment directly, so
 * the pager must have created it before either runs.
 */
package com.elderen.android.rmk.productbarcodes.productbarcode;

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
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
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

/**
 * Контроллер окна штрихкода.
 */
public class ProductBarcodeActivity extends OrmActivity implements SyncServiceCallbackListener {





    // <editor-fold desc="Свойства">





    private OrmProductBarcode getProductBarcode() {
        // onCreate treats a null result as nothing to edit and closes the screen.
        return getValue("object");
    }

    private int getTabIndex() {
        // Defaults to 0, which is the only page the adapter offers.
        return getValue("tabIndex", 0);
    }

    private ProductBarcodeDetailFragment getProductBarcodeFragment() {
        // The pager, save and handleBackPressed all read this one cached instance, so they share
        // the same form.
        return getValue("productBarcodeFragment");
    }
    private void setProductBarcodeFragment(ProductBarcodeDetailFragment fragment) {
        setValue("productBarcodeFragment", fragment);
    }





    //</editor-fold>

    //<editor-fold desc="Переопределяемые методы">





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        OrmProductBarcode product = getProductBarcode();
        // Shows a toast, finishes and returns before any view is set up, so the code below can
        // assume a non-null object.
        if (product == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Passes R.string.unavailable with the object, the same pairing used for tab labels
            // and for the title refresh after save.
            getSupportActionBar().setTitle(StringHelper.toString(getProductBarcode(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Инициализация TabLayout и ViewPager2:
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    // Only position 0 yields a page; getItemCount of 1 keeps the null return below
                    // from ever being reached.
                    case 0:
                        ProductBarcodeDetailFragment fragment = getProductBarcodeFragment();
                        // Reuses the cached fragment when the adapter asks again, so the form and
                        // its input stay the same object that save validates.
                        if (fragment == null) {
                            fragment = new ProductBarcodeDetailFragment();
                            // A retained fragment keeps its instance across configuration changes.
                            fragment.setRetainInstance(true);
                            setProductBarcodeFragment(fragment);
                        }
                        return fragment;
                }
                return null;
            }
            @Override
            public int getItemCount() { return 1; }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the item count (1), so every page stays created while off screen.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The layout may have no tab strip; in that case the pager works without tabs.
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String str = null;
                switch (position) {
                    case 0:
                        str = getResources().getString(R.string.register_product_barcode);
                        break;
                }

                // str stays null for any position other than 0.
                tab.setText(StringHelper.toString(str, R.string.unavailable));
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_barcode_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Кнопка возврата к экранной форме со списком объектов:
        if (id == android.R.id.home) {
            // Sends the up arrow through the back dispatcher, so it behaves like the back key.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // Записать изменения и остаться на экранной форме:
        if (id == R.id.action_make_writed) {
            clearFocus();

            try {
                // When canEdit is false, only a snackbar is shown and nothing is written;
                // returning true marks the menu item as handled.
                if (!((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).canEdit(getProductBarcode())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();
                // Reached only when save returned without throwing.
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }

        // Записать изменения и вернуться к предыдущей экранной форме:
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();

            try {
                if (!((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).canEdit(getProductBarcode())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();
                // exit runs only after a successful save, so the caller receives the saved object
                // with RESULT_OK.
                exit();
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }

        // Кнопка закрытия окна:
        if (id == R.id.action_exit) {
            try {
                // Leaves without saving or checking isDirty, yet still reports RESULT_OK with the
                // object.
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
        // The fragment gets the first chance; true means it consumed the back press and the screen
        // stays open.
        if (getProductBarcodeFragment().onBackPressed()) {
            return;
        }

        OrmProductBarcode productBarcode = getProductBarcode();
        // A dirty object opens a three-way dialog: save (canEdit, save, exit), don't save (cancel
        // and finish), or cancel (only closes the dialog). A clean object finishes at once.
        if (productBarcode.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(productBarcode)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(productBarcode)));
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    // Uses the object captured before the dialog opened, checked by the same
                    // canEdit rule as the menu actions.
                    if (!((ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class)).canEdit(productBarcode)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    save();
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder error_builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    error_builder.setTitle(R.string.error);
                    error_builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    error_builder.setNeutralButton(R.string.action_ok, null);
                    error_builder.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                // Finishes without returning the object, leaving the unsaved changes unwritten.
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }





    //</editor-fold>

    //<editor-fold desc="Методы: SyncService">





    // <editor-fold desc="SyncServiceCallbackListener">





    @Override
    public void save() throws SQLException {
        // Form-level validation runs before the DAO is touched; a failure stops save with the
        // reason as the exception message.
        OrmValueValidator.ValidationResult validationResult = getProductBarcodeFragment().validate();
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        try {
            OrmProductBarcode productBarcode = getProductBarcode();

            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            // A second, model-level check by the DAO runs on the object itself.
            validationResult = productBarcodeDao.validate(productBarcode);
            if (!validationResult.isSuccess()) {
                throw new RuntimeException(validationResult.getReason());
            }

            // Inserts a new row or updates an existing one, so the same call serves both new and
            // existing barcodes.
            productBarcodeDao.createOrUpdate(productBarcode);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(productBarcode, R.string.unavailable));
            }

            // Sync is scheduled only after the write succeeded.
            SyncJob.schedule(productBarcode);
        } catch (SQLException e) {
            // SQLExceptions pass through unchanged to match the throws clause.
            throw e;
        } catch (Exception e) {
            // Any other failure, including the RuntimeException thrown for DAO validation above,
            // is rewrapped with the same localized message, so callers' dialogs show the original
            // reason.
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // Stores the object under "object", the same key getProductBarcode reads from.
        BundleHelper.put(null, bundle, "object", getProductBarcode());

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }





    //</editor-fold>





    //</editor-fold>

}
