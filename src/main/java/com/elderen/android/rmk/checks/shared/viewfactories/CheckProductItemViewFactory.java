/*
 * Renders one product line of a check as a table row: a striped background, a name line, a
 * quantity-times-price line with any discount rate, and a line total. Data for each row comes from
 * the bound item, with extra context from the parent check. The parent check is read through a
 * weakly held fragment on every lookup, so rows still bind when there is no fragment and fall back
 * to no currency, no VAT inclusion and zero scanned marks. The layout has three text views, which
 * the view holder caches once per inflated row.
 */
package com.elderen.android.rmk.checks.shared.viewfactories;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CheckProductItemViewFactory extends RecyclerViewFactory<OrmCheck.OrmProductItem> {

    /**
     * Row stripe colours are resolved once, when the class is initialised, and are then shared by
     * all instances.
     */
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

    /**
     * Colours for the marking prefix: the first is used when enough package barcodes cover the
     * quantity, the second when some are still missing.
     */
    protected static final int markingListed = ContextCompat.getColor(getContext(), R.color.positive);
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), R.color.negative);

    /**
     * A weak reference, so the factory does not keep a closed fragment alive; it stays null when
     * the no-argument constructor is used.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public CheckProductItemViewFactory() {
    }

    public CheckProductItemViewFactory(OrmFragment fragment) {
        this();
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Returns null both when no fragment was given and when the referenced fragment has been
     * collected.
     */
    public OrmFragment getFragment() {
        if (fragmentRef != null) {
            return fragmentRef.get();
        } else {
            return null;
        }
    }

    /**
     * Takes the check from the fragment's parent value under the key "object", and returns null
     * whenever getFragment does.
     */
    private OrmCheck getCheck() {
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            return ((OrmCheck) fragment.getParentValue("object"));
        } else {
            return null;
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmCheck.OrmProductItem, ?> parentAdapter, ViewGroup parent, int viewType) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_check_product_item, parent, false);
        return new CheckProductItemViewFactory.ViewHolder(layout);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmCheck.OrmProductItem, ?> parentAdapter, OrmCheck.OrmProductItem item, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, parentAdapter, item, viewHolder, position);
        CheckProductItemViewFactory.ViewHolder holder = (CheckProductItemViewFactory.ViewHolder) viewHolder;

        // Even positions get the first stripe and odd positions the second, so position 3 uses
        // background2.
        if (position % 2 == 0) {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        SpannableStringBuilder productName = new SpannableStringBuilder();

        // Only marked products get a bold, coloured prefix before the name, built from the number
        // of package barcode items found for this line; that count is 0 when there is no check.
        if (item.getProduct() != null && item.getProduct().isMarking()) {

            OrmDecimal markingQuantity = OrmDecimal.valueOf(getCheck() != null ? OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItemList(getCheck().getPackageBarcodeItemList(), item).size() : 0);

            SpannableString marking;
            // If the scanned count reaches the line quantity, a short tag in the positive colour
            // is shown; otherwise the count over the quantity is shown, e.g. 1 of 3 gives
            // "[М(1/3)] " in the negative colour.
            if (item.getQuantity().compareTo(markingQuantity) <= 0) {
                marking = new SpannableString("[М] ");
                marking.setSpan(new ForegroundColorSpan(markingListed), 0, marking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                marking = new SpannableString(String.format(Locale.getDefault(), "[М(%s/%s)] ", NumberHelper.roundFormat(markingQuantity.stripTrailingZeros()), NumberHelper.roundFormat(item.getQuantity().stripTrailingZeros())));
                marking.setSpan(new ForegroundColorSpan(markingNotListed), 0, marking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            marking.setSpan(new StyleSpan(Typeface.BOLD), 0, marking.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            productName.append(marking);
        }

        // The product text is followed by feature, serial number and a non-empty article, each
        // added with a ", " separator only when present.
        productName.append(StringHelper.toString(item.getProduct(), ""));
        if (item.getFeature() != null) {
            productName.append(", ").append(StringHelper.toString(item.getFeature()));
        }
        if (item.getSerialNumber() != null) {
            productName.append(", ").append(StringHelper.toString(item.getSerialNumber()));
        }
        if (item.getProduct() != null && item.getProduct().getArticle() != null && !item.getProduct().getArticle().isEmpty()) {
            productName.append(", ").append(StringHelper.toString(item.getProduct().getArticle()));
        }

        holder.tvProductName.setText(productName);

        // quantity, unit x unit price
        String calc = String.format(Locale.getDefault(), "%s %s x %s",
                NumberHelper.roundFormat(item.getQuantity()),
                StringHelper.toString(item.getUnit()),
                NumberHelper.currencyFormat(item.getPrice(), getCheck() != null ? getCheck().getCurrency() : null));

        // Discount and the pre-discount amount are both computed with the check's VAT-inclusion
        // flag, which is false when there is no check.
        OrmCurrencyNumber discount = OrmCheck.OrmProductItem.fetchDiscount(item, getCheck() != null && getCheck().isAmountIncludeVat());
        if (discount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
            // % скидки

            OrmDecimal discountRate = OrmDecimal.ZERO;
            OrmCurrencyNumber amount = OrmCheck.OrmProductItem.fetchAmountWithoutDiscount(item, getCheck() != null && getCheck().isAmountIncludeVat());
            // A zero pre-discount amount leaves the rate at 0 and avoids dividing by zero; a
            // discount of 10 on 200 gives a rate of 5.
            if (amount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
                discountRate = (OrmDecimal.valueOf(100)).multiply(discount.divide(amount));
            }

            // A positive discount is shown with a minus sign and a negative one with a plus, e.g.
            // " (-5%)".
            calc += String.format(Locale.getDefault(), " (%s%s%%)", discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? "-" : "+", NumberHelper.standartFormat(discountRate));
        }

        holder.tvCalc.setText(calc);

        // sum
        holder.tvAmount.setText(NumberHelper.currencyFormat(OrmCheck.OrmProductItem.fetchAmountWithVat(item, getCheck() != null && getCheck().isAmountIncludeVat()), getCheck() != null ? getCheck().getCurrency() : null));
    }

    @Override
    public int getSpanCount() {
        // we have 1 Column in Grid
        return 1;
    }

    /**
     * Looks up the three text views once per inflated row, so binding does no view searches.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvProductName;
        private TextView tvCalc;
        private TextView tvAmount;

        public ViewHolder(View view) {
            super(view);

            tvProductName = view.findViewById(R.id.tv_left);
            tvCalc = view.findViewById(R.id.tv_right_top);
            tvAmount = view.findViewById(R.id.tv_right_bottom);
        }
    }
}
