/*
 * Equality operator holding one value of any type, possibly null. LBFilterWhere.put stores that
 * value rather than the operator object.
 */
package com.elderen.android.sdk.core.network.types;

/**
 * The field equals the value: {"field": {"eq": value}}.
 */
public class LBOperatorEq implements LBOperator {
    private final Object value;

    public LBOperatorEq(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String getOperatorName() {
        return "eq";
    }
}
