package com.elderen.android.rmk.createreceiptcustomerorders.customerorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.productitem.ProcessCheckProductFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.activities.DocumentTabsActivity;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * A customer order to make a receipt from, in two tabs: its details and its product items. The
 * activity value "object" is the order as the server listed it (a
 * CustomerOrderRepository.ResultPayloadOutput), or the order itself, which is put in that form.
 * exit() hands the order back under "object" with RESULT_OK; so does the check made from the order
 * once it is closed.
 */
public class CreateReceiptCustomerOrderActivity extends DocumentTabsActivity<OrmCustomerOrder> {

    private static final int ACTIVITY_REQUEST_PROCESS_CHECK = 1;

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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_create_receipt) {
            createReceipt();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An income check of the order's lines as they stand here, with the order's discounts and
     * prepayments, opened on the check screen for this one check: its payment and print are the
     * sale's.
     */
    private void createReceipt() {
        OrmCustomerOrder order = getDocument();
        try {
            OrmCheck check = CashRegisterHelper.instance().openCheck(OrmCheckType.Income).blockingGet();
            check.setCustomerOrder(order);
            check.setPartner(order.getPartner());
            check.setContract(order.getContract());
            check.setLoyaltyCard(order.getLoyaltyCard());
            check.setCoupon(order.getCoupon());
            check.setDiscountsCalculated(true);
            ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
            for (OrmCustomerOrder.OrmProductItem orderItem : order.getProductItemList()) {
                OrmCheck.OrmProductItem item = new OrmCheck.OrmProductItem();
                item.setId(UUID.randomUUID());
                item.setLineNumber(orderItem.getLineNumber());
                item.setProduct(orderItem.getProduct());
                item.setFeature(orderItem.getFeature());
                item.setUnit(orderItem.getUnit());
                item.setSeries(orderItem.getSeries());
                item.setSerialNumber(orderItem.getSerialNumber());
                item.setPriceType(orderItem.getPriceType());
                item.setVatRate(orderItem.getVatRate());
                item.setQuantity(orderItem.getQuantity());
                item.setPrice(orderItem.getPrice());
                item.setManualDiscountPercent(orderItem.getManualDiscountPercent());
                item.setAutoDiscountAmount(orderItem.getAutoDiscountAmount());
                item.setCustomerOrder(order);
                item.setTaxationType(productDao.getProductTaxationType(orderItem.getProduct(), OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));
                OrmCheck.OrmProductItem.updateProductItemAmount(item, check.isAmountIncludeVat());
                check.getProductItemList().add(item);
            }
            for (OrmCustomerOrder.OrmPrepayItem orderPrepayItem : order.getPrepayItemList()) {
                OrmCheck.OrmPrepayItem prepayItem = new OrmCheck.OrmPrepayItem();
                prepayItem.setId(UUID.randomUUID());
                prepayItem.setLineNumber(orderPrepayItem.getLineNumber());
                prepayItem.setDocument(orderPrepayItem.getDocumentType(), orderPrepayItem.getDocumentId());
                prepayItem.setOrder(order);
                prepayItem.setAmount(orderPrepayItem.getAmount());
                check.getPrepayItemList().add(prepayItem);
            }
            Bundle fragmentExtras = new Bundle();
            BundleHelper.put(this, fragmentExtras, "checkType", OrmCheckType.Income);
            BundleHelper.put(this, fragmentExtras, "disposable", true);
            Bundle extras = new Bundle();
            BundleHelper.put(this, extras, "fragmentClasses", ProcessCheckProductFragment.class.getName());
            BundleHelper.put(this, extras, "fragmentExtras", fragmentExtras);
            BundleHelper.put(this, extras, "object", check);
            startActivityForResult(new Intent(this, ContainerActivity.class).putExtras(extras), ACTIVITY_REQUEST_PROCESS_CHECK);
        } catch (Exception ex) {
            ex.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(R.string.error);
            builder.setMessage(StaticHelper.localizeThrowable(ex));
            builder.setNeutralButton(R.string.action_ok, null);
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_REQUEST_PROCESS_CHECK && resultCode == RESULT_OK)
            exit();
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getDocument());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
