/*
 * Supplies the shared binding logic that RecyclerView adapters delegate to. Subclasses build the
 * view holders, and bindViewHolder adds an optional bottom margin on the last row and wires click
 * and long-click listeners that post event objects on the factory's own EventBus. A separate
 * channel lets callers register ViewFactoryObserver instances; notifyOnClicked and
 * notifyOnLongClicked reach them asynchronously through a Handler. copy carries the margin
 * settings into the duplicate.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.database.Observable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;

import java.util.Iterator;

/**
 * Factory responsible for creating content on RecyclerView.ViewHolder
 *
 * @param <T> item type
 */
public abstract class RecyclerViewFactory<T> extends BaseViewFactory {


    /**
     * Each factory has its own bus, so subscribers must register on the instance that binds the
     * rows to receive its click events.
     */
    private final EventBus eventBus = new EventBus();
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the factory, so
     * observer callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the observers for the notify methods. The listeners set in bindViewHolder post only to
     * the EventBus, not here.
     */
    private final ViewFactoryObservable<T> observable = new ViewFactoryObservable<>();

    private int bottomMargin = 96;
    private boolean bottomMarginEnabled = false;

    protected RecyclerViewFactory() { }

    /**
     * Rewrites only the bottom margin and keeps the other three. It does nothing when the layout
     * params do not support margins, and requestLayout makes the change take effect.
     */
    private static void setBottomMargin(View view, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    public void registerObserver(final ViewFactoryObserver<T> observer) {
        this.observable.registerObserver(observer);
    }

    public void unregisterObserver(final ViewFactoryObserver<T> observer) {
        this.observable.unregisterObserver(observer);
    }

    /**
     * Compares with equals rather than identity. With no observers it returns false; otherwise a
     * null argument throws NullPointerException.
     */
    public boolean hasObserver(final ViewFactoryObserver<T> observer) {
        for (final ViewFactoryObserver<T> registeredObserver : this.observable) {
            if (observer.equals(registeredObserver)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Notifies the registered observers, on the handler's thread, that an item was clicked.
     *
     * @param object Item object
     * @param view Item view from onclick event
     * @param position Item position
     */
    public void notifyOnClicked(final T object,final View view,final int position){
        this.notifyObservers(observer -> observer.onClick(object, view, position));

    }

    public void notifyOnLongClicked(final T object,final View view,final int position){
        this.notifyObservers(observer -> observer.onLongClick(object, view, position));

    }

    /**
     * The loop runs when the posted runnable executes, not at call time, so it sees the observers
     * registered at that moment. A null listener posts nothing.
     */
    protected void notifyObservers(final onObserverListener<T> listener){
        if(listener != null)
            this.handler.post(() -> {
                for (final ViewFactoryObserver<T> observer : observable) {
                    listener.onObserver(observer);
                }
            });
    }

    /**
     * Read from an integer resource, so the count can differ per configuration, such as screen
     * size or orientation.
     */
    public int getSpanCount() {
        return this.getResources().getInteger(R.integer.cardColumnCount);
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    /**
     * The value is in dp and is converted to pixels only when the last row is bound.
     */
    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public boolean isBottomMarginEnabled() {
        return bottomMarginEnabled;
    }

    public void setBottomMarginEnabled(boolean bottomMarginEnabled) {
        this.bottomMarginEnabled = bottomMarginEnabled;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType);

    public int getItemViewType(T object) {
        return 0;   // default
    }

    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T object, RecyclerView.ViewHolder viewHolder, int position) {
        if(object == null)
            return;

        // Both branches are needed because holders are recycled: a view that got the margin as the
        // last row must be reset to 0 when it is rebound at another position.
        if(bottomMarginEnabled){
            if (position == adapter.getItemCount()-1 ){
                // With the default 96 dp on a 2.0-density screen, applyDimension gives 192.0,
                // which is cast to 192 px. With 5 items, only position 4 gets it.
                setBottomMargin(viewHolder.itemView, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  bottomMargin,getResources().getDisplayMetrics()));
            }else{
                setBottomMargin(viewHolder.itemView, 0);
            }
        }

        // Listeners are replaced on every bind. The object is captured at bind time, while the
        // position is read again when the click happens.
        viewHolder.itemView.setOnClickListener(view -> {
            // NO_POSITION means the holder is no longer bound to an adapter position, for example
            // during removal, so the click is dropped.
            if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION)
                eventBus.post(new RecyclerItemOnClickEvent<>(context, object, viewHolder, viewHolder.getBindingAdapterPosition()));
        });

        viewHolder.itemView.setOnLongClickListener(view -> {
            if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION)
            {
                eventBus.post(new RecyclerItemOnLongClickEvent<>(context, object, viewHolder, viewHolder.getBindingAdapterPosition()));
                return true;
            }

            return false;

        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K> K copy(){
        // The cast relies on super.copy returning the same factory type, and only the two margin
        // fields are copied here.
        final RecyclerViewFactory<T> r = super.copy();
        r.bottomMargin = bottomMargin;
        r.bottomMarginEnabled = bottomMarginEnabled;
        return (K) r;
    }

    /**
     * Posted on the factory's EventBus for each accepted click. Its position is the binding
     * adapter position read when the click happened.
     */
    public static class RecyclerItemOnClickEvent<T> {
        Context context;
        T object;
        RecyclerView.ViewHolder viewHolder;
        int position;

        public RecyclerItemOnClickEvent(Context context, T object, RecyclerView.ViewHolder viewHolder, int position) {
            this.context = context;
            this.object = object;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        public Context getContext() {
            return context;
        }

        public T getObject() {
            return object;
        }

        public RecyclerView.ViewHolder getViewHolder() {
            return viewHolder;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Same shape as the click event but posted for long presses, so subscribers tell the two apart
     * by event type.
     */
    public static class RecyclerItemOnLongClickEvent<T> {
        Context context;
        T object;
        RecyclerView.ViewHolder viewHolder;
        int position;

        public RecyclerItemOnLongClickEvent(Context context, T object, RecyclerView.ViewHolder viewHolder, int position) {
            this.context = context;
            this.object = object;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        public Context getContext() {
            return context;
        }

        public T getObject() {
            return object;
        }

        public RecyclerView.ViewHolder getViewHolder() {
            return viewHolder;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Exposes the protected observer list of android.database.Observable to for-each loops. That
     * base class throws IllegalArgumentException for null or duplicate registrations and for
     * unregistering an unknown observer.
     */
    static class ViewFactoryObservable<K> extends Observable<ViewFactoryObserver<K>> implements Iterable<ViewFactoryObserver<K>> {
        public boolean hasObservers() {
            return !this.mObservers.isEmpty();
        }

        @Override
        public Iterator<ViewFactoryObserver<K>> iterator() {
            return this.mObservers.iterator();
        }
    }

    /**
     * Both callbacks are empty, so subclasses override only what they need.
     */
    public static abstract class ViewFactoryObserver<K> {

        /**
         *  A  Observer can be used to receive notifications when a RecyclerView item has been clicked.
         * @param object item DataSource
         * @param view Item View on Click event.
         * @param position Position of item on view
         */
        public void onClick(final K object,final View view,final int position){
            // no-op by default
        }

        public void onLongClick(final K object,final View view,final int position){
            // no-op by default
        }
    }

    protected interface onObserverListener<T> {
        void onObserver(ViewFactoryObserver<T> observer);
    }
}
