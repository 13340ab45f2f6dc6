/*
 * Keeps all of its parent's currency formatting and changes only the emptiness test.
 */
package com.elderen.android.natiwator.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

/**
 * An amount of money where zero means not entered yet: a zero amount leaves the field empty,
 * showing its hint.
 */
public abstract class OrmNullableCurrencyFormatter extends OrmCurrencyFormatter {

    @Override
    public boolean isEmpty(OrmCurrencyNumber value) {
        // isZero makes 0 and 0.00 count as empty, in addition to null.
        return value == null || value.isZero();
    }
}
