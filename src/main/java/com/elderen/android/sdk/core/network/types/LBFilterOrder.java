/*
 * Immutable sort key that LBFilter.toJson writes through toString: the field name, a space and the
 * enum constant's name, such as "date DESC".
 */
package com.elderen.android.sdk.core.network.types;

/**
 * A sort key of a filter: "field ASC" or "field DESC".
 */
public class LBFilterOrder {
    public enum Order {ASC, DESC}

    private final String field;
    private final Order order;

    public LBFilterOrder(String field, Order order) {
        this.field = field;
        this.order = order;
    }

    @Override
    public String toString() {
        return field + " " + order.name();
    }
}
