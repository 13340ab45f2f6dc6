/*
 * Holds a query for a model list on the server and renders it as a Gson JsonObject. Conditions
 * live in an LBFilterWhere, relations in LBFilterInclude items whose scopes are LBFilters
 * themselves, and sort keys in LBFilterOrder items. toJson walks all of them and leaves out
 * whatever is empty or zero.
 */
package com.elderen.android.sdk.core.network.types;

import com.elderen.android.sdk.core.network.ModelJson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a request asks of a model's list on the server: the conditions (where), the relations put
 * into each row (include), the order, and the page (skip, limit; 0 is none). Sent as JSON in the
 * request's "filter" parameter.
 */
public class LBFilter {
    /**
     * The fields start non-null, and the setters turn null into an empty value, so toJson can test
     * them without null checks.
     */
    private LBFilterWhere where = new LBFilterWhere();
    private List<LBFilterInclude> include = new ArrayList<>();
    private List<LBFilterOrder> order = new ArrayList<>();
    private long limit;
    private long skip;

    public LBFilterWhere getWhere() {
        return where;
    }

    public void setWhere(LBFilterWhere where) {
        this.where = where != null ? where : new LBFilterWhere();
    }

    public List<LBFilterInclude> getInclude() {
        return include;
    }

    public void setInclude(List<LBFilterInclude> include) {
        this.include = include != null ? include : new ArrayList<>();
    }

    public List<LBFilterOrder> getOrder() {
        return order;
    }

    public void setOrder(List<LBFilterOrder> order) {
        this.order = order != null ? order : new ArrayList<>();
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    /**
     * Every part is optional, so an empty filter gives {}. With one where condition, one order
     * ("date", DESC) and limit 10, the result has only where, order ["date DESC"] and limit 10;
     * include and skip are absent.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (!where.isEmpty())
            json.add("where", ModelJson.toJsonValue(where));
        if (!include.isEmpty()) {
            JsonArray array = new JsonArray();
            for (LBFilterInclude item : include) {
                // An include without a scope is written as its bare relation name. One with a
                // scope becomes an object whose scope is that filter's own toJson, so nesting goes
                // as deep as the scopes do.
                if (item.getScope() == null) {
                    array.add(item.getRelation());
                } else {
                    JsonObject relation = new JsonObject();
                    relation.addProperty("relation", item.getRelation());
                    relation.add("scope", item.getScope().toJson());
                    array.add(relation);
                }
            }
            json.add("include", array);
        }
        if (!order.isEmpty()) {
            JsonArray array = new JsonArray();
            for (LBFilterOrder item : order)
                array.add(item.toString());
            json.add("order", array);
        }
        // Only positive values are written; 0 or a negative value means no limit or no offset.
        if (limit > 0)
            json.addProperty("limit", limit);
        if (skip > 0)
            json.addProperty("skip", skip);
        return json;
    }

    @Override
    public String toString() {
        // Compact JSON text of toJson.
        return toJson().toString();
    }
}
