/*
 * A map of conditions kept in insertion order, with one extra put that files an operator under its
 * own name.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.LinkedHashMap;

/**
 * The conditions of a filter, by field: a plain value means equality, an operator (or a where
 * holding operators) compares. All conditions must hold.
 */
public class LBFilterWhere extends LinkedHashMap<String, Object> {

    /** Puts the operator under its own name, as the condition of the field that holds this. */
    public Object put(LBOperator operator) {
        // The key is the operator's name. An LBOperatorEq is stored as its bare value and any
        // other operator as the object itself; for example, put(new LBOperatorEq(5)) stores "eq"
        // with the value 5.
        return put(operator.getOperatorName(), operator instanceof LBOperatorEq ? ((LBOperatorEq) operator).getValue() : operator);
    }
}
