/*
 * Maps the sync state to one of two fixed labels for both showing and editing. parse maps either
 * label back to its state, so the edited text round-trips.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.models.core.OrmModel;

/**
 * Where a model stands towards the server, in words.
 */
public class OrmSyncStateFormatter implements OrmValueFormatter<OrmModel.SyncState> {
    private static final String LOCAL = "Не синхронизирован";
    private static final String VERIFIED = "Синхронизирован";

    @Override
    public String viewFormat(OrmModel.SyncState value) {
        if (value == null)
            return "";
        // Every non-null state other than LOCAL gets the VERIFIED label.
        return value == OrmModel.SyncState.LOCAL ? LOCAL : VERIFIED;
    }

    @Override
    public String rawFormat(OrmModel.SyncState value) {
        return viewFormat(value);
    }

    @Override
    public boolean isEmpty(OrmModel.SyncState value) {
        return value == null;
    }

    @Override
    public OrmModel.SyncState parse(String source) {
        // Only an exact match of one of the two labels parses. Any other text, null included,
        // gives null.
        if (LOCAL.equals(source))
            return OrmModel.SyncState.LOCAL;
        if (VERIFIED.equals(source))
            return OrmModel.SyncState.VERIFIED;
        return null;
    }
}
