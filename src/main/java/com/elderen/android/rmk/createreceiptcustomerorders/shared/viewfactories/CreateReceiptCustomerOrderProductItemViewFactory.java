/*
 * Builds and fills the rows of a customer order's product item list. Each row shows the item's
 * name, prefixed for marked products with a coloured badge telling whether enough checked package
 * barcodes are bound to the item, a quantity-times-price line with any discount as a percentage,
 * and the amount with VAT. The order and the barcode list come from the parent values of a weakly
 * referenced fragment, read anew on each bind; without a fragment there are no barcodes and VAT is
 * treated as not included.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.viewfactories;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Locale;

public class CreateReceiptCustomerOrderProductItemViewFactory extends RecyclerViewFactory<OrmCustomerOrder.OrmProductItem>
{
    /**
     * Colours are resolved once when the class loads, through the inherited static context, and
     * reused for every row.
     */
    protected static final int markingListed = ContextCompat.getColor(getContext(), R.color.positive);
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), R.color.negative);
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

    /**
     * Stays null when built with the no-argument constructor, so every fragment-based lookup falls
     * back.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public CreateReceiptCustomerOrderProductItemViewFactory() {

    }

    public CreateReceiptCustomerOrderProductItemViewFactory(OrmFragment fragment)
    {
        this();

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
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder.OrmProductItem, ?> adapter, ViewGroup parent, int viewType) {

        ViewGroup convertView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_customer_order_product_item, parent, false);

        return new ViewHolder(convertView);
    }

    private OrmCollection<PackageBarcodeItem> getPackageBarcodeItemList()
    {
        OrmFragment fragment = getFragment();

        if (fragment != null) {
            // Read from the fragment's parent values under this key and cast without a check.
            return (OrmCollection<PackageBarcodeItem>) fragment.getParentValue("packageBarcodeItemList");
        }

        // Without a fragment, the empty list means marked products count no checked barcodes.
        return new OrmCollection<>();
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder.OrmProductItem, ?> adapter, OrmCustomerOrder.OrmProductItem item, RecyclerView.ViewHolder holder, int position)
    {
        super.bindViewHolder(context, adapter, item, holder, position);

        ViewHolder viewHolder = (ViewHolder) holder;

        // Alternates backgrounds by position: even rows get background1, odd rows background2.
        if(position % 2 == 0) {
            viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else {
            viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        viewHolder.tvProductName.setText(buildProductName(item));

        String quantity = NumberHelper.roundFormat(item.getQuantity());
        String unit = StringHelper.toString(item.getUnit());
        String price = NumberHelper.standartFormat(item.getPrice());

        // For example quantity 2, unit pcs and price 10.00 give "2 pcs x 10.00"; the exact number
        // text depends on NumberHelper's formats.
        String calc = String.format(Locale.getDefault(), "%s %s x %s", quantity, unit, price);

        OrmCurrencyNumber discount = OrmCustomerOrder.OrmProductItem.fetchDiscount(item, getCustomerOrder() != null ? getCustomerOrder().isAmountIncludeVat() : false);

        // A zero discount adds nothing to the line.
        if(discount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
            OrmDecimal discPercent = OrmDecimal.ZERO;

            OrmCurrencyNumber amountWithoutDisc = OrmCustomerOrder.OrmProductItem.fetchAmountWithoutDiscount(item, getCustomerOrder() != null ? getCustomerOrder().isAmountIncludeVat() : false);
            // Guarded so a zero undiscounted amount leaves the percentage at 0 instead of dividing
            // by zero.
            if (amountWithoutDisc.compareTo(OrmCurrencyNumber.ZERO) != 0) {
                // Example: a discount of 5 on an undiscounted amount of 50 gives 100 × 0.1 = 10
                // percent.
                discPercent = OrmDecimal.valueOf(Integer.valueOf(100)).multiply(discount.divide(amountWithoutDisc));
            }

            // A positive discount gets a minus sign and a negative one a plus, so the example
            // above appends a minus and 10 followed by a percent sign in parentheses.
            calc += String.format(Locale.getDefault(), " (%s%s%%)", discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? "-" : "+", NumberHelper.standartFormat(discPercent));
        }

        viewHolder.tvCalc.setText(calc);

        // Same VAT flag as for the discount, false when no order is found.
        OrmCurrencyNumber  amount = OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(item, getCustomerOrder() != null ? getCustomerOrder().isAmountIncludeVat() : false);

        viewHolder.tvAmount.setText(NumberHelper.standartFormat(amount));

    }

    private SpannableStringBuilder buildProductName(OrmCustomerOrder.OrmProductItem item)
    {
        OrmProduct product = item.getProduct();

        final SpannableStringBuilder sb = new SpannableStringBuilder();

        if (product != null && product.isMarking()) {

            // Keeps only checked barcodes whose binding key equals this item's id.
            Collection<PackageBarcodeItem> filtered = Collections2.filter(getPackageBarcodeItemList(), new Predicate<PackageBarcodeItem>() {
                @Override
                public boolean apply(PackageBarcodeItem packageBarcodeItem) {
                    return OrmHelper.extractId(item).equals(packageBarcodeItem.getBindingKey()) && packageBarcodeItem.isChecked();
                }
            });

            OrmDecimal checkedQuantity = OrmDecimal.valueOf(Integer.valueOf(new OrmCollection<PackageBarcodeItem>(filtered).size()));

            SpannableString spannableString;

            // Enough checked barcodes: quantity 2 with 2 or more checked gives the short badge in
            // the positive colour.
            if (item.getQuantity().compareTo(checkedQuantity) <= 0) {
                spannableString = new SpannableString("[М] ");
                spannableString.setSpan(new ForegroundColorSpan(markingListed), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                // Otherwise the badge shows checked over required counts, for example 1 and 3 give
                // 1/3, in the negative colour; trailing zeros are stripped first so 3.000 prints
                // as 3.
                spannableString = new SpannableString(String.format(Locale.getDefault(), "[М(%s/%s)] ", NumberHelper.roundFormat(checkedQuantity.stripTrailingZeros()), NumberHelper.roundFormat(item.getQuantity().stripTrailingZeros())));
                spannableString.setSpan(new ForegroundColorSpan(markingNotListed), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Bold covers the whole badge in either case.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append(spannableString);
        }

        // A null product contributes an empty name.
        sb.append(StringHelper.toString(product, ""));

        // Feature and serial number, when present, follow the name separated by commas.
        if (item.getFeature() != null)
        {
            sb.append(", ");
            sb.append(StringHelper.toString(item.getFeature()));
        }

        if (item.getSerialNumber() != null)
        {
            sb.append(", ");
            sb.append(StringHelper.toString(item.getSerialNumber()));
        }

        return sb;
    }

    @Override
    public int getSpanCount() {
        // One column per row.
        return 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tvProductName;
        private TextView tvCalc;
        private TextView tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);

            // Name on the left, calculation at top right and amount at bottom right of
            // row_customer_order_product_item.
            tvProductName = (TextView) itemView.findViewById(R.id.tv_left);
            tvCalc = (TextView) itemView.findViewById(R.id.tv_right_top);
            tvAmount = (TextView) itemView.findViewById(R.id.tv_right_bottom);

        }
    }
}
