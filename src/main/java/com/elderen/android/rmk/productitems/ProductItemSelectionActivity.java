/*
 * Hosts a product item selection fragment and hands the chosen item collection back to the calling
 * screen. The close icon ends with RESULT_CANCELED. The floating button puts the collection read
 * under "productItemList" into the result under the key "object" and ends with RESULT_OK. Back
 * presses go to the fragment first. If the fragment does not consume one, a second press within
 * two seconds cancels the screen.
 */
package com.elderen.android.rmk.productitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;

public class ProductItemSelectionActivity extends OrmActivity {

    /**
     * Returns the fragment stored by onCreate under this key, and handleBackPressed calls straight
     * into it.
     */
    private ProductItemSelectionFragment getContentFragment() {
        return (ProductItemSelectionFragment) getValue("ProductItemSelectionFragment");
    }

    private void setContentFragment(ProductItemSelectionFragment contentFragment) {
        setValue("ProductItemSelectionFragment", contentFragment);
    }

    private OrmCollection<ProductItem> getProductItemList() {
        return (OrmCollection<ProductItem>) getValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> list) {
        setValue("productItemList", list);
    }

    private OrmPriceType getPriceType() {
        return (OrmPriceType) getValue("priceType");
    }

    private OrmWarehouse getWarehouse() {
        return (OrmWarehouse) getValue("warehouse");
    }

    private OrmCurrency getCurrency() {
        return (OrmCurrency) getValue("currency");
    }

    private boolean isProductInStockEnabled() {
        return (boolean) getValue("isProductInStockEnabled", false);
    }

    private boolean isAllowEditProductItemPrice() {
        return (boolean) getValue("isAllowEditProductItemPrice", false);
    }

    private boolean isAllowEditProductItemManualDiscount() {
        return (boolean) getValue("isAllowEditProductItemManualDiscount", false);
    }

    private boolean isAllowEditWarehouse() {
        return (boolean) getValue("isAllowEditWarehouse", false);
    }

    private boolean isAmountIncludeVat() {
        return (boolean) getValue("isAmountIncludeVat", false);
    }

    private boolean isUseCustomerDisplay() {
        return (boolean) getValue("isUseCustomerDisplay", false);
    }

    private boolean isValidateTaxationType() {
        return (boolean) getValue("isValidateTaxationType", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_item_selection);
        // Keeps the soft keyboard hidden when the screen opens, even if a field in the fragment
        // takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar_1 = findViewById(R.id.toolbar_1);
        setSupportActionBar(toolbar_1);

        toolbar_1.setNavigationIcon(R.drawable.ic_action_close);
        toolbar_1.setNavigationOnClickListener((view -> {
            setResult(RESULT_CANCELED);
            finish();
        }));

        FloatingActionButton bn_complete = findViewById(R.id.bn_complete);
        applyBottomSystemBarInsetsToMargins(bn_complete);
        bn_complete.setOnClickListener((view) -> {
            Bundle bundle = new Bundle();
            // The collection stored under "productItemList" is passed back under the key "object",
            // so the caller must read it from that key.
            BundleHelper.put(null, bundle, "object", getProductItemList());
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        });

        // Runs only on first creation; after recreation the fragment manager restores its
        // fragments itself, so adding another here would stack a second copy. setRetainInstance
        // keeps the fragment's fields across configuration changes.
        if (savedInstanceState == null) {
            ProductItemSelectionFragment fragment = new ProductItemSelectionFragment();
            setContentFragment(fragment);
            fragment.setRetainInstance(true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();
        }

    }

    /**
     * Time in milliseconds of the last back press the fragment did not consume; it starts at 0, so
     * the first such press always shows the hint.
     */
    private long back_pressed;

    @Override
    public void handleBackPressed() {
        // The fragment gets first chance; a true result means it handled the press and the exit
        // timer is left untouched.
        if (!getContentFragment().onBackPressed()) {
            // A second back press within two seconds closes the screen
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.handleBackPressed();
                setResult(RESULT_CANCELED);
                finish();
            }
            else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_SHORT).show();
            }
            // Updated on every unconsumed press. Example: a press at 10000 shows the hint and
            // stores 10000; a press at 11500 passes 12000 > 11500 and closes; a press at 12500
            // would show the hint again and restart the window.
            back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Sends the toolbar Up item through the back dispatcher, so it is treated like a
                // system back press.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
