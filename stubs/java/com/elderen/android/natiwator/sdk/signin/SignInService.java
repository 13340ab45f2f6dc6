/*
 * Stand-in for the maker's cloud sign-in service, which can't be had here. It signs in at the
 * server that the setting "ServerUrl" names (RestClient; by default this machine, where the
 * server stand-in stubs.server.StubServer answers POST /api/TenantAccount/login), and makes the
 * tenant account and its tenant client from the answer. It makes no key and passes no licence
 * check.
 */
package com.elderen.android.natiwator.sdk.signin;

import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signs in with what the user types and gives the tenant account. The account's tenant client is
 * written into the account's own database when that database opens, before the account is
 * reported started.
 */
public final class SignInService {

    /** Clients of the accounts signed in, until their databases open. */
    private static final Map<UUID, OrmTenantClient> pendingClients = new ConcurrentHashMap<>();

    private static boolean observing;

    private SignInService() {
    }

    /**
     * Signs in at the server address (kept as the setting "ServerUrl" when given).
     *
     * @return the account, not stored yet
     * @throws IOException when the server refuses the login or can't be reached
     */
    public static OrmTenantAccount signIn(String login, String password, String serverUrl) throws IOException {
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(ElderenPlatform.instance().getContext()).edit()
                    .putString(RestClient.SERVER_URL, serverUrl.trim()).commit();
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("login", login);
        credentials.addProperty("password", password);
        JsonObject answer = RestClient.post("/api/TenantAccount/login", credentials).getAsJsonObject();
        OrmTenantAccount account = ModelJson.fromJson(OrmTenantAccount.class, answer.getAsJsonObject("account"));
        if (answer.has("client") && answer.get("client").isJsonObject()) {
            OrmTenantClient client = ModelJson.fromJson(OrmTenantClient.class, answer.getAsJsonObject("client"));
            account.setTenantClientId(client.getId());
            pendingClients.put(account.getId(), client);
            observe();
        }
        return account;
    }

    private static synchronized void observe() {
        if (observing)
            return;
        observing = true;
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                return 1;
            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase database) {
            }

            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase database) {
            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase database, int oldVersion, int newVersion) {
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase database) throws SQLException {
                OrmTenantClient client = pendingClients.remove(projectHelper.getAccount().getId());
                ModelDao<OrmTenantClient> dao = client != null ? projectHelper.getDao(OrmTenantClient.class) : null;
                if (dao != null)
                    dao.createOrUpdate(client);
            }
        });
    }
}
