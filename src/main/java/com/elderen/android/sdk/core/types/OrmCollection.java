/*
 * An ArrayList that reports its own changes to registered ListObservers. Each mutator changes the
 * list through the ArrayList method, builds Change records with the positions involved, and hands
 * them to the observers. An insert or removal that touches no element sends nothing. Bulk
 * operations send one batch, not one call per element.
 */
package com.elderen.android.sdk.core.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable list of models (a document's items, selections, ...).
 */
public class OrmCollection<T> extends ArrayList<T> implements ObservableList<T> {
    /**
     * Copy-on-write, so an observer can unregister itself or another observer while being
     * notified. Transient, so it is not serialized with the elements.
     */
    private final transient List<ListObserver<T>> observers = new CopyOnWriteArrayList<>();

    public OrmCollection() {
    }

    public OrmCollection(Collection<? extends T> collection) {
        super(collection);
    }

    @Override
    public void registerObserver(ListObserver<T> observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void unregisterObserver(ListObserver<T> observer) {
        observers.remove(observer);
    }

    private void notifyInsert(List<Change<T>> changes) {
        if (!changes.isEmpty())
            for (ListObserver<T> observer : observers)
                observer.onInsert(changes);
    }

    private void notifyRemove(List<Change<T>> changes) {
        if (!changes.isEmpty())
            for (ListObserver<T> observer : observers)
                observer.onRemove(changes);
    }

    @Override
    public boolean add(T t) {
        super.add(t);
        // Once appended, the new element sits at size() - 1.
        notifyInsert(Collections.singletonList(new Change<>(size() - 1, t)));
        return true;
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        notifyInsert(Collections.singletonList(new Change<>(index, element)));
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Appending is an insert at the end, so it shares the reporting of addAll(int, ...).
        return addAll(size(), c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        // Positions are computed before insertion, counting from the start index: adding [a, b] at
        // 2 reports a at 2 and b at 3.
        List<Change<T>> changes = new ArrayList<>();
        int i = index;
        for (T t : c)
            changes.add(new Change<>(i++, t));
        boolean result = super.addAll(index, c);
        notifyInsert(changes);
        return result;
    }

    @Override
    public T set(int index, T element) {
        T old = super.set(index, element);
        List<Change<T>> changes = Collections.singletonList(new Change<>(index, element));
        // A replacement always notifies, even when the new element equals the old one.
        for (ListObserver<T> observer : observers)
            observer.onChange(changes);
        return old;
    }

    @Override
    public T remove(int index) {
        T old = super.remove(index);
        notifyRemove(Collections.singletonList(new Change<>(index, old)));
        return old;
    }

    @Override
    public boolean remove(Object o) {
        // Only the first equal element is removed, and through remove(int), so the removal is
        // reported once.
        int index = indexOf(o);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return removeWhere(c, true);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return removeWhere(c, false);
    }

    private boolean removeWhere(Collection<?> c, boolean contained) {
        List<Change<T>> changes = new ArrayList<>();
        // Matches are collected front to back with their original positions: removing {b} from [a,
        // b, c, b] records 1 and 3.
        for (int i = 0; i < size(); i++)
            if (c.contains(get(i)) == contained)
                changes.add(new Change<>(i, get(i)));
        // Removed from the back so earlier positions stay valid: dropping index 3 first leaves
        // index 1 where it was. super.remove avoids a report per element, and one batch follows.
        for (int i = changes.size() - 1; i >= 0; i--)
            super.remove(changes.get(i).index);
        notifyRemove(changes);
        return !changes.isEmpty();
    }

    @Override
    public void clear() {
        List<Change<T>> changes = new ArrayList<>();
        // Every element is recorded before clearing, so observers get each old value at its old
        // position.
        for (int i = 0; i < size(); i++)
            changes.add(new Change<>(i, get(i)));
        super.clear();
        notifyRemove(changes);
    }
}
