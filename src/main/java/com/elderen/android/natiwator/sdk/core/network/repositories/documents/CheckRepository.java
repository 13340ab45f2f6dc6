/*
 * Binds OrmCheck to the server resource name "Check" in ModelRepository; all of its requests come
 * from that base class.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;

/**
 * The server's checks ("Check"): the check list that the pending-check screens refresh from,
 * and where the checks made here are sent.
 */
public class CheckRepository extends ModelRepository<OrmCheck> {

    public CheckRepository() {
        super(OrmCheck.class, "Check");
    }
}
