/*
 * Base of the commands that SyncService creates by class name and runs on the executor thread, so
 * a subclass needs an accessible no-argument constructor. Its helpers check that an account is
 * open and run one controller's fetch in a database transaction, raising the sync revision after
 * each one.
 */
package com.elderen.android.sdk.core.network.services.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import org.joda.time.DateTime;

/**
 * A request that the sync service runs on its executor, off the main thread.
 */
public abstract class SyncCommand {

    /** Tells the listeners how far the command got (percent, 0 unknown) and what it does now. */
    public interface Progress {
        void publish(int progress, String currentTask);
    }

    /** Does the work; the bundle that the listeners get with result code 0. */
    public abstract Bundle execute(Context context, Intent request, Progress progress) throws Exception;

    /** The open account; a command needs one. */
    protected static ProjectHelper requireHelper() {
        // Throwing here makes SyncService publish a failure that carries this exception.
        ProjectHelper helper = ProjectHelper.instance();
        if (helper == null || helper.getAccount() == null)
            throw new IllegalStateException("Учётная запись не открыта");
        return helper;
    }

    /** Fetches the controller's changes in one transaction; the count stored. */
    protected static long synchronize(ProjectHelper helper, ModelController<?> controller, DateTime timestamp) throws Exception {
        // The transaction wraps the controller's synchronize call and passes on the count it
        // returns.
        long count = helper.getDatabaseHelper().transaction(() -> controller.synchronize(timestamp));
        // Raised only after the transaction has returned, so a controller that fails leaves the
        // revision as it was.
        StaticHelper.SyncRevision.set(StaticHelper.SyncRevision.get() + 1);
        return count;
    }
}
