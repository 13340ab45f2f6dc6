package com.elderen.android.sdk.core.network;

import com.elderen.android.sdk.core.models.core.OrmModel;

import org.joda.time.DateTime;

import java.util.List;

/**
 * The server side of a model's controller: what ModelController hands sync work to.
 * {@link com.elderen.android.sdk.core.network.repositories.ModelRepository} is the one used.
 */
public abstract class RestRepository<T extends OrmModel> {
    /** Key suffix of the time (ms) of the last sync, under the repository's class name. */
    public static final String LAST_SYNC_AT = ".lastSyncAt";
    /** Key suffix of the time (ms) of the last sync that fetched everything. */
    public static final String LAST_FULL_SYNC_AT = ".lastFullSyncAt";

    /** The server's name of the model; its sync markers are stored under it (X.lastSyncAt, X.lastFullSyncAt). */
    public abstract String getClassName();

    /**
     * Fetches what changed on the server since the last sync (everything without the
     * X.lastSyncAt marker), stores it and sets the markers to the given time of this sync; the
     * count stored.
     */
    public abstract long synchronize(DateTime timestamp) throws Exception;

    /** Sends the models to the server and stores what it answers. */
    public abstract List<T> bulkUpsert(List<T> modelList) throws Exception;
}
