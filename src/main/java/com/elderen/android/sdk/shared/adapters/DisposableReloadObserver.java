/*
 * Completable observer that disposes itself once the reload ends, printing the stack trace when it
 * fails so the error is not left unhandled.
 */
package com.elderen.android.sdk.shared.adapters;

import io.reactivex.observers.DisposableCompletableObserver;

/**
 * Observer of an adapter's reload for callers that need no answer: a failed load is logged.
 */
public class DisposableReloadObserver extends DisposableCompletableObserver {

    @Override
    public void onComplete() {
        dispose();
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        dispose();
    }
}
