/*
 * Builds the single footer row for a check's product list: the total amount of the items,
 * formatted in the check's currency through the format_total string. The check is read from the
 * parent value "object" of a weakly held fragment. With no fragment, or after it is collected, the
 * total is computed without VAT inclusion and formatted with a null currency.
 */
package com.elderen.android.rmk.checks.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

import java.lang.ref.WeakReference;

public class CheckProductItemResultStatement extends OrmListResultStatement<OrmCheck.OrmProductItem> {

    /**
     * Held weakly so this statement does not keep the fragment alive; it stays null when the
     * no-argument constructor is used.
     */
    private WeakReference<OrmFragment> fragmentRef;

    public CheckProductItemResultStatement() {

    }

    public CheckProductItemResultStatement(OrmFragment fragment) {
        this();
        fragmentRef = new WeakReference<>(fragment);
    }

    //<editor-fold desc="Properties">
    public OrmFragment getFragment() {
        return (fragmentRef != null) ? fragmentRef.get() : null;
    }

    private OrmCheck getCheck() {
        OrmCheck result = null;
        OrmFragment fragment = getFragment();
        if (fragment != null) {
            // The check is the object shared by the parent under "object"; it is looked up again
            // on every call, not cached.
            result = (OrmCheck) fragment.getParentValue("object");
        }
        return result;
    }

    //</editor-fold>

    //<editor-fold desc="Members">

    @Override
    public String getResult(int columnIndex) {
        // Stays ZERO when toResult is null, so an unset list still produces a footer showing a
        // zero total.
        OrmCurrencyNumber totalAmount = OrmCurrencyNumber.ZERO;
        if (toResult != null) {
            // The VAT flag comes from the check and is false when no check is reachable.
            // getCheck() is called twice here, so both calls resolve through the fragment
            // reference.
            totalAmount = OrmCheck.OrmProductItem.fetchAmountWithVat(
                    this.toResult,
                    ((getCheck() != null) ? getCheck().isAmountIncludeVat() : false));
        }

        OrmCurrency currency = null;
        if (getCheck() != null) {
            currency = getCheck().getCurrency();
        }

        // The formatted amount is placed into the format_total resource string through the
        // platform context, not the fragment's context.
        return ElderenPlatform.instance().getContext().getString(R.string.format_total,
                NumberHelper.currencyFormat(totalAmount, currency));
    }

    @Override
    public int getResultCount() {
        // Exactly one summary row, matching the single total built by getResult for any column
        // index.
        int result = 1;
        return result;
    }

    //</editor-fold>
}
