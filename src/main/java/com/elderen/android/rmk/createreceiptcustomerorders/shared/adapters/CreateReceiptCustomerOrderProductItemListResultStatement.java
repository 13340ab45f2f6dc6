/*
 * Produces the single footer line for a customer order's product item list: the summed amount with
 * VAT of the items currently shown, formatted in the order's currency. The order is not held here;
 * each call resolves it through a weakly referenced fragment, whose parent value under "object"
 * holds the repository output wrapping the order.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class CreateReceiptCustomerOrderProductItemListResultStatement extends OrmListResultStatement<OrmCustomerOrder.OrmProductItem>
{
    /**
     * Weak so this statement does not keep the fragment alive; once the fragment is collected, the
     * order lookups return null.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public CreateReceiptCustomerOrderProductItemListResultStatement(OrmFragment fragment)
    {
        this.fragmentRef = new WeakReference<OrmFragment>(fragment);
    }


    public OrmFragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    private CustomerOrderRepository.ResultPayloadOutput getOutput()
    {
        OrmFragment fragment = getFragment();
        return fragment != null ? (CustomerOrderRepository.ResultPayloadOutput) fragment.getParentValue("object") : null;
    }

    private OrmCustomerOrder getCustomerOrder()
    {
        CustomerOrderRepository.ResultPayloadOutput output = getOutput();
        return output != null ? output.getCustomerOrder() : null;
    }

    @Override
    public int getResultCount() {
        // Always one row: the list total.
        return 1;
    }

    @Override
    public String getResult(int position) throws Exception {

        // Starts at zero so an unset item list still formats as a zero total.
        OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        if(toResult != null) {
            // Without an order, VAT is treated as not included in the item amounts.
            amount = amount.add(OrmCustomerOrder.OrmProductItem.fetchAmountWithVat((List) toResult, getCustomerOrder() != null ? getCustomerOrder().isAmountIncludeVat() : false));
        }

        // A null currency is passed on to the formatter when no order can be found.
        OrmCurrency currency = getCustomerOrder() != null ? getCustomerOrder().getCurrency() : null;

        return ElderenPlatform.instance().getContext().getString(R.string.format_total, NumberHelper.currencyFormat(amount, currency));
    }
}
