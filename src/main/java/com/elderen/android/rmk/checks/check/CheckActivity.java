/*
 * Fills the hooks of DocumentTabsActivity for a check document: the document itself, the tab
 * titles, one fragment per tab position, the menu resource and the result returned on exit.
 */
package com.elderen.android.rmk.checks.check;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckReportFragment;
import com.elderen.android.rmk.shared.activities.DocumentTabsActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

/**
 * A check (the activity value "object") in six tabs: its details, product items, payments,
 * loyalty policies, bonus points and its reports (the fiscal operation). exit() hands it back under "object" with RESULT_OK.
 */
public class CheckActivity extends DocumentTabsActivity<OrmCheck> {

    /**
     * The order must match the positions in createTabFragment: index 2 is the payments title, and
     * position 2 creates the payment list.
     */
    private static final int[] TAB_TITLES = {
            R.string.document_check,
            R.string.catalog_product_plural,
            R.string.document_check_payment_item_plural,
            R.string.document_check_loyalty_policy_item_plural,
            R.string.document_check_bonus_point_income_item_plural,
            R.string.action_report_plural,
    };

    @Override
    protected OrmCheck getDocument() {
        // Looked up on each call, not cached, so exit hands back whatever object is stored under
        // that key at that moment.
        return getValue("object");
    }

    @Override
    protected int[] getTabTitles() {
        return TAB_TITLES;
    }

    @Override
    protected OrmFragment createTabFragment(int position) {
        // Position 5 falls to the default, as would any position past the title table.
        switch (position) {
            case 0:
                return new CheckDetailFragment();
            case 1:
                return new CheckProductItemListFragment();
            case 2:
                return new CheckPaymentItemListFragment();
            case 3:
                return new CheckLoyaltyPolicyItemListFragment();
            case 4:
                return new CheckBonusPointIncomeItemListFragment();
            default:
                return new CheckReportFragment();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.check_detail;
    }

    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getDocument());
        // The result has to be set before finish() for the calling activity to receive it.
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
