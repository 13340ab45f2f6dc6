/*
 * Lists the tenant accounts stored on the device and lets the user pick one or sign in to a new
 * one. onResume reloads the list from the ORM controller's DAO each time the screen returns, so an
 * account added elsewhere appears. Sign-in runs SignInService on an io thread and comes back on
 * the main thread, with a progress dialog shown for the whole call. Its subscription is held in
 * disposables, which onDestroy clears. Both picking and signing in end in openAccount, which stops
 * the sync service, makes the account current in PlatformHelper and restarts the task from the
 * launcher activity.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.signin.SignInService;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The accounts of this device (kept by PlatformHelper). A tap opens the account: it becomes the
 * current one and the app's main screen starts again with it. The form below adds an account by signing
 * in with a login, a password and the server's address.
 */
public class TenantAccountListActivity extends OrmActivity {

    /**
     * Holds the sign-in subscription, so clearing it in onDestroy stops a late result from
     * reaching a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Starts empty in onCreate and is refilled in onResume. Rows show each account's toString,
     * because simple_list_item_1 is a single TextView.
     */
    private ArrayAdapter<OrmTenantAccount> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_account_list);
        setTitle(R.string.title_tenant_account_list);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // The adapter's item at the tapped position is the account itself, so no lookup is needed.
        listView.setOnItemClickListener((parent, view, position, id) -> openAccount(adapter.getItem(position)));

        EditText etServerUrl = findViewById(R.id.et_server_url);
        // The field starts with the address RestClient holds now, so signing in to the same server
        // needs only a login and a password.
        etServerUrl.setText(RestClient.getServerUrl());
        Button bnSignIn = findViewById(R.id.bn_sign_in);
        bnSignIn.setOnClickListener(v -> signIn());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps rows from piling up, since onResume runs on every return to the
        // screen.
        adapter.clear();
        try {
            List<OrmTenantAccount> accounts = PlatformHelper.instance().getController(OrmTenantAccount.class).getDao().queryForAll();
            adapter.addAll(accounts);
        } catch (SQLException e) {
            // A failed query leaves the list empty, and the sign-in form still works.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending sign-in means neither its success nor its error callback runs
        // after the activity is gone.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Signs in with the form's values; the account made is kept and opened.
     */
    private void signIn() {
        // Only the login is trimmed. The password is sent exactly as typed, so spaces stay part of
        // it.
        final String login = ((EditText) findViewById(R.id.et_login)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
        final String serverUrl = ((EditText) findViewById(R.id.et_server_url)).getText().toString();
        // fromCallable runs the blocking sign-in on an io thread, and an exception it throws goes
        // to the error callback instead of crashing the app. doOnSubscribe shows the progress
        // dialog when the chain starts. doFinally dismisses it after success, error or disposal.
        disposables.add(Single.fromCallable(() -> SignInService.signIn(login, password, serverUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_signing_in, R.string.msg_please_wait_a_bit)))
                .doFinally(this::dismissDialog)
                .subscribe(account -> {
                    ((NatiwatorApp) getApplication()).openAccount(account);
                    // The application opens the account first. Then openAccount makes it current
                    // and restarts the task.
                    openAccount(account);
                }, throwable -> {
                    // The alert is shown only while the screen is in front. Otherwise the error is
                    // dropped without a message.
                    if (!isPaused() && !isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        // The throwable's localized message fills the placeholder of the format
                        // string.
                        builder.setMessage(getString(R.string.format_sign_in_error, StaticHelper.localizeThrowable(throwable)));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }));
    }

    /**
     * Makes the account the current one and starts the app's main screen (its launcher activity)
     * again, which opens it.
     */
    private void openAccount(OrmTenantAccount account) {
        // The sync service is stopped before the current account changes, so a running sync does
        // not carry on across the switch.
        stopService(new Intent(this, SyncServiceExecutor.class));
        PlatformHelper.instance().setAccount(account);
        // The launcher intent of this package starts the app's main screen. NEW_TASK together with
        // CLEAR_TASK drops every activity in the task, so the app starts fresh on the new account.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
