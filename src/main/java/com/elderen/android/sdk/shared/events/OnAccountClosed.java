package com.elderen.android.sdk.shared.events;

import com.elderen.android.sdk.core.models.platform.OrmAccount;

/**
 * Posted on the platform event bus when an account's database has been closed.
 */
public class OnAccountClosed {
    private final OrmAccount account;

    public OnAccountClosed(OrmAccount account) {
        this.account = account;
    }

    public OrmAccount getAccount() {
        return account;
    }
}
