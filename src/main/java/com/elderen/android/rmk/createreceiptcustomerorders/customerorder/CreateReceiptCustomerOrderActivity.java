package com.elderen.android.rmk.createreceiptcustomerorders.customerorder;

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

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.network.ModelJson;
import com.google.gson.JsonObject;
import com.elderen.android.rmk.R;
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
 * A customer order to make a receipt from, in two tabs: its details and its product items. The
 * activity value "object" is the order as the server listed it (a
 * CustomerOrderRepository.ResultPayloadOutput), or the order itself, which is put in that form.
 * exit() hands the order back under "object" with RESULT_OK.
 */
public class CreateReceiptCustomerOrderActivity extends OrmActivity {

    private static final int[] TAB_TITLES = {
            R.string.document_customer_order,
            R.string.document_customer_order_product_item_plural,
    };

    private OrmCustomerOrder getCustomerOrder() {
        CustomerOrderRepository.ResultPayloadOutput output = getValue("object");
        return output != null ? output.getCustomerOrder() : null;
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
                    fragment = new CreateReceiptCustomerOrderDetailFragment();
                    break;
                default:
                    fragment = new CreateReceiptCustomerOrderProductItemListFragment();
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

        if (getValue("object") instanceof OrmCustomerOrder) {
            JsonObject json = new JsonObject();
            json.add("customerOrder", ModelJson.toJson((OrmCustomerOrder) getValue("object")));
            setValue("object", new CustomerOrderRepository.ResultPayloadOutput(json));
        }

        if (getCustomerOrder() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getCustomerOrder(), getString(R.string.format_new, getCustomerOrder().getCanonicalName())));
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
        getMenuInflater().inflate(R.menu.customer_order_detail, menu);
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
                if (!((CustomerOrderDao) ProjectHelper.instance().getDao(OrmCustomerOrder.class)).canEdit(getCustomerOrder())) {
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
     * Writes the order when it changed, after its details and its DAO accept it.
     */
    @Override
    public void save() throws SQLException {
        OrmValueValidator.ValidationResult validationResult = getFragment(0).validate();
        CustomerOrderDao customerOrderDao = (CustomerOrderDao) ProjectHelper.instance().getDao(OrmCustomerOrder.class);
        if (validationResult.isSuccess())
            validationResult = customerOrderDao.validate(getCustomerOrder());
        if (!validationResult.isSuccess()) {
            Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        if (getCustomerOrder().isDirty()) {
            customerOrderDao.createOrUpdate(getCustomerOrder());
            SyncJob.schedule(getCustomerOrder());
        }
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getCustomerOrder());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
