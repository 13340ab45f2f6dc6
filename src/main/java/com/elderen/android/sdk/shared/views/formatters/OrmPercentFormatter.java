package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.types.OrmDecimal;

/**
 * A percentage: shown as 12,5 %, edited as the bare number; a typed % sign is dropped.
 */
public class OrmPercentFormatter extends OrmDecimalFormatter {

    @Override
    public String viewFormat(OrmDecimal value) {
        return value != null ? super.viewFormat(value) + " %" : "";
    }

    @Override
    public OrmDecimal parse(String source) {
        return super.parse(source != null ? source.replace("%", "") : null);
    }
}
