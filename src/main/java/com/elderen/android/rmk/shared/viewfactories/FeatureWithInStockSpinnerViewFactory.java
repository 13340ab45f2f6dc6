/*
 * Renders product features in a spinner. The closed spinner shows only the feature name, and each
 * dropdown row adds a stock line for that feature of one fixed product in one fixed warehouse. The
 * product and warehouse are set in the constructor, which also looks up the stock DAO. Every
 * dropdown bind queries stock afresh. When the reservation setting is on, a row shows both
 * in-stock and reserved amounts and is coloured by their difference; otherwise it shows only the
 * in-stock amount. Rows reuse convertView through holders kept in the view tag.
 */
package com.elderen.android.rmk.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;

public class FeatureWithInStockSpinnerViewFactory extends SpinnerViewFactory<OrmProductFeature> {
    private OrmProduct product;
    private OrmWarehouse warehouse;
    /**
     * Obtained once in the constructor; it stays null if the lookup throws SQLException, which is
     * only printed.
     */
    private ProductInStockDao productInStockDao;

    public FeatureWithInStockSpinnerViewFactory(OrmProduct product, OrmWarehouse warehouse) {
        super();
        this.product = product;
        this.warehouse = warehouse;
        try {
            this.productInStockDao = ((ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(Context context, OrmProductFeature item, int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items without an id are drawn in the error colour. The colour is set on every call
        // because a recycled view keeps whatever colour it had for its previous item.
        if (item.getId() == null) {
            holder.tvName.setTextColor(getResources().getColor(R.color.error));
        } else {
            holder.tvName.setTextColor(getResources().getColor(R.color.primary_text));
        }
        holder.tvName.setText(item.getName());
        return convertView;
    }

    @Override
    public View getDropDownView(Context context, OrmProductFeature item, int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The two-line layout holds the name in tv_text1 and the stock line in tv_text2.
            convertView = inflater.inflate(R.layout.spinner_item_dropdown_twoline, parent, false);
            holder = new DropDownViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DropDownViewHolder) convertView.getTag();
        }
        if (item.getId() == null) {
            holder.tvName.setTextColor(getResources().getColor(R.color.error));
        } else {
            holder.tvName.setTextColor(getResources().getColor(R.color.primary_text));
        }
        holder.tvName.setText(item.getName());
        // Read on every dropdown bind rather than cached, so each row reflects the current value
        // of the setting.
        boolean allowReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
        // Both amounts start at zero. A thrown SQLException, a null result or a short array
        // therefore shows zero for the missing values.
        OrmDecimal inStock = OrmDecimal.ZERO;
        OrmDecimal inReserve = OrmDecimal.ZERO;
        OrmDecimal available;
        try {
            // Element 0 is taken as the in-stock amount and element 1 as the reserved amount; any
            // further elements are ignored.
            OrmDecimal[] ormDecimals = productInStockDao.getInStock(product, item, warehouse);
            if (ormDecimals != null){
                if (ormDecimals.length > 0) {
                    inStock = ormDecimals[0];
                }
                if (ormDecimals.length > 1) {
                    inReserve = ormDecimals[1];
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Example: with reservation on, 10 in stock and 4 reserved give 6 available, while 10 and
        // 12 give -2.
        available = allowReservation ? inStock.subtract(inReserve) : inStock;
        if (allowReservation) {
            holder.tvRemain.setText(
                    context.getResources().getString(
                            R.string.format_available_instock_inreserve,
                            NumberHelper.standartFormat(inStock),
                            NumberHelper.standartFormat(inReserve),
                            StringHelper.toString(product.getUnit(), R.string.unavailable)));
        } else {
            holder.tvRemain.setText(
                    context.getResources().getString(
                            R.string.format_in_stock,
                            NumberHelper.standartFormat(inStock),
                            StringHelper.toString(product.getUnit(), R.string.unavailable)));
        }
        // Zero or negative availability gets the error colour: 6 shows in secondary text, while 0
        // or -2 show as errors. With reservation off, only the in-stock amount counts, so reserved
        // stock cannot turn a row red.
        if (available.compareTo(OrmDecimal.ZERO) <= 0) {
            holder.tvRemain.setTextColor(getResources().getColor(R.color.error));
        } else {
            holder.tvRemain.setTextColor(getResources().getColor(R.color.secondary_text));
        }
        return convertView;
    }

    /**
     * Holds the single text view, android.R.id.text1, of the closed spinner item layout.
     */
    private class ViewHolder {
        TextView tvName;

        public ViewHolder(View view){
            tvName = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    private class DropDownViewHolder {
        TextView tvName;
        TextView tvRemain;

        public DropDownViewHolder(View view){
            tvName = (TextView) view.findViewById(R.id.tv_text1);
            tvRemain = (TextView) view.findViewById(R.id.tv_text2);
        }
    }
}
