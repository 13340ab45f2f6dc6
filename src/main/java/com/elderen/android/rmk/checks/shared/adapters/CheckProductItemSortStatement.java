/*
 * Supplies four column headers for a check's product items and sorts the items by one chosen
 * column. Sorting happens only when the statement is enabled. The column and direction come from
 * the inherited conditions, or default to column 0 ascending when conditions is null. Items are
 * first sorted in place into descending order, and for ascending the caller gets a reversed view
 * of that list.
 */
package com.elderen.android.rmk.checks.shared.adapters;

import android.content.Context;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;

import java.util.Collections;
import java.util.List;

public class CheckProductItemSortStatement extends OrmSortStatement<List<OrmCheck.OrmProductItem>> {

    //<editor-fold desc="Members">

    @Override
    public String getColumnName(int columnIndex) {
        String result = "";
        Context context = ElderenPlatform.instance().getContext();
        // Indexes 0 to 3 map to product, quantity, price and amount; any other index throws
        // instead of returning an empty header.
        switch (columnIndex) {
            case 0:
                result = context.getString(R.string.field_product);
                break;
            case 1:
                result = context.getString(R.string.field_quantity);
                break;
            case 2:
                result = context.getString(R.string.field_price);
                break;
            case 3:
                result = context.getString(R.string.field_amount);
                break;
            default:
                throw new IndexOutOfBoundsException(
                        "Index " + columnIndex + " out of bounds!");
        }
        return result;
    }

    @Override
    public int getColumnCount() {
        // Must match the number of cases in getColumnName and in the sort comparator.
        int result = 4;
        return result;
    }

    @Override
    public List<OrmCheck.OrmProductItem> sort(List<OrmCheck.OrmProductItem> toSort) {
        // When disabled, the list comes back unchanged and in its original order.
        if (getEnabled()) {

            final int index;
            final boolean ascending;

            if (conditions != null) {
                index = this.conditions.index();
                ascending = this.conditions.ascending();
            } else {
                index = 0;
                ascending = true;
            }

            // sort data
            Collections.sort(toSort, (item1, item2) -> {
                switch (index){
                    case 0:
                        // A missing product compares as an empty name. In descending order, such
                        // items end up after every named item.
                        return ComparisonChain.start()
                                .compare(
                                        (item2.getProduct() != null) ? item2.getProduct().getName() : "",
                                        (item1.getProduct() != null) ? item1.getProduct().getName() : "")
                                .result();
                    case 1:
                        return ComparisonChain.start()
                                .compare(item2.getQuantity(), item1.getQuantity())
                                .result();
                    case 2:
                        return ComparisonChain.start()
                                .compare(item2.getPrice(), item1.getPrice())
                                .result();
                    case 3:
                        return ComparisonChain.start()
                                .compare(item2.getAmount(), item1.getAmount())
                                .result();
                    default:
                        // An index outside 0 to 3 treats all items as equal, and because
                        // Collections.sort is stable the input order is kept.
                        return 0;
                }
            });

            // reverse sorted items
            if (ascending) {
                // Lists.reverse returns a reversed view backed by the sorted list rather than a
                // new copy. The descending 3, 2, 1 is therefore read as 1, 2, 3, and later changes
                // to the underlying list show through.
                toSort = Lists.reverse(toSort);
            }
        }
        return toSort;
    }

    //</editor-fold>

}
