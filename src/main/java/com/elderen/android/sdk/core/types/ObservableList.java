/*
 * Contract of a List that reports inserts, removals and in-place replacements to ListObservers, as
 * batches of Change records.
 */
package com.elderen.android.sdk.core.types;

import java.util.Collection;
import java.util.List;

/**
 * A list that tells its observers of inserted, removed and replaced elements.
 */
public interface ObservableList<T> extends List<T>, Observable<ObservableList.ListObserver<T>> {

    /** One changed element and its position (for a removal, the position it had). */
    class Change<T> {
        public final int index;
        public final T value;

        public Change(int index, T value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Every callback defaults to doing nothing, so an observer overrides only the events it needs.
     * Each call carries all the changes of one operation.
     */
    interface ListObserver<T> {
        /** Elements replaced in place; value is the new element. */
        default void onChange(Collection<Change<T>> changes) {
        }

        default void onInsert(Collection<Change<T>> changes) {
        }

        default void onRemove(Collection<Change<T>> changes) {
        }
    }
}
