package com.elderen.android.sdk.shared.adapters.sort;

/**
 * Orders what an adapter loads by one of its columns. The grid sets the conditions (column index
 * and direction) when a column header is clicked; without conditions a statement uses its own
 * default order.
 *
 * @param <T> source type
 */
public abstract class OrmSortStatement<T> {

    /**
     * Column to sort by and its direction.
     */
    public static class Conditions {
        private final int index;
        private final boolean ascending;

        public Conditions(int index, boolean ascending) {
            this.index = index;
            this.ascending = ascending;
        }

        public int index() {
            return index;
        }

        public boolean ascending() {
            return ascending;
        }
    }

    protected Conditions conditions;

    private boolean enabled = true;

    public Conditions getConditions() {
        return conditions;
    }

    public void setConditions(Conditions conditions) {
        this.conditions = conditions;
    }

    /**
     * False hides the sortable headers; the statement itself decides what sort() does then.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract int getColumnCount();

    public abstract String getColumnName(int index);

    public abstract T sort(T source) throws Exception;
}
