/*
 * Lets the user edit one movement-of-products document in two tabs: its details and its product
 * items. The document and both tab fragments are held in the activity's key-value store under
 * "object", "detailFragment" and "productItemsFragment". The pager creates each fragment once and
 * then reuses it, so back handling and makePosted act on the same instances the user sees. Menu
 * actions check canEdit, validate both fragments through makePosted, and then write, post or
 * unpost the document. Exiting returns the document with RESULT_OK, and a nested dialog prints the
 * document with a chosen print template.
 */
package com.elderen.android.rmk.movementsofproducts.movementofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.rmk.shared.helpers.PrintHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds no fields of its own: each piece of state goes through getValue/setValue, so the private
 * accessors below are the only way the rest of the class reaches the document and fragments.
 */
public class MovementOfProductsActivity extends OrmActivity {

    /**
     * Returns null until the pager first asks for page 0, so callers that dereference it depend on
     * that page already having been created.
     */
    private MovementOfProductsDetailFragment getDetailFragment() {

        return getValue("detailFragment");
    }

    private void setDetailFragment(MovementOfProductsDetailFragment detailFragment) {

        setValue("detailFragment", detailFragment);
    }

    private MovementOfProductsProductItemListFragment getProductItemsFragment() {

        return getValue("productItemsFragment");
    }

    private void setProductItemsFragment(MovementOfProductsProductItemListFragment productItemsFragment) {

        setValue("productItemsFragment", productItemsFragment);
    }

