/*
 * Runs sync commands in the background and reports their course to listeners on the main thread.
 * perform gives each request a new id, marks it pending and starts SyncServiceExecutor with an
 * Intent naming the command class. The executor then calls execute on its worker thread, which
 * creates the command by class name and runs it. Progress, success and failure all pass through
 * publish, which posts to the main looper, drops the id from the pending set on a final result and
 * calls every listener. The one instance is shared by callers and by the executor.
 */
package com.elderen.android.sdk.core.network.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.services.commands.SyncCommand;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts sync requests (commands) on {@link SyncServiceExecutor} and tells the listeners how they
 * go. A request is an Intent naming its command class; its id tells it apart while pending.
 */
public class SyncService {
    public static final String EXTRA_COMMAND = "SyncService:command";
    public static final String EXTRA_REQUEST_ID = "SyncService:requestId";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_PROGRESS = 2;

    /**
     * Created lazily by instance(), which is synchronized so that two threads asking at once get
     * the same object.
     */
    private static SyncService instance;

    /**
     * Starts at 0, and incrementAndGet runs before the value is used, so the first request id is
     * 1.
     */
    private final AtomicInteger nextRequestId = new AtomicInteger();
    /**
     * Synchronized because ids are added on the caller's thread and removed on the main thread.
     */
    private final Set<Integer> pending = Collections.synchronizedSet(new HashSet<>());
    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the loop in publish.
     */
    private final List<SyncServiceCallbackListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized SyncService instance() {
        if (instance == null)
            instance = new SyncService();
        return instance;
    }

    /** Fetches everything changed on the server (after sending what waits to be sent); the request id. */
    public int performGet() {
        return perform(GetCommand.class, null);
    }

    /** Starts the command with the extras on the executor service; the request id. */
    public int perform(Class<? extends SyncCommand> command, Bundle extras) {
        Context context = ElderenPlatform.instance().getContext();
        int requestId = nextRequestId.incrementAndGet();
        Intent request = new Intent(context, SyncServiceExecutor.class)
                .putExtra(EXTRA_COMMAND, command.getName())
                .putExtra(EXTRA_REQUEST_ID, requestId);
        if (extras != null)
            request.putExtras(extras);
        // Added before startService, so isPending is already true when perform returns, before the
        // executor has run anything.
        pending.add(requestId);
        context.startService(request);
        return requestId;
    }

    /** Whether the request was started and has not ended yet. */
    public boolean isPending(int requestId) {
        return pending.contains(requestId);
    }

    /** Whether the request runs the command. */
    public boolean check(Intent request, Class<?> command) {
        // A null request gives false; otherwise the command class name is compared with the one
        // stored in the Intent.
        return request != null && command.getName().equals(request.getStringExtra(EXTRA_COMMAND));
    }

    public void addListener(SyncServiceCallbackListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(SyncServiceCallbackListener listener) {
        listeners.remove(listener);
    }

    /** Runs the request's command on this thread, telling the listeners its progress and its end. */
    void execute(Context context, Intent request) {
        // Falls back to -1 when the Intent carries no id.
        int requestId = request.getIntExtra(EXTRA_REQUEST_ID, -1);
        try {
            SyncCommand command = (SyncCommand) Class.forName(request.getStringExtra(EXTRA_COMMAND)).newInstance();
            // The progress callback runs on the worker thread. Each call packs the percent and the
            // optional task text into a new Bundle and posts it as RESULT_PROGRESS.
            Bundle result = command.execute(context, request, (progress, currentTask) -> {
                Bundle data = new Bundle();
                data.putInt(GetCommand.EXTRA_PROGRESS, progress);
                if (currentTask != null)
                    data.putString(GetCommand.EXTRA_CURRENT_TASK, currentTask);
                publish(requestId, request, RESULT_PROGRESS, data);
            });
            // A null answer from the command is replaced by an empty Bundle, so listeners can read
            // it without a null check.
            publish(requestId, request, RESULT_SUCCESS, result != null ? result : new Bundle());
        } catch (Throwable e) {
            e.printStackTrace();
            Bundle data = new Bundle();
            data.putSerializable(GetCommand.EXTRA_EXCEPTION, e);
            publish(requestId, request, RESULT_FAILURE, data);
        }
    }

    private void publish(int requestId, Intent request, int resultCode, Bundle data) {
        // Every callback goes through the one main-looper handler, so listeners get them in the
        // order posted: all progress before the final result.
        handler.post(() -> {
            // Only a final code clears the id, and it is cleared before the listeners run, so a
            // listener handling success or failure already sees isPending false.
            if (resultCode != RESULT_PROGRESS)
                pending.remove(requestId);
            for (SyncServiceCallbackListener listener : listeners)
                listener.onServiceCallback(requestId, request, resultCode, data);
        });
    }
}
