/*
 * Runs one sync pass for customer orders via the inherited synchronize, using the controller found
 * by the OrmCustomerOrder class.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.services.commands.SyncCommand;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import org.joda.time.DateTime;

/**
 * Fetches the server's customer orders (changes since the last time) into those kept here. Start it
 * with SyncService.instance().perform(FetchCustomerOrderListCommand.class, null).
 */
public class FetchCustomerOrderListCommand extends SyncCommand {

    @Override
    public Bundle execute(Context context, Intent request, Progress progress) throws Exception {
        ProjectHelper helper = requireHelper();
        Bundle data = new Bundle();
        // The long that synchronize returns is stored under GetCommand.EXTRA_DATA_COUNT, so a
        // caller reads it back from the returned bundle with that key.
        data.putLong(GetCommand.EXTRA_DATA_COUNT, synchronize(helper, helper.getController(OrmCustomerOrder.class), DateTime.now()));
        return data;
    }
}