    /**
     * Falls back to 0, the detail tab, when no index has been stored.
     */
    private int getTabIndex() {

        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {

        setValue("tabIndex", tabIndex);
    }

    /**
     * Null means there is nothing to edit, and onCreate treats that as fatal.
     */
    private OrmMovementOfProducts getMovementOfProducts() {

        return getValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Finishes before any views or fragments are wired, so no later method runs against a null
        // document from this start.
        if (getMovementOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Keeps the soft keyboard closed when the form opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the document's string form, or the "unavailable" text when that is
            // empty.
            getSupportActionBar().setTitle(StringHelper.toString(getMovementOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // Maps page 0 to the detail fragment and page 1 to the product item list, both looked up
        // in the key-value store first.
        FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(this) {

            @Override
            public int getItemCount() {

                // Must stay in step with the two cases in createFragment and in the tab title
                // callback below.
                return 2;
            }

            @Override
            public Fragment createFragment(int position) {

                Fragment fragment = null;
                switch (position) {
                    case 0: {
                        MovementOfProductsDetailFragment detailFragment = getDetailFragment();
                        if (detailFragment == null) {
                            detailFragment = new MovementOfProductsDetailFragment();
                            // Retained so the fragment keeps its state across configuration
                            // changes instead of being rebuilt.
                            detailFragment.setRetainInstance(true);
                            setDetailFragment(detailFragment);
                        }
                        fragment = detailFragment;
                        break;
                    }
                    case 1: {
                        MovementOfProductsProductItemListFragment listFragment = getProductItemsFragment();
                        if (listFragment == null) {
                            listFragment = new MovementOfProductsProductItemListFragment();
                            listFragment.setRetainInstance(true);
                            setProductItemsFragment(listFragment);
                        }
                        fragment = listFragment;
                        break;
                    }
                }
                return fragment;
            }

        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(getTabIndex());
        // Setting the limit to the item count, here 2, keeps both pages alive. It also creates the
        // second page without a swipe, and handleBackPressed and makePosted call methods on both
        // fragments.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Tab titles use the same position order as createFragment: 0 is the document and 1 is
            // the product item list.
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> {
                        String tabTitle = null;
                        switch (position) {
                            case 0: {
                                tabTitle = getResources().getString(R.string.document_movement_of_products);
                                break;
                            }
                            case 1: {
                                tabTitle = getResources().getString(R.string.document_movement_of_products_product_item_plural);
                                break;
                            }
                        }
                        tab.setText(StringHelper.toString(tabTitle, R.string.unavailable));
                    });
            tabLayoutMediator.attach();
        }
    }

    @Override
    public void handleBackPressed() {

        // A fragment that returns true has handled back itself, for example by closing something
        // of its own. The || short-circuits, so the list fragment is asked only when the detail
        // fragment declines.
        if (getDetailFragment().onBackPressed() || getProductItemsFragment().onBackPressed()) {
            return;
        }

        OrmMovementOfProducts movementOfProducts = getMovementOfProducts();
        // Unsaved changes open a three-way dialog: save and exit, discard, or cancel. A clean
        // document just closes with RESULT_CANCELED.
        if (movementOfProducts.isDirty()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(movementOfProducts)));
            alertDialogBuilder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(movementOfProducts)));
            alertDialogBuilder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    // Checks edit permission again at save time. A refusal only shows a snackbar,
                    // and the activity stays open with its changes.
                    if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // A WRITE saves the document without posting it. exit then returns it with
                    // RESULT_OK.
                    makePosted(DocumentDao.PostMode.WRITE);
                    this.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            // A null listener only dismisses the dialog, so the user stays on the form with the
            // changes intact.
            alertDialogBuilder.setNeutralButton(R.string.action_cancel, null);
            alertDialogBuilder.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.movement_of_products_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows Print only when at least one non-internal template lists this document type. With a
     * count of 0 the item is hidden. On an SQLException the item keeps its inflated visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
            QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = printTemplateDao.queryBuilder();
            queryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmMovementOfProducts"});
            long counter = queryBuilder.countOf();
            MenuItem menuItemPrint = menu.findItem(R.id.action_print);
            menuItemPrint.setVisible(counter == 0 ? false : true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        // Sends the toolbar Up button through the back dispatcher, so it gets the same
        // unsaved-changes handling as the system back key.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        if (id == R.id.action_print) {
            // Printing needs a posted document with nothing unsaved. Otherwise the printed content
            // could differ from what is stored.
            if (!getMovementOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
                return true;
            }
            if (getMovementOfProducts().isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                return true;
            }
            showDialog(PrintTemplateSelectionDialog.newInstance(getMovementOfProducts()));
            return true;
        }

        // The five actions below share one pattern: clear focus, check canEdit, call makePosted,
        // then report or exit. They differ only in the post mode, whether they exit, and the
        // message text.
        if (id == R.id.action_make_posted) {

            this.clearFocus();
            try {
                if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                // POST schedules a sync job inside makePosted, as UNPOST does.
                makePosted(DocumentDao.PostMode.POST);
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        if (id == R.id.action_make_posted_and_exit) {

            this.clearFocus();
            try {
                if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                makePosted(DocumentDao.PostMode.POST);
                this.exit();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        // UNPOST goes through the same validation as posting, because makePosted always validates
        // both fragments first.
        if (id == R.id.action_make_unposted) {

            this.clearFocus();
            try {
                if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                makePosted(DocumentDao.PostMode.UNPOST);
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        }

        if (id == R.id.action_make_writed) {

            this.clearFocus();
            try {
                if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                // WRITE saves without scheduling a sync.
                makePosted(DocumentDao.PostMode.WRITE);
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

        if (id == R.id.action_make_writed_and_exit) {

            this.clearFocus();
            try {
                if (!((MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                makePosted(DocumentDao.PostMode.WRITE);
                this.exit();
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

        // Leaves without saving, but exit still returns RESULT_OK and the in-memory document, even
        // when it is dirty.
        if (id == R.id.action_exit) {
            try {
                this.exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the current document under "object" in the result intent so the caller can pick up any
     * changes.
     */
    @Override
    public void exit() {

        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getMovementOfProducts());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Validates the detail fragment and then the product items. The first failure is thrown as a
     * RuntimeException with the validator's reason, and no DAO call is made. SQLExceptions from
     * the DAO are rethrown unchanged, and any other failure is wrapped in a RuntimeException with
     * the same message.
     */
    public void makePosted(DocumentDao.PostMode postMode) throws Exception {

        OrmValueValidator.ValidationResult detailValidationResult = getDetailFragment().validate();
        if (!detailValidationResult.isSuccess()) {
            throw new RuntimeException(detailValidationResult.getReason());
        }

        OrmValueValidator.ValidationResult productItemsValidationResult = getProductItemsFragment().validate();
        if (!productItemsValidationResult.isSuccess()) {
            throw new RuntimeException(productItemsValidationResult.getReason());
        }

        try {
            OrmMovementOfProducts movementOfProducts = getMovementOfProducts();
            MovementOfProductsDao movementOfProductsDao = (MovementOfProductsDao) ProjectHelper.instance().getDao(OrmMovementOfProducts.class);
            // The DAO carries out the write, post or unpost itself, so this method only validates
            // beforehand and refreshes the screen and sync afterwards.
            movementOfProductsDao.makePosted(movementOfProducts, postMode);

            if (getSupportActionBar() != null) {
                // Refreshes the title after saving, because the document's string form may have
                // changed.
                getSupportActionBar().setTitle(StringHelper.toString(movementOfProducts, R.string.unavailable));
            }

            // Only POST and UNPOST schedule a sync job, each for this one document. WRITE saves
            // without syncing.
            if (!postMode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmMovementOfProducts[]{movementOfProducts});
            }

        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Lists the print templates that target this document type. Choosing one compiles it with the
     * document and sends the result to PrintHelper.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * Passes the document through the fragment arguments under "movementOfProducts", the key
         * that getMovementOfProducts reads.
         */
        public static PrintTemplateSelectionDialog newInstance(OrmMovementOfProducts movementOfProducts) {

            PrintTemplateSelectionDialog dialog = new PrintTemplateSelectionDialog();

            Bundle bundle = new Bundle();
            BundleHelper.put(null, bundle, "movementOfProducts", movementOfProducts);
            dialog.setArguments(bundle);

            return dialog;
        }

        private OrmMovementOfProducts getMovementOfProducts() {

            return getValue("movementOfProducts");
        }

        private void setMovementOfProducts(OrmMovementOfProducts movementOfProducts) {

            setValue("movementOfProducts", movementOfProducts);
        }

        /**
         * Caches the template list so the query runs only while the list is null or empty.
         */
        private List<OrmPrintTemplate> getPrintTemplateList() {

            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> printTemplateList) {

            setValue("printTemplateList", printTemplateList);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.dialog_list, container, false);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Tapping the navigation icon or the toolbar itself closes the dialog through the host
            // activity.
            toolbar.setNavigationOnClickListener(v -> getOrmActivity().dismissDialog());
            toolbar.setOnClickListener(v -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = printTemplateDao.queryBuilder();
                    // Uses the same filter as onPrepareOptionsMenu, so this list is non-empty
                    // whenever the Print item was shown. It is also sorted by search_name for
                    // display.
                    queryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmMovementOfProducts"});
                    queryBuilder.orderBy("search_name", true);
                    printTemplateList = queryBuilder.query();
                    setPrintTemplateList(printTemplateList);
                } catch (SQLException e) {
                    // If the query fails, the list stays null, the adapter stays empty and nothing
                    // can be clicked.
                    e.printStackTrace();
                }
            }

            // Rows are added in list order, so a clicked position is also the index into
            // getPrintTemplateList.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);
            if (printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList) {
                    adapter.add(StringHelper.toString(printTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            // Compiles the chosen template with the document under the parameter "object" and
            // prints it, using the document's string form as the job name. The finally block
            // closes the dialog whether printing succeeds or fails.
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    OrmPrintTemplate printTemplate = getPrintTemplateList().get(position);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("object", getMovementOfProducts());
                    String content = printTemplateDao.compile(printTemplate, params);
                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getMovementOfProducts()), content);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    getOrmActivity().dismissDialog();
                }
            });
        }

    }

}
