package com.elderen.android.rmk.createreceiptcustomerorders.customerorder;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.activities.DocumentTabsActivity;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.google.gson.JsonObject;

/**
 * A customer order to make a receipt from, in two tabs: its details and its product items. The
 * activity value "object" is the order as the server listed it (a
 * CustomerOrderRepository.ResultPayloadOutput), or the order itself, which is put in that form.
 * exit() hands the order back under "object" with RESULT_OK.
 */
public class CreateReceiptCustomerOrderActivity extends DocumentTabsActivity<OrmCustomerOrder> {

    private static final int[] TAB_TITLES = {
            R.string.document_customer_order,
            R.string.document_customer_order_product_item_plural,
    };

    @Override
    protected OrmCustomerOrder getDocument() {
        CustomerOrderRepository.ResultPayloadOutput output = getValue("object");
        return output != null ? output.getCustomerOrder() : null;
    }

    @Override
    protected int[] getTabTitles() {
        return TAB_TITLES;
    }

    @Override
    protected OrmFragment createTabFragment(int position) {
        return position == 0 ? new CreateReceiptCustomerOrderDetailFragment() : new CreateReceiptCustomerOrderProductItemListFragment();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.customer_order_detail;
    }

    /** The plain order that the check screen passes is put in the form that the list gives. */
    @Override
    protected void prepareDocument() {
        if (getValue("object") instanceof OrmCustomerOrder) {
            JsonObject json = new JsonObject();
            json.add("customerOrder", ModelJson.toJson((OrmCustomerOrder) getValue("object")));
            setValue("object", new CustomerOrderRepository.ResultPayloadOutput(json));
        }
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getDocument());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
