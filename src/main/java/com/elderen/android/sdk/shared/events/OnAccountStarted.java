package com.elderen.android.sdk.shared.events;

import com.elderen.android.sdk.shared.context.ProjectHelper;

/**
 * Posted on the platform event bus when an account's database has been opened.
 */
public class OnAccountStarted {
    private final ProjectHelper projectHelper;

    public OnAccountStarted(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }
}
