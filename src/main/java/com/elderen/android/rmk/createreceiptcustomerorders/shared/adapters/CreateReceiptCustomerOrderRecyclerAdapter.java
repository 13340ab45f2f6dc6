/*
 * Loads the customer orders from which a receipt can be created and serves them as the items of a
 * recycler list. fetchObjects asks the customer order controller for the list using the filter,
 * period, receipt flag and search held in a Payload, marks each fetched order and its related
 * collections as not dirty, then either replaces the held results or appends to them. The item
 * count, lookups and item list all read the results field that fetchObjects assigns.
 */
package com.elderen.android.rmk.createreceiptcustomerorders.shared.adapters;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderController;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.joda.time.DateTime;

public class CreateReceiptCustomerOrderRecyclerAdapter extends OrmRecyclerAdapter<CustomerOrderRepository.ResultPayloadOutput, CreateReceiptCustomerOrderRecyclerAdapter.Payload>
{
    /**
     * Null until the first fetch that returns output; getItemCount reports zero until then.
     */
    private OrmCollection<CustomerOrderRepository.ResultPayloadOutput> results;

    /**
     * Filter state for one fetch, passed field by field to fetchReceiptCustomerOrderList. Defaults
     * are an empty LBFilter, no period bounds, no search, and only orders without a receipt.
     */
    public static class Payload
    {
        private LBFilter filter = new LBFilter();
        private DateTime fromPeriodAt;
        private DateTime toPeriodAt;
        private boolean showOnlyWithoutReceipt = true;
        private String search;

        public LBFilter getFilter() {
            return filter;
        }

        public void setFilter(LBFilter filter) {
            this.filter = filter;
        }

        public DateTime getFromPeriodAt() {
            return fromPeriodAt;
        }

        public void setFromPeriodAt(DateTime fromPeriodAt) {
            this.fromPeriodAt = fromPeriodAt;
        }

        public DateTime getToPeriodAt() {
            return toPeriodAt;
        }

        public void setToPeriodAt(DateTime toPeriodAt) {
            this.toPeriodAt = toPeriodAt;
        }

        public boolean isShowOnlyWithoutReceipt() {
            return showOnlyWithoutReceipt;
        }

        public void setShowOnlyWithoutReceipt(boolean showOnlyWithoutReceipt) {
            this.showOnlyWithoutReceipt = showOnlyWithoutReceipt;
        }

        public String getSearch() {
            return search;
        }

        public void setSearch(String search) {
            this.search = search;
        }
    }

    public CreateReceiptCustomerOrderRecyclerAdapter(Context context)
    {
        super(context, CustomerOrderRepository.ResultPayloadOutput.class);
    }

    @Override
    public int getItemCount() {
        return results != null ? results.size() : 0;
    }

    @Override
    public CustomerOrderRepository.ResultPayloadOutput getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemPosition(CustomerOrderRepository.ResultPayloadOutput value) {
        // Returns -1 when no held output equals the value, as Iterables.indexOf does.
        return Iterables.indexOf(results, value1 -> Objects.equal(value1, value));
    }

    public long getItemPosition(OrmCustomerOrder value)
    {
        // Matches by the wrapped order rather than the output wrapper, so callers holding only an
        // order can find its row.
        return Iterables.indexOf(results, value1 -> Objects.equal(value1.getCustomerOrder(), value));
    }

    @Override
    protected Payload createFilter() {
        // Each new filter starts from the Payload defaults.
        return new Payload();
    }

    @Override
    protected Completable fetchObjects(Payload filter, boolean clear) throws Exception
    {
        // subscribeOn(Schedulers.single()) below runs the fetch on a single shared background
        // thread, and observeOn delivers completion or error on the main thread.
        return Completable.create(emitter -> {

            try {
                CustomerOrderRepository.ResultPayload payload = ((CustomerOrderController)ProjectHelper.instance().getController(OrmCustomerOrder.class))
                        .fetchReceiptCustomerOrderList(filter.getFilter(),
                                filter.getFromPeriodAt(),
                                filter.getToPeriodAt(),
                                filter.isShowOnlyWithoutReceipt(),
                                filter.getSearch());

                // When the controller returns nothing, results are left as they were and the fetch
                // still completes normally, even when clear was requested.
                if (payload != null && payload.getOutput() != null) {

                    for(CustomerOrderRepository.ResultPayloadOutput element : payload.getOutput())
                    {
                        OrmCustomerOrder customerOrder = element.getCustomerOrder();

                        // Clears the order's own change tracking so a freshly loaded order does
                        // not look edited.
                        customerOrder.resetDirty();

                        // Related collections are reset as well, so fetched orders start clean
                        for (Field field : customerOrder.getClass().getDeclaredFields()) {
                            // getDeclaredFields covers only fields declared on the order's own
                            // class, not inherited ones, and the type check needs the field
                            // declared exactly as OrmCollection.
                            if(field.isAnnotationPresent(DatabaseRelation.class)
                                    && field.getType().equals(OrmCollection.class)) {

                                Method invokeMethod = null;

                                // ORMLite's getter lookup finds the accessor for the field, so
                                // related items are read through the model's getter rather than
                                // the raw field.
                                if ((invokeMethod = DatabaseFieldConfig.findGetMethod(field, OrmLiteConfigUtil.getDatabaseType(), true)) != null) {
                                    Object result = invokeMethod.invoke(customerOrder);

                                    OrmCollection relatedValues = ((OrmCollection) result);

                                    if (relatedValues != null && !relatedValues.isEmpty()) {

                                        for(OrmModel relatedValue : (OrmCollection<OrmModel>)relatedValues) {
                                            relatedValue.resetDirty();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // clear starts a fresh list from this output; otherwise the new output is
                    // appended after the current items.
                    if (clear) {
                        results = new OrmCollection<CustomerOrderRepository.ResultPayloadOutput>(payload.getOutput());
                    } else {
                        // A new collection is built and then assigned, so the previous collection
                        // object is not modified.
                        OrmCollection<CustomerOrderRepository.ResultPayloadOutput> merged = results != null
                                ? new OrmCollection<CustomerOrderRepository.ResultPayloadOutput>(results)
                                : new OrmCollection<CustomerOrderRepository.ResultPayloadOutput>();

                        merged.addAll(payload.getOutput());
                        results = merged;
                    }
                }

            } catch (Exception err) {
                // Any failure from the controller or the reflective calls ends the Completable
                // with that error, and results keep their previous value.
                emitter.onError(err);
                return;
            }

            emitter.onComplete();
        }).subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public List<CustomerOrderRepository.ResultPayloadOutput> getItemList() {
        // Returns a copy, so callers can sort or edit the list without touching the held results.
        return new OrmCollection(results);
    }
}
