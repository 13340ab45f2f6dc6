/*
 * Sorts a customer order's product items by one of four columns (product name, quantity, price,
 * amount), taking the column and direction from the inherited conditions and returning the input
 * untouched when sorting is disabled. The source list is sorted in place in descending order,
 * then, for ascending order, wrapped in a reversed view rather than copied.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters;

import android.content.Context;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;

import java.util.Collections;
import java.util.List;

public class CreateReceiptCustomerOrderProductItemListSortStatement extends OrmSortStatement<List<OrmCustomerOrder.OrmProductItem>>
{
    @Override
    public int getColumnCount() {
        // Must match the cases in getColumnName and in the comparator in sort.
        return 4;
    }

    @Override
    public String getColumnName(int index) {
        Context context = ElderenPlatform.instance().getContext();

        switch(index) {
            case 0:
                return context.getString(R.string.field_product);
            case 1:
                return context.getString(R.string.field_quantity);
            case 2:
                return context.getString(R.string.field_price);
            case 3:
                return context.getString(R.string.field_amount);
            default:
                // Indexes outside 0..3 are rejected here, whereas the comparator in sort treats
                // them as equal.
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
        }

    }

    @Override
    public List<OrmCustomerOrder.OrmProductItem> sort(List<OrmCustomerOrder.OrmProductItem> source) {
        if (!getEnabled()) {
            return source;
        }

        // Defaults when no conditions are set: by product name, ascending.
        int columnIndex = 0;
        boolean isAcsending = true;

        if (conditions != null) {
            columnIndex = conditions.index();
            isAcsending = conditions.ascending();
        }

        // Copied into an effectively final variable so the comparator lambda can capture it.
        final int columnIndexFinal = columnIndex;

        // Comparators order descending; the list is reversed below for ascending order
        Collections.sort(source, (o1, o2) -> {

            switch(columnIndexFinal) {
                case 0:
                    // Items without a product compare as an empty name, so they come last in
                    // descending order and first in ascending order.
                    return ComparisonChain.start()
                            .compare(o2.getProduct() != null ? o2.getProduct().getName() : "",
                                    o1.getProduct() != null ? o1.getProduct().getName() : "")
                            .result();

                case 1:
                    return ComparisonChain.start()
                            .compare(o2.getQuantity() , o1.getQuantity())
                            .result();

                case 2:
                    return ComparisonChain.start()
                            .compare(o2.getPrice() , o1.getPrice())
                            .result();

                case 3:
                    return ComparisonChain.start()
                            .compare(o2.getAmount() , o1.getAmount())
                            .result();
            }

            // Unknown columns compare equal; the sort is stable, so items keep their relative
            // order before the reversal below.
            return 0;
        });


        if (isAcsending) {
            // Lists.reverse returns a view backed by the sorted source, so later changes to either
            // show in both.
            source = Lists.reverse(source);
        }

        return source;

    }
}
