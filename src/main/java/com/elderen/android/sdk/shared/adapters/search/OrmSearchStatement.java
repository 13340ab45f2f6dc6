/*
 * Base for search steps: setConditions stores the typed text, and the adapter's prepareFilter
 * calls search with the filter built so far.
 */
package com.elderen.android.sdk.shared.adapters.search;

/**
 * Narrows what an adapter loads to the text typed in the grid's search field.
 *
 * @param <T> source type
 */
public abstract class OrmSearchStatement<T> {

    /**
     * The typed text.
     */
    public static class Conditions {
        /**
         * May be null; the catalogue search and the query adapter treat null and blank text alike
         * as no search.
         */
        private final String text;

        public Conditions(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    protected Conditions conditions;

    public Conditions getConditions() {
        return conditions;
    }

    public void setConditions(Conditions conditions) {
        this.conditions = conditions;
    }

    public abstract T search(T source) throws Exception;
}
