/*
 * Default refresh step that completes at once, so the adapter's refresh goes straight to its
 * reload.
 */
package com.elderen.android.sdk.shared.adapters.refresh;

import io.reactivex.Completable;

/**
 * What a user's refresh of a list does before the adapter reloads: a screen overrides refresh()
 * to fetch its rows from the server; by default the list is only reloaded.
 */
public class OrmRefreshStatement {

    public Completable refresh() {
        return Completable.complete();
    }
}
