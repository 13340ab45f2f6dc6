/*
 * Queues models for upload and sends them in a background job. schedule writes one OrmSyncJob row
 * per model into the open account's database and asks the job manager to start a SyncJob. onRunJob
 * calls sendPending, which groups the rows by model type, reloads each model through its
 * controller's DAO, sends each group through the controller and then deletes that group's rows.
 * isSync tells whether a model still has a queued row.
 */
package com.elderen.android.sdk.core.network.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sending models to the server: {@link #schedule} queues them as sync jobs (OrmSyncJob rows) and
 * asks the job manager to run this job (tag {@link #TAG}) now; the job sends every queued model,
 * kind by kind in the order queued, through its controller's bulkUpsert, and drops the jobs sent.
 * What fails to go stays queued for the next run or the next full sync; jobs of a model that is
 * kept on this device only are dropped.
 */
public class SyncJob extends Job {
    public static final String TAG = "sync_job_tag";
    private static final String LOG_TAG = "SyncJob";
    /**
     * Makes sure the job creator is added to the job manager only once per process. It is read and
     * written only inside the synchronized init.
     */
    private static boolean initialized;

    /** Registers the job with the job manager; called at the app's start (and before scheduling). */
    public static synchronized void init(Context context) {
        if (!initialized) {
            JobManager.create(context).addJobCreator(tag -> TAG.equals(tag) ? new SyncJob() : null);
            initialized = true;
        }
    }

    public static void schedule(OrmModel... models) {
        schedule(Arrays.asList(models));
    }

    /** Queues the models to be sent and starts the job. */
    public static void schedule(List<? extends OrmModel> models) {
        ProjectHelper helper = ProjectHelper.instance();
        // With no helper, no open account, or nothing to queue, the call returns without queuing
        // anything.
        if (helper == null || helper.getAccount() == null || models == null || models.isEmpty())
            return;
        try {
            SyncJobDao dao = helper.getDao(OrmSyncJob.class);
            for (OrmModel model : models) {
                if (model == null)
                    continue;
                // Each call adds a row, so scheduling the same model twice queues two rows;
                // sendPending sends that model once.
                OrmSyncJob job = dao.newElement();
                job.setModel(model);
                dao.create(job);
            }
        } catch (SQLException e) {
            // A database failure stops queuing partway, and the rows already created stay queued.
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
        try {
            // init is called here as well, so scheduling works even without the start-up call. A
            // failure to start the job is only logged, because the rows are already stored.
            init(ElderenPlatform.instance().getContext());
            new JobRequest.Builder(TAG).startNow().build().schedule();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "The sync job is not started; the models wait for the next sync", e);
        }
    }

    /** Whether the model waits to be sent. */
    public static boolean isSync(OrmModel model) {
        ProjectHelper helper = ProjectHelper.instance();
        if (helper == null || model == null || model.getId() == null)
            return false;
        try {
            SyncJobDao dao = helper.getDao(OrmSyncJob.class);
            // Matches rows by model id alone, without the type.
            return dao != null && dao.queryBuilder().where().eq(OrmSyncJob.FIELD_MODEL_ID, model.getId()).countOf() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Sends every queued model; the count sent. */
    public static synchronized int sendPending(ProjectHelper helper) throws Exception {
        SyncJobDao dao = helper.getDao(OrmSyncJob.class);
        Map<String, List<OrmSyncJob>> byType = new LinkedHashMap<>();
        // The LinkedHashMap keeps the types in the order their first row came back from
        // queryForAll.
        for (OrmSyncJob job : dao.queryForAll()) {
            List<OrmSyncJob> jobs = byType.get(job.getModelType());
            if (jobs == null)
                byType.put(job.getModelType(), jobs = new ArrayList<>());
            jobs.add(job);
        }
        int count = 0;
        for (Map.Entry<String, List<OrmSyncJob>> entry : byType.entrySet()) {
            @SuppressWarnings("unchecked")
            ModelController<OrmModel> controller = helper.getController(entry.getKey());
            // A type with no controller or no repository sends nothing, but its rows are still
            // deleted below.
            if (controller != null && controller.getRepository() != null) {
                List<OrmModel> models = new ArrayList<>();
                for (OrmSyncJob job : entry.getValue()) {
                    // a model queued before it had an id (a shift's fiscal operation) can't be read back
                    OrmModel model = job.getModelId() != null ? controller.getDao().queryForId(job.getModelId()) : null;
                    // Duplicates are found with equals, so a model queued twice is sent once and
                    // counted once.
                    if (model != null && !models.contains(model))
                        models.add(model);
                }
                if (!models.isEmpty())
                    controller.bulkUpsert(models);
                count += models.size();
            }
            // A group's rows are deleted only after its bulkUpsert returns. If it throws, this
            // group and every later group stay queued, while earlier groups are already deleted.
            dao.delete(entry.getValue());
        }
        return count;
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        ProjectHelper helper = ProjectHelper.instance();
        // With no helper or no open account, the job fails without touching the queue.
        if (helper == null || helper.getAccount() == null)
            return Result.FAILURE;
        try {
            sendPending(helper);
            return Result.SUCCESS;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Sending failed; the models wait for the next sync", e);
            return Result.FAILURE;
        }
    }
}
