package com.elderen.android.sdk.core.network.services;

import android.content.Intent;
import android.os.Bundle;

/**
 * Told on the main thread how a request of the sync service goes: {@link SyncService#RESULT_PROGRESS}
 * while it runs, then {@link SyncService#RESULT_SUCCESS} or {@link SyncService#RESULT_FAILURE}.
 */
public interface SyncServiceCallbackListener {
    /**
     * @param requestId  the id that the request was started with
     * @param request    the request; {@link SyncService#check} tells its command
     * @param resultCode 0 done, 1 failed (the exception under GetCommand.EXTRA_EXCEPTION), 2 progress
     * @param data       the command's answer
     */
    void onServiceCallback(int requestId, Intent request, int resultCode, Bundle data);
}
