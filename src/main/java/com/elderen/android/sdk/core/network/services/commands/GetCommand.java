/*
 * Performs a full sync. It first sends what the sync jobs hold, then fetches server changes for
 * each controller that allows sync, each inside a database transaction through
 * SyncCommand.synchronize. It reports progress before each step and returns the summed count under
 * EXTRA_DATA_COUNT.
 */
package com.elderen.android.sdk.core.network.services.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole sync: sends the models waiting in the sync jobs, then fetches the changes of every
 * model that takes part in sync. Answers the count fetched under "dataCount".
 */
public class GetCommand extends SyncCommand {
    /**
     * Keys of the Bundles that SyncService publishes: progress and task for RESULT_PROGRESS,
     * exception for RESULT_FAILURE, and the data count for success.
     */
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_CURRENT_TASK = "currentTask";
    public static final String EXTRA_EXCEPTION = "exception";
    public static final String EXTRA_DATA_COUNT = "dataCount";

    @Override
    public Bundle execute(Context context, Intent request, Progress progress) throws Exception {
        ProjectHelper helper = requireHelper();
        // Taken once, before any sending, and handed to every controller, so all of them fetch
        // against the same moment.
        DateTime timestamp = DateTime.now();

        progress.publish(0, "Отправка документов");
        // Sending comes first; if it throws, nothing is fetched and the request fails.
        SyncJob.sendPending(helper);

        List<ModelController<?>> controllers = new ArrayList<>();
        for (ModelController<?> controller : helper.getControllerList())
            if (controller.canPerformSync())
                controllers.add(controller);

        // When no controller takes part, the loop is skipped and the answer is 0.
        long count = 0;
        for (int i = 0; i < controllers.size(); i++) {
            ModelController<?> controller = controllers.get(i);
            // The percent is computed before each controller: with 4 controllers it is 1, 25, 50
            // and 75. max keeps the first one above 0, which Progress reads as unknown.
            progress.publish(Math.max(1, i * 100 / controllers.size()), name(controller));
            count += synchronize(helper, controller, timestamp);
        }

        Bundle data = new Bundle();
        data.putLong(EXTRA_DATA_COUNT, count);
        return data;
    }

    private static String name(ModelController<?> controller) {
        try {
            // The plural name needs a model instance; if the model class can't be created, its
            // simple class name is shown instead.
            OrmModel model = controller.getModelClass().newInstance();
            return model.getCanonicalPluralName();
        } catch (Exception e) {
            return controller.getModelClass().getSimpleName();
        }
    }
}
