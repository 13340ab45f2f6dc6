/*
 * Runs the sync of one test catalog, Good, against a StubServer on a local port under Robolectric.
 * setUp registers a project observer that creates Good's dao and a synchronized controller, starts
 * the server with two goods, points RestClient at it through a system property and opens the
 * project helper; tearDown undoes these in reverse. The tests either call the controller's
 * synchronize directly, checking the fetch, its count and the lastSyncAt and lastFullSyncAt
 * preferences, or go through SyncService and SyncServiceExecutor with runGet to check sending
 * queued rows and the failure path.
 */
package com.elderen.android.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import stubs.server.StubData;
import stubs.server.StubServer;

/** The sync through the stand-in server on a free loopback port: markers, LOCAL rows, sending. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncTest {

    /**
     * A concrete account type; an instance of it, with a fresh random id each test, opens the
     * project helper.
     */
    public static class TestAccount extends OrmAccount {
    }

    /**
     * The synchronized catalog under test; its price column checks that a decimal from the server,
     * and one sent to it, survive the trip.
     */
    @DatabaseTable(tableName = "sync_test_good", daoClass = CatalogDao.class)
    public static class Good extends OrmCatalog {
        @DatabaseField(columnName = "price") OrmCurrencyNumber price;
    }

    /**
     * Static, so the observer is added only once even though setUp runs before every test.
     */
    private static boolean registered;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ElderenPlatform.init(app);
        if (!registered) {
            registered = true;
            ProjectHelper.registerObserver(new ProjectHelper.Observer() {
                @Override public int getDatabaseVersion(ProjectHelper projectHelper) {
                    return 1;
                }

                @Override public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase db) throws java.sql.SQLException {
                    CatalogDao<Good> dao = DaoManager.createDao(projectHelper.getDatabaseHelper().getConnectionSource(), Good.class);
                    // The repository name Good matches the collection name in the stub's data,
                    // which is where the tests upsert and look up the rows the sync moves.
                    CatalogController<Good> controller = new CatalogController<>(projectHelper, Good.class, dao, new ModelRepository<>(Good.class, "Good"));
                    controller.setSynchronize(true);
                    projectHelper.registerController(controller);
                }

                @Override public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase db) {
                }

                @Override public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase db) {
                }
            });
        }
        // Port 0 lets the server take a free port, which getPort reads back for the URL below.
        server = new StubServer(new StubData(JsonParser.parseString("{\"collections\": {\"Good\": ["
                + "{\"id\": \"00000000-0000-4000-8000-000000000001\", \"name\": \"Хлеб\", \"code\": \"1\", \"price\": 45.5},"
                + "{\"id\": \"00000000-0000-4000-8000-000000000002\", \"name\": \"Молоко\", \"code\": \"2\", \"price\": 80}"
                + "]}}").getAsJsonObject(), null), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
        TestAccount account = new TestAccount();
        account.setId(UUID.randomUUID());
        ProjectHelper.openHelper(app, account);
    }

    @After
    public void tearDown() throws Exception {
        ProjectHelper.closeHelper();
        // Cleared so no later test reaches a server that is already stopped.
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    private static CatalogDao<Good> dao() throws java.sql.SQLException {
        return ProjectHelper.instance().getDao(Good.class);
    }

    @Test
    public void aSyncFetchesEverythingFirstThenWhatChangedAndSetsItsMarkers() throws Exception {
        ProjectHelper helper = ProjectHelper.instance();
        SharedPreferences preferences = helper.getPreferences();
        // The first sync has no markers yet, so it fetches both goods, returns 2 and sets both
        // markers to the time passed in, not to the wall clock.
        DateTime first = DateTime.now();
        assertEquals(2, helper.getController(Good.class).synchronize(first));
        Good bread = dao().queryForId(UUID.fromString("00000000-0000-4000-8000-000000000001"));
        assertEquals("Хлеб", bread.getName());
        // searchName is expected as the lowercased name.
        assertEquals("хлеб", bread.getSearchName());
        assertEquals(OrmCurrencyNumber.valueOf("45.5"), bread.price);
        assertEquals(OrmModel.SyncState.VERIFIED, bread.getSyncState());
        assertEquals(first.getMillis(), preferences.getLong("Good.lastSyncAt", -1));
        assertEquals(first.getMillis(), preferences.getLong("Good.lastFullSyncAt", -1));

        // The pause keeps the server-side change apart from the first sync's moment; only the
        // changed milk row should come back next.
        Thread.sleep(5);
        JsonObject changed = new JsonObject();
        changed.addProperty("id", "00000000-0000-4000-8000-000000000002");
        changed.addProperty("name", "Молоко 1л");
        JsonArray rows = new JsonArray();
        rows.add(changed);
        server.getData().upsert("Good", rows);
        // The second sync runs at first plus one minute and is incremental: it returns 1, moves
        // lastSyncAt to second and leaves lastFullSyncAt at first.
        DateTime second = first.plusMinutes(1);
        assertEquals(1, helper.getController(Good.class).synchronize(second));
        assertEquals("Молоко 1л", dao().queryForId(UUID.fromString("00000000-0000-4000-8000-000000000002")).getName());
        assertEquals(second.getMillis(), preferences.getLong("Good.lastSyncAt", -1));
        assertEquals(first.getMillis(), preferences.getLong("Good.lastFullSyncAt", -1));
    }

    @Test
    public void aLocalRowIsKeptOverTheFetchedOne() throws Exception {
        // A row created locally with bread's id stays LOCAL; the sync keeps its name and counts
        // only the milk row, hence 1.
        Good mine = dao().newElement();
        mine.setId(UUID.fromString("00000000-0000-4000-8000-000000000001"));
        mine.setName("Хлеб мой");
        dao().create(mine);
        assertEquals(1, ProjectHelper.instance().getController(Good.class).synchronize(DateTime.now()));
        Good kept = dao().queryForId(mine.getId());
        assertEquals("Хлеб мой", kept.getName());
        assertEquals(OrmModel.SyncState.LOCAL, kept.getSyncState());
    }

    /** A GetCommand run as the app runs it: started by the sync service, run by its executor; the last callback. */
    private static Bundle runGet() throws Exception {
        // A one-slot array lets the lambda store the last non-progress GetCommand result, with the
        // result code copied into the bundle under resultCode.
        Bundle[] last = new Bundle[1];
        SyncServiceCallbackListener listener = (requestId, request, resultCode, data) -> {
            if (SyncService.instance().check(request, GetCommand.class) && resultCode != SyncService.RESULT_PROGRESS) {
                last[0] = new Bundle(data);
                last[0].putInt("resultCode", resultCode);
            }
        };
        SyncService.instance().addListener(listener);
        int requestId = SyncService.instance().performGet();
        // Robolectric only records startService, so the test takes the recorded intent, checks
        // that it targets SyncServiceExecutor and runs that service itself.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncServiceExecutor.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(SyncServiceExecutor.class, request).create().startCommand(0, 1);
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper each time so callbacks
        // posted to it get delivered; on timeout the method returns null.
        for (int i = 0; i < 500 && last[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        SyncService.instance().removeListener(listener);
        // Once a final result has arrived, the request must no longer be pending.
        assertFalse(SyncService.instance().isPending(requestId));
        return last[0];
    }

    @Test
    public void aFailedSyncReportsItsErrorAndKeepsTheQueueAndTheMarkers() throws Exception {
        // A new local good is queued with SyncJob, then the server is stopped so the send fails
        // with an IOException.
        Good made = dao().newElement();
        made.setName("Сыр");
        dao().create(made);
        SyncJob.schedule(made);
        server.stop();
        Bundle result = runGet();
        assertEquals(SyncService.RESULT_FAILURE, result.getInt("resultCode"));
        assertTrue(result.getSerializable(GetCommand.EXTRA_EXCEPTION) instanceof java.io.IOException);
        // After the failure the job stays queued and lastSyncAt is still unset, so it reads back
        // as the -1 default.
        assertTrue(SyncJob.isSync(made));
        assertEquals(-1, ProjectHelper.instance().getPreferences().getLong("Good.lastSyncAt", -1));
    }

    @Test
    public void theSyncServiceSendsTheQueuedModelsThenFetches() throws Exception {
        Good made = dao().newElement();
        made.setName("Сыр");
        made.price = OrmCurrencyNumber.valueOf(300);
        dao().create(made);
        SyncJob.schedule(made);
        assertTrue(SyncJob.isSync(made));

        Bundle result = runGet();
        assertEquals(SyncService.RESULT_SUCCESS, result.getInt("resultCode"));
        // Three equals the two seeded goods plus the one just sent, which the server now holds;
        // the job leaves the queue and the row becomes VERIFIED.
        assertEquals(3, result.getLong(GetCommand.EXTRA_DATA_COUNT));
        assertFalse(SyncJob.isSync(made));
        JsonObject sent = server.getData().byId("Good", made.getId().toString());
        assertEquals("Сыр", sent.get("name").getAsString());
        assertEquals(300, sent.get("price").getAsInt());
        assertEquals(OrmModel.SyncState.VERIFIED, dao().queryForId(made.getId()).getSyncState());
    }
}
