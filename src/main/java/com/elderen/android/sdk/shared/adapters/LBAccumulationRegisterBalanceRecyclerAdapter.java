/*
 * Lists accumulation register balances as of now, loaded through the model controller's repository
 * with an LBFilter from createFilter. fetchObjects runs the query on the io scheduler and stores
 * the rows on the main thread, where the item accessors read them, so the list changes only on the
 * UI thread. Nothing happens until the returned Completable is subscribed.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Recycler adapter over the balances of an accumulation register that the server keeps (bonus
 * points, gift card values): the statements shape an LBFilter, and the rows are the register's
 * balances now, fetched through the model's repository off the main thread.
 *
 * @param <T> register model type
 */
public class LBAccumulationRegisterBalanceRecyclerAdapter<T extends OrmModel> extends OrmRecyclerAdapter<T, LBFilter> {

    /**
     * Starts empty and is replaced or extended by each loaded list.
     */
    private List<T> items = new ArrayList<>();

    public LBAccumulationRegisterBalanceRecyclerAdapter(Context context, Class<T> modelClass) {
        super(context, modelClass);
    }

    @Override
    protected LBFilter createFilter() {
        return new LBFilter();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Completable fetchObjects(LBFilter filter, boolean clear) {
        return Single.fromCallable(() -> {
            ModelController<T> controller = ProjectHelper.instance().getController(getModelClass());
            // new DateTime() is the current moment in the default time zone, so each reload asks
            // for balances at that instant.
            return ((ModelRepository<T>) controller.getRepository()).balance(new DateTime(), filter);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> {
                    // With clear set, the list is replaced by the returned one; otherwise the rows
                    // are appended, so loading the same rows twice lists them twice.
                    if (clear)
                        items = list;
                    else
                        items.addAll(list);
                })
                .ignoreElement();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemPosition(T value) {
        // Returns -1 when the value is not in the list; values are compared with equals.
        return items.indexOf(value);
    }

    @Override
    public List<T> getItemList() {
        return items;
    }
}
