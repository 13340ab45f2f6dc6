/*
 * Wraps the server's customer order resource and its receiptList query.
 * fetchReceiptCustomerOrderList builds the query from the filter and the extra options, reads a
 * JSON array back and wraps each element in a ResultPayloadOutput, which keeps the raw JSON text
 * and turns it into an order only when asked.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server's customer orders ("CustomerOrder") and the list of those to make checks from.
 */
public class CustomerOrderRepository extends ModelRepository<OrmCustomerOrder> {

    public CustomerOrderRepository() {
        super(OrmCustomerOrder.class, "CustomerOrder");
    }

    /**
     * The orders that the filter selects (its order, page and includes), in the period when
     * given, matching the search text (number or partner), without those a check was made from
     * when withoutReceipt.
     */
    public ResultPayload fetchReceiptCustomerOrderList(LBFilter filter, DateTime fromPeriodAt, DateTime toPeriodAt,
                                                       boolean withoutReceipt, String search) throws IOException {
        // The base query from the filter is extended here; dates are added only when given, in the
        // JSON string form ModelJson uses for DateTime.
        Map<String, Object> query = query(filter);
        if (fromPeriodAt != null)
            query.put("from", ModelJson.toJsonValue(fromPeriodAt).getAsString());
        if (toPeriodAt != null)
            query.put("to", ModelJson.toJsonValue(toPeriodAt).getAsString());
        // withoutReceipt and search are always put in the query, search even when it is null.
        query.put("withoutReceipt", withoutReceipt);
        query.put("search", search);
        ResultPayload payload = new ResultPayload();
        // The response must be a JSON array of objects, or the getAs calls throw.
        for (JsonElement element : RestClient.get(getPath() + "/receiptList", query).getAsJsonArray())
            payload.output.add(new ResultPayloadOutput(element.getAsJsonObject()));
        return payload;
    }

    /** The server's answer: the orders found. */
    public static class ResultPayload {
        private final List<ResultPayloadOutput> output = new ArrayList<>();

        public List<ResultPayloadOutput> getOutput() {
            return output;
        }
    }

    /**
     * One order found and whether a check was made from it. It goes into bundles as its JSON;
     * the order read from it is kept, so its edits stay while this lives.
     */
    public static class ResultPayloadOutput implements Serializable {
        private final String json;
        /**
         * Transient, so after deserialization it is rebuilt from json and earlier edits to the
         * order are gone.
         */
        private transient OrmCustomerOrder customerOrder;

        public ResultPayloadOutput(JsonObject json) {
            this.json = json.toString();
        }

        private JsonObject json() {
            return JsonParser.parseString(json).getAsJsonObject();
        }

        public OrmCustomerOrder getCustomerOrder() {
            if (customerOrder == null) {
                customerOrder = ModelJson.fromJson(OrmCustomerOrder.class, json().getAsJsonObject("customerOrder"));
                // Flagged not new because it was read from the server's answer rather than made
                // here.
                customerOrder.setNew(false);
            }
            return customerOrder;
        }

        public boolean isHasReceipt() {
            // Parsed anew on each call and not cached; a missing hasReceipt gives false.
            JsonElement value = json().get("hasReceipt");
            return value != null && value.getAsBoolean();
        }
    }
}
