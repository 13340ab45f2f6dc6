/*
 * Membership operator whose values are the list's own elements, added with the usual List methods.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;

/**
 * The field is one of the listed values: {"field": {"inq": [values]}}.
 */
public class LBOperatorInq extends ArrayList<Object> implements LBOperator {

    @Override
    public String getOperatorName() {
        return "inq";
    }
}
