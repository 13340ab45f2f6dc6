/*
 * Opens account databases through ProjectHelper with one static Observer registered, as the
 * application does, and records the observer's callbacks in steps. The observer takes its schema
 * version from the static version field and registers a print template controller and a
 * TestDocument controller during configure. It also records create, upgrade and open, so a test
 * can assert the exact sequence. The test instance subscribes to every event on the platform bus.
 * Further tests cover PlatformHelper's current account, storing and compiling print templates, and
 * posting, copying and numbering documents with their items.
 */
package com.elderen.android.sdk.shared.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.rmk.core.controllers.PrintTemplateController;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An account's database opened through a registered observer, as the application does it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectHelperTest {

    /**
     * The smallest tables the tests need: TestAccount is the account openHelper is given,
     * TestDocument holds an amount and its items, and each TestItem points back to its document
     * through the foreign owner column.
     */
    @DatabaseTable(tableName = "test_account", daoClass = ModelDao.class)
    public static class TestAccount extends OrmAccount {
    }

    @DatabaseTable(tableName = "test_document", daoClass = DocumentDao.class)
    public static class TestDocument extends OrmDocument {
        @DatabaseField(columnName = "amount") OrmCurrencyNumber amount;
        /**
         * Marked as a relation, the list is written, trimmed and copied along with its document,
         * as documentItemsAreStoredWithTheDocument checks.
         */
        @DatabaseRelation OrmCollection<TestItem> itemList = new OrmCollection<>();
    }

    @DatabaseTable(tableName = "test_item", daoClass = ModelDao.class)
    public static class TestItem extends OrmDocumentItem {
        @DatabaseField(columnName = "owner", foreign = true) TestDocument owner;
        @DatabaseField(columnName = "quantity") OrmDecimal quantity;
    }

    /**
     * Static, so it outlives each test instance. It records the observer's callbacks in order and
     * also guards the observer's one-time registration.
     */
    private static final List<String> steps = new ArrayList<>();
    /**
     * The schema version the observer reports: 3 by default; the upgrade test sets it to 2 for the
     * first open and back to 3.
     */
    private static int version = 3;

    private final List<Object> events = new ArrayList<>();

    /**
     * A parameter of type Object receives every event posted on the platform bus, in posting
     * order; the tests check the first and last entries.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ElderenPlatform.init(app);
        ElderenPlatform.instance().getEventBus().register(this);
        // The observer is registered only in the first setUp, while steps is still empty. Tests
        // that check the sequence trim steps back to "registered" instead of clearing it, so the
        // observer is never registered a second time.
        if (steps.isEmpty()) {
            steps.add("registered");
            ProjectHelper.registerObserver(new ProjectHelper.Observer() {
                @Override public int getDatabaseVersion(ProjectHelper projectHelper) {
                    return version;
                }

                // Runs on every open, before create or upgrade and before open, as the expected
                // sequences show. The DAOs are created on this helper's connection source, and
                // their controllers are registered so getDao and getController can return them
                // later.
                @Override public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) throws SQLException {
                    steps.add("configure");
                    // as NatiwatorKassaApp registers the print templates
                    PrintTemplateDao printTemplateDao = (PrintTemplateDao) DaoManager.createDao(projectHelper.getDatabaseHelper().getConnectionSource(), OrmPrintTemplate.class);
                    projectHelper.registerController(new PrintTemplateController(projectHelper, OrmPrintTemplate.class, printTemplateDao));
                    DocumentDao<TestDocument> documentDao = DaoManager.createDao(projectHelper.getDatabaseHelper().getConnectionSource(), TestDocument.class);
                    projectHelper.registerController(new ModelController<>(projectHelper, TestDocument.class, documentDao, null));
                }

                @Override public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
                    steps.add("create");
                }

                @Override public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                    // Records e.g. "upgrade 2>3 true false": the versions, then whether
                    // responsible_type and responsible_kind exist in test_document when the
                    // upgrade runs.
                    ClientHelper.DatabaseHelper db = projectHelper.getDatabaseHelper();
                    steps.add("upgrade " + oldVersion + ">" + newVersion + " " + db.isColumnExists(sqLiteDatabase, "test_document", "responsible_type")
                            + " " + db.isColumnExists(sqLiteDatabase, "test_document", "responsible_kind"));
                }

                @Override public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase sqLiteDatabase) {
                    steps.add("open");
                }
            });
        }
    }

    /**
     * Closes the account database and stops collecting events; the static observer stays
     * registered for the next test.
     */
    @After
    public void tearDown() throws SQLException {
        ProjectHelper.closeHelper();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Each call uses a new random id, so it opens a different account's database; the upgrade test
     * reopens the same account to reach the same database.
     */
    private ProjectHelper open() throws SQLException {
        TestAccount account = new TestAccount();
        account.setId(UUID.randomUUID());
        return ProjectHelper.openHelper(RuntimeEnvironment.getApplication(), account);
    }

    @Test
    public void thePlatformKeepsTheCurrentAccount() throws Exception {
        // The platform helper has its own database, separate from the account databases, and the
        // TestAccount controller is registered on it before an account is stored there.
        PlatformHelper platform = PlatformHelper.instance();
        ModelDao<TestAccount> accountDao = DaoManager.createDao(platform.getDatabaseHelper().getConnectionSource(), TestAccount.class);
        platform.registerController(new ModelController<>(platform, TestAccount.class, accountDao, null));
        TestAccount account = accountDao.newElement();
        accountDao.create(account);
        // A stored account is not current until setAccount is called, and setting null clears it
        // again.
        assertNull(platform.getAccount());

        platform.setAccount(account);
        assertEquals(account, platform.getAccount());
        platform.setAccount(null);
        assertNull(platform.getAccount());
        // Closed here because tearDown closes only ProjectHelper.
        PlatformHelper.closeHelper();
    }

    @Test
    public void aNewerVersionUpgradesTheAccountsDatabase() throws Exception {
        // Opening at version 2 creates the database. Reopening the same account at version 3 must
        // call upgrade 2>3 between configure and open, with no create.
        version = 2;
        ProjectHelper helper = open();
        OrmAccount account = helper.getAccount();
        ProjectHelper.closeHelper();
        version = 3;
        // Drops the callbacks of the first open, so only those of the reopen are compared.
        steps.retainAll(java.util.Collections.singleton("registered"));
        ProjectHelper.openHelper(RuntimeEnvironment.getApplication(), account);
        assertEquals(java.util.Arrays.asList("registered", "configure", "upgrade 2>3 true false", "open"), steps);
    }

    @Test
    public void printTemplateIsStoredAndReadBack() throws Exception {
        steps.retainAll(java.util.Collections.singleton("registered"));
        ProjectHelper helper = open();
        // openHelper also makes its helper the one that instance() returns.
        assertSame(helper, ProjectHelper.instance());
        assertEquals(java.util.Arrays.asList("registered", "configure", "create", "open"), steps);
        // The first event this instance received after subscribing in setUp must be
        // OnAccountStarted.
        assertTrue(events.get(0) instanceof com.elderen.android.sdk.shared.events.OnAccountStarted);

        PrintTemplateDao dao = (PrintTemplateDao) helper.getDao(OrmPrintTemplate.class);
        // getDao and the controller registered under the simple class name must hand out the same
        // DAO object.
        assertSame(dao, helper.getController("OrmPrintTemplate").getDao());
        // the DAO's setup ran at open: the predefined kitchen template is there
        OrmPrintTemplate kitchen = dao.getPredefined(PrintTemplateDao.PREDEFINED_KITCHEN_ORDER);
        assertNotNull(kitchen);
        assertTrue(kitchen.isInternal());
        assertNull(kitchen.getTargetModelList());

        // The round trip below checks that searchName is the lower-cased name, that the target
        // list comes back as the same array, and that a created record is LOCAL and no longer new.
        OrmPrintTemplate template = dao.newElement();
        template.setName("Мой Чек");
        template.setTargetModelList(new String[]{"OrmCheck", "OrmCheckRefund"});
        template.setTemplate("{{name}}: {{code}}");
        dao.create(template);

        OrmPrintTemplate read = dao.queryForId(template.getId());
        assertEquals("Мой Чек", read.getName());
        assertEquals("мой чек", read.getSearchName());
        assertArrayEquals(new String[]{"OrmCheck", "OrmCheckRefund"}, read.getTargetModelList());
        assertEquals(OrmModel.SyncState.LOCAL, read.getSyncState());
        assertFalse(read.isNew());
        // a missing value prints the "unavailable" text
        assertEquals("Мой Чек: " + RuntimeEnvironment.getApplication().getString(com.elderen.android.rmk.R.string.unavailable), dao.compile(read, read));

        // After closing, instance() still returns a helper, but it has no account, and the last
        // event posted is OnAccountClosed.
        ProjectHelper.closeHelper();
        assertNull(ProjectHelper.instance().getAccount());
        assertTrue(events.get(events.size() - 1) instanceof com.elderen.android.sdk.shared.events.OnAccountClosed);
    }

    @Test
    public void documentItemsAreStoredWithTheDocument() throws Exception {
        ProjectHelper helper = open();
        @SuppressWarnings("unchecked")
        DocumentDao<TestDocument> dao = (DocumentDao<TestDocument>) (Object) helper.getDao(TestDocument.class);

        TestDocument document = dao.newElement();
        document.amount = OrmCurrencyNumber.valueOf("10.25");
        for (String quantity : new String[]{"1.5", "2.25", "3"}) {
            TestItem item = new TestItem();
            item.setId(UUID.randomUUID());
            // Line numbers come from the list size before each add: 1, 2, 3.
            item.setLineNumber(document.itemList.size() + 1);
            item.quantity = OrmDecimal.valueOf(quantity);
            document.itemList.add(item);
        }
        // POST stores the document together with its three items and marks it posted.
        dao.makePosted(document, DocumentDao.PostMode.POST);

        TestDocument read = dao.queryForId(document.getId());
        // numbered as it was first written
        assertEquals("1", read.getSequenceNumber());
        assertTrue(read.isPosted());
        assertNotNull(read.getPostedAt());
        assertEquals(OrmCurrencyNumber.valueOf("10.25"), read.amount);
        assertEquals(3, read.itemList.size());
        assertEquals(OrmDecimal.valueOf("2.25"), read.itemList.get(1).quantity);
        ModelDao<TestItem> itemDao = DaoManager.createDao(helper.getDatabaseHelper().getConnectionSource(), TestItem.class);
        // total() adds up the quantities, 1.5 + 2.25 + 3 = 6.75. The sum is multiplied by 100
        // because queryRawValue returns a long: 675 / 100.0 gives 6.75 again.
        assertEquals(6.75, itemDao.queryRawValue("SELECT total(quantity) * 100 FROM test_item") / 100.0, 0.001);

        // an item taken out of the list is deleted when the document is stored again
        read.itemList.remove(0);
        // Storing the document again with UNPOST clears the posted mark and deletes the removed
        // item, leaving 2 in both the list and the table.
        dao.makePosted(read, DocumentDao.PostMode.UNPOST);
        TestDocument again = dao.queryForId(document.getId());
        assertFalse(again.isPosted());
        assertEquals(2, again.itemList.size());
        assertEquals(2, itemDao.countOf());

        // a copy is a new unposted document with copies of the items
        TestDocument copy = dao.copy(again);
        dao.makePosted(copy, DocumentDao.PostMode.WRITE);
        assertFalse(copy.getId().equals(again.getId()));
        assertFalse(dao.queryForId(copy.getId()).isPosted());
        assertEquals(2, dao.queryForId(copy.getId()).itemList.size());
        assertEquals(4, itemDao.countOf());

        // a condition added to the default query keeps its "not deleted" one
        copy.setDeleted(true);
        dao.update(copy);
        QueryBuilder<TestDocument, UUID> builder = dao.defaultBuilder();
        builder.where(false).and().eq("posted", false);
        assertEquals(java.util.Collections.singletonList(again), builder.query());

        // Deleting again also deletes its two items; the copy's two remain.
        dao.delete(again);
        assertEquals(2, itemDao.countOf());

        // a copy gets a number of its own; a given number (as the server's) stays, and the next follows its digits
        assertEquals("2", copy.getSequenceNumber());
        TestDocument given = dao.newElement();
        given.setSequenceNumber("ЗК-000007");
        dao.create(given);
        TestDocument next = dao.newElement();
        dao.create(next);
        assertEquals("ЗК-000007", dao.queryForId(given.getId()).getSequenceNumber());
        assertEquals("8", next.getSequenceNumber());
    }
}
