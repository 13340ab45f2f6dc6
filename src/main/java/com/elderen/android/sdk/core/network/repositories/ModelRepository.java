/*
 * Works with one model's server endpoint and mirrors the results into the local database.
 * synchronize pages through find with an updatedAt filter, passes each page to store, and then
 * records the sync markers in ProjectHelper's preferences. bulkUpsert posts models and stores the
 * server's answer. Both write through the DAO that ProjectHelper gives for the model class, and
 * both mark the rows they store VERIFIED.
 */
package com.elderen.android.sdk.core.network.repositories;

import android.content.SharedPreferences;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.joda.time.DateTime;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A model's list on the server, at /api/&lt;className&gt;: fetched page by page through a filter,
 * changes since the last sync stored in the open account's database, models sent by POST.
 * A row made or changed here and not yet accepted (LOCAL) is kept over the fetched one.
 */
public class ModelRepository<T extends OrmModel> extends RestRepository<T> {
    public static final int PAGE_SIZE = 500;

    private final Class<T> modelClass;
    private final String className;

    /** The class name is the model class's simple name without "Orm": OrmProduct is "Product". */
    public ModelRepository(Class<T> modelClass) {
        // Only a leading "Orm" is removed; a class name that does not start with it is kept whole.
        this(modelClass, modelClass.getSimpleName().replaceFirst("^Orm", ""));
    }

    public ModelRepository(Class<T> modelClass, String className) {
        this.modelClass = modelClass;
        this.className = className;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    protected String getPath() {
        return "/api/" + className;
    }

    /** The server's rows that the filter selects, with its includes. */
    public List<T> find(LBFilter filter) throws IOException {
        return ModelJson.fromJson(modelClass, RestClient.get(getPath(), query(filter)).getAsJsonArray());
    }

    /** A register's balances at the time, grouped by its dimensions, of the rows the filter selects. */
    public List<T> balance(DateTime at, LBFilter filter) throws IOException {
        Map<String, Object> query = query(filter);
        // The time is sent as its UTC ISO string, through the same conversion that model fields
        // use.
        query.put("at", ModelJson.toJsonValue(at).getAsString());
        return ModelJson.fromJson(modelClass, RestClient.get(getPath() + "/balance", query).getAsJsonArray());
    }

    protected static Map<String, Object> query(LBFilter filter) {
        Map<String, Object> query = new LinkedHashMap<>();
        // A null filter gives an empty query, so the request has no filter parameter.
        if (filter != null)
            query.put("filter", filter.toJson());
        return query;
    }

    @Override
    public long synchronize(DateTime timestamp) throws Exception {
        ProjectHelper helper = ProjectHelper.instance();
        SharedPreferences preferences = helper.getPreferences();
        // -1 means no sync has run yet. Any value not above zero fetches everything and also sets
        // the full-sync marker below.
        long since = preferences.getLong(className + LAST_SYNC_AT, -1L);

        LBFilter filter = new LBFilter();
        if (since > 0) {
            LBFilterWhere after = new LBFilterWhere();
            after.put("gt", new DateTime(since));
            // The where clause becomes updatedAt: {gt: since}, so only rows changed strictly after
            // the last marker are fetched.
            filter.getWhere().put("updatedAt", after);
        }
        // Ordering by updatedAt and then by id gives every row a fixed place, so skip-based paging
        // does not reshuffle rows that share a timestamp.
        filter.getOrder().add(new LBFilterOrder("updatedAt", LBFilterOrder.Order.ASC));
        filter.getOrder().add(new LBFilterOrder("id", LBFilterOrder.Order.ASC));
        filter.setLimit(PAGE_SIZE);

        long count = 0;
        // Pages are fetched with skip 0, 500, 1000, and so on. A page shorter than 500, even an
        // empty one, ends the loop: 1200 rows take three requests, and exactly 1000 rows also take
        // three, the last one empty.
        for (long skip = 0; ; skip += PAGE_SIZE) {
            filter.setSkip(skip);
            List<T> page = find(filter);
            count += store(page);
            if (page.size() < PAGE_SIZE)
                break;
        }

        // The markers hold the timestamp passed in, not the time the fetch ended. They are written
        // only after every page is stored, so a failure partway leaves the old markers and the
        // next sync fetches the same rows again.
        SharedPreferences.Editor editor = preferences.edit().putLong(className + LAST_SYNC_AT, timestamp.getMillis());
        if (since <= 0)
            editor.putLong(className + LAST_FULL_SYNC_AT, timestamp.getMillis());
        editor.apply();
        return count;
    }

    @Override
    public List<T> bulkUpsert(List<T> modelList) throws Exception {
        JsonArray body = new JsonArray();
        for (T model : modelList)
            body.add(ModelJson.toJson(model));
        JsonElement answer = RestClient.post(getPath(), body);
        // What gets stored and returned is the server's answer, not the models that were sent.
        List<T> stored = ModelJson.fromJson(modelClass, answer.getAsJsonArray());
        ModelDao<T> dao = getDao();
        for (T model : stored) {
            // Rows in the answer are stored VERIFIED even over a LOCAL row with the same id,
            // unlike in store.
            model.setSyncState(OrmModel.SyncState.VERIFIED);
            dao.createOrUpdate(model);
        }
        return stored;
    }

    /** Stores the fetched models as the server holds them, except over LOCAL rows; the count stored. */
    protected long store(List<T> models) throws SQLException {
        if (models.isEmpty())
            return 0;
        ModelDao<T> dao = getDao();
        Set<UUID> local = new HashSet<>();
        // One raw query collects the ids of all LOCAL rows in the table before storing, so the
        // check for each model is a set lookup.
        for (String[] row : dao.queryRaw("SELECT " + OrmModel.FIELD_ID + " FROM `" + dao.getTableInfo().getTableName()
                + "` WHERE " + OrmModel.FIELD_SYNC_STATE + " = ?", OrmModel.SyncState.LOCAL.name()))
            local.add(UUID.fromString(row[0]));
        long count = 0;
        for (T model : models) {
            // A fetched model whose id is LOCAL here is skipped and not counted.
            if (local.contains(model.getId()))
                continue;
            model.setSyncState(OrmModel.SyncState.VERIFIED);
            dao.createOrUpdate(model);
            count++;
        }
        return count;
    }

    protected ModelDao<T> getDao() throws SQLException {
        return ProjectHelper.instance().getDao(modelClass);
    }
}
