/*
 * Common type of the filter operators; LBFilterWhere.put uses the name as the map key.
 */
package com.elderen.android.sdk.core.network.types;

/**
 * A condition on one field of a filter's where: its operator name in the JSON ("eq", "inq").
 */
public interface LBOperator {
    String getOperatorName();
}
