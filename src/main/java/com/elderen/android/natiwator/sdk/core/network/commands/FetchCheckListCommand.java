/*
 * Runs one sync pass for checks through the inherited synchronize and returns the count it gives
 * under GetCommand.EXTRA_DATA_COUNT.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.services.commands.SyncCommand;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

/**
 * Fetches the server's check list (changes since the last time) into the checks here. Start it
 * with SyncService.instance().perform(FetchCheckListCommand.class, null).
 */
public class FetchCheckListCommand extends SyncCommand {

    @Override
    public Bundle execute(Context context, Intent request, Progress progress) throws Exception {
        ProjectHelper helper = requireHelper();
        Bundle data = new Bundle();
        // The controller is looked up by the model name "OrmCheck", and the current time is passed
        // along as DateTime.now() taken when the pass starts.
        data.putLong(GetCommand.EXTRA_DATA_COUNT, synchronize(helper, helper.getController("OrmCheck"), DateTime.now()));
        return data;
    }
}
