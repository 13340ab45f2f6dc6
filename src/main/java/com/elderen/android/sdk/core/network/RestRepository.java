package com.elderen.android.sdk.core.network;

import com.elderen.android.sdk.core.models.core.OrmModel;

import org.joda.time.DateTime;

import java.util.List;

/**
 * The server side of a model's controller: what ModelController hands sync work to. The sync
 * issue writes the repositories.
 */
public abstract class RestRepository<T extends OrmModel> {

    /** The name the repository's sync markers are stored under (X.lastSyncAt, X.lastFullSyncAt). */
    public abstract String getClassName();

    /** Fetches what changed on the server since the timestamp and stores it; the count stored. */
    public abstract long synchronize(DateTime timestamp) throws Exception;

    /** Sends the models to the server and stores what it answers. */
    public abstract List<T> bulkUpsert(List<T> modelList) throws Exception;
}
