/*
 * Robolectric tests that drive the app's catalogue lists against a freshly opened tenant account:
 * price-type picking, product-kind grouping and search inside the query adapter, the product-kind
 * list with its editor, and deleting a partner's contacts through the action mode. Each test
 * stores rows through DAOs taken after openAccount, builds an activity or adapter, then polls with
 * waitFor, because the lists load in the background and post their updates to the main looper.
 * closeAccount releases the helpers after every test, so the next one opens its own account.
 */
package com.elderen.android.sdk.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.rmk.R;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.partners.partner.PartnerContactListFragment;
import com.elderen.android.rmk.pricetypes.PriceTypeSelectionFragment;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.rmk.productkinds.productkind.ProductKindActivity;
import com.elderen.android.rmk.productkinds.productkindlist.ProductKindListFragment;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The app's lists (catalogues, a partner's contacts) from stored rows, their editors, and the statements that shape them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class CatalogListTest {

    private PriceTypeDao dao;

    @Before
    public void openAccount() throws Exception {
        // Each test gets an account with a new random id. The DAO is fetched only after
        // startAccount, so it comes from the project helper of the account just started.
        NatiwatorApp app = (NatiwatorApp) RuntimeEnvironment.getApplication();
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(UUID.randomUUID());
        app.startAccount(app.openAccount(account));
        dao = ProjectHelper.instance().getDao(OrmPriceType.class);
    }

    @After
    public void closeAccount() throws Exception {
        // Teardown mirrors setup: the project helper closes first, then the platform helper drops
        // its account and closes.
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(null);
        PlatformHelper.closeHelper();
    }

    /**
     * The deleted flag is set before create, so the stored row carries it. The same instance is
     * returned so tests can compare its id with what the UI hands back.
     */
    private OrmPriceType store(String name, boolean group, boolean deleted) throws Exception {
        OrmPriceType priceType = group ? dao.newGroup() : dao.newElement();
        priceType.setName(name);
        priceType.setDeleted(deleted);
        dao.create(priceType);
        return priceType;
    }

    /**
     * Polls up to 200 rounds. Each round sleeps 10 ms of real time for background work, then
     * advances the main looper by 20 ms so posted callbacks run. That gives about 2 s of real
     * waiting before failing. The condition is checked once more after the loop, so a condition
     * met in the last round still passes.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the rows that the list shows, header and totals aside. */
    static List<String> shownRows(RecyclerView list, RecyclerView.Adapter<?> adapter) {
        // Only laid-out children are read, not the whole adapter. Rows bound by another adapter,
        // such as the header, are skipped by comparing getBindingAdapter. Each row is taken to be
        // a LinearLayout whose first child is the TextView.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getBindingAdapter() == adapter)
                rows.add(((TextView) ((LinearLayout) holder.itemView).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    @Test
    public void priceTypesAreListedSearchedAndPicked() throws Exception {
        // Three price types, one of them deleted: the list should show two rows under a header,
        // hence three children.
        store("Розничная", false, false);
        OrmPriceType wholesale = store("Оптовая", false, false);
        store("Старая оптовая", false, true);

        // Built without extras. The theme is set before create, and a container with the
        // content_container id is installed so the fragment has a place to go.
        ActivityController<OrmActivity> controller = Robolectric.buildActivity(OrmActivity.class, new Intent());
        OrmActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        controller.create();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.content_container);
        activity.setContentView(container);
        PriceTypeSelectionFragment fragment = new PriceTypeSelectionFragment();
        // commitNow adds the fragment synchronously, so its view exists before the activity moves
        // through start and resume.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_container, fragment).commitNow();
        controller.start().resume().visible();

        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Two items plus the header row gives three children. Waiting on both counts makes sure
        // the views are laid out, not only loaded.
        waitFor(() -> fragment.getAdapter().getItemCount() == 2 && list.getChildCount() == 3);
        // The deleted one stays out; the rows follow the name, under the header of the column.
        assertEquals(List.of("Оптовая", "Розничная"), shownRows(list, fragment.getAdapter()));
        // The header shows the field label followed by " ▲" while sorting by name ascending.
        assertEquals(activity.getString(R.string.field_name) + " ▲", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());

        // The lowercase query still matches "Розничная", so the search ignores case here.
        fragment.setSearchQuery("розн");
        waitFor(() -> fragment.getAdapter().getItemCount() == 1 && list.getChildCount() == 2);
        assertEquals(List.of("Розничная"), shownRows(list, fragment.getAdapter()));

        // An empty query brings both rows back before the header is clicked.
        fragment.setSearchQuery("");
        waitFor(() -> fragment.getAdapter().getItemCount() == 2 && list.getChildCount() == 3);
        // A click on the column's header sorts by it the other way.
        ((LinearLayout) list.getChildAt(0)).getChildAt(0).performClick();
        // One click reverses the order; the second click restores ascending order.
        waitFor(() -> shownRows(list, fragment.getAdapter()).equals(List.of("Розничная", "Оптовая")));
        ((LinearLayout) list.getChildAt(0)).getChildAt(0).performClick();
        waitFor(() -> shownRows(list, fragment.getAdapter()).equals(List.of("Оптовая", "Розничная")));
        // A tap on a row hands the price type back to the screen that asked for it.
        list.getChildAt(1).performClick();
        // Idling runs the click handler, which finishes the activity with RESULT_OK. Child 1 is
        // the first data row, "Оптовая", and it comes back under the "object" extra.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        OrmPriceType picked = (OrmPriceType) shadow.getResultIntent().getExtras().get("object");
        assertNotNull(picked);
        assertEquals(wholesale.getId(), picked.getId());
        assertEquals(OrmCatalog.ElementType.ELEMENT, picked.getElementType());
    }

    /**
     * A null parent stores the kind at the top level; the deleted flag is set before create so the
     * select statement can filter on it.
     */
    private OrmProductKind storeKind(ProductKindDao kinds, String name, OrmProductKind parent, boolean group, boolean deleted) throws Exception {
        OrmProductKind kind = group ? kinds.newGroup() : kinds.newElement();
        kind.setName(name);
        kind.setParent(parent);
        kind.setDeleted(deleted);
        kinds.create(kind);
        return kind;
    }

    /**
     * Names come from the adapter's item list, not from views, so the order can be checked without
     * layout.
     */
    private static List<String> names(OrmQueryRecyclerAdapter<OrmProductKind> adapter) {
        List<String> names = new ArrayList<>();
        for (OrmProductKind kind : adapter.getItemList())
            names.add(kind.getName());
        return names;
    }

    @Test
    public void groupsListTheirChildrenAndSearchNarrowsToElementsOfAnyGroup() throws Exception {
        ProductKindDao kinds = ProjectHelper.instance().getDao(OrmProductKind.class);
        // Top level: the group Одежда and the element Кружка. Under Одежда: the element Куртка, a
        // deleted Куртка старая and the subgroup Куртки зимние.
        OrmProductKind clothes = storeKind(kinds, "Одежда", null, true, false);
        storeKind(kinds, "Кружка", null, false, false);
        storeKind(kinds, "Куртка", clothes, false, false);
        storeKind(kinds, "Куртка старая", clothes, false, true);
        storeKind(kinds, "Куртки зимние", clothes, true, false);

        OrmQueryRecyclerAdapter<OrmProductKind> adapter = new OrmQueryRecyclerAdapter<>(RuntimeEnvironment.getApplication(), OrmProductKind.class);
        adapter.setViewFactory(new CatalogViewFactory<>());
        // This condition excludes deleted rows; the search statement set below adds its conditions
        // on top of it.
        adapter.setSelectStatement(builder -> {
            builder.where().eq("deleted", false);
            return builder;
        });
        OrmCatalogQuerySearchStatement<OrmProductKind> search = new OrmCatalogQuerySearchStatement<>();
        adapter.setSearchingStatement(search);

        // A grid that shows groups lists one level, groups first.
        adapter.setGroupScope(true, null);
        // reload runs asynchronously, and the observer only subscribes, so the result is awaited
        // with waitFor.
        adapter.reload().subscribe(new DisposableReloadObserver());
        waitFor(() -> adapter.getItemCount() == 2);
        assertEquals(List.of("Одежда", "Кружка"), names(adapter));

        // Inside Одежда the deleted jacket is dropped and the subgroup comes before the element.
        adapter.setGroupScope(true, clothes);
        adapter.reload().subscribe(new DisposableReloadObserver());
        // The previous list also had two items, so the test waits for "Куртка" to appear rather
        // than for the count alone.
        waitFor(() -> adapter.getItemCount() == 2 && names(adapter).contains("Куртка"));
        assertEquals(List.of("Куртки зимние", "Куртка"), names(adapter));

        // A search looks through every group, keeps the select statement's conditions (the deleted
        // one stays out) and finds elements only.
        adapter.setGroupScope(true, null);
        // "КУРТ" in capitals still matches. Across all groups it finds only Куртка: the group
        // Куртки зимние is not an element, and Куртка старая is deleted.
        search.setConditions(new OrmSearchStatement.Conditions("КУРТ"));
        adapter.reload().subscribe(new DisposableReloadObserver());
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals(List.of("Куртка"), names(adapter));
    }

    @Test
    public void productKindsOpenTheirGroupsAndAnElementOpensItsDetailScreen() throws Exception {
        ProductKindDao kinds = ProjectHelper.instance().getDao(OrmProductKind.class);
        OrmProductKind clothes = storeKind(kinds, "Одежда", null, true, false);
        storeKind(kinds, "Кружка", null, false, false);
        OrmProductKind jacket = storeKind(kinds, "Куртка", clothes, false, false);
        // an account allowed to edit product kinds
        kinds.setCanEdit(true);

        // The list as the app opens it: in the container, named by its class.
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        // The container reads the fragment class name from "fragmentClasses" and tags the first
        // fragment "f0", which the lookup below relies on.
        listIntent.putExtra("fragmentClasses", ProductKindListFragment.class.getName());
        // setup() takes the activity through create, start, resume and visible in one call.
        ActivityController<ContainerActivity> listController = Robolectric.buildActivity(ContainerActivity.class, listIntent).setup();
        ContainerActivity listActivity = listController.get();
        waitFor(() -> listActivity.getSupportFragmentManager().findFragmentByTag("f0") != null);
        ProductKindListFragment fragment = (ProductKindListFragment) listActivity.getSupportFragmentManager().findFragmentByTag("f0");
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // This list has no header row, so two items give two children, unlike the price-type list.
        waitFor(() -> fragment.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals(List.of("Одежда", "Кружка"), names((OrmQueryRecyclerAdapter<OrmProductKind>) fragment.getAdapter()));

        // A tap on the group lists its children in place; back leaves it.
        list.getChildAt(0).performClick();
        waitFor(() -> names((OrmQueryRecyclerAdapter<OrmProductKind>) fragment.getAdapter()).equals(List.of("Куртка")) && list.getChildCount() == 1);
        assertEquals(clothes, fragment.getCurrentParent());

        // A tap on an element opens its editor with the element under "object".
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is consumed from Robolectric's record and then used to build the
        // editor, so the editor receives the same "object" extra.
        Intent detailIntent = shadowOf(listActivity).getNextStartedActivity();
        assertEquals(ProductKindActivity.class.getName(), detailIntent.getComponent().getClassName());
        ActivityController<ProductKindActivity> detailController = Robolectric.buildActivity(ProductKindActivity.class, detailIntent).setup();
        ProductKindActivity detail = detailController.get();
        // The editor's fields may appear after a delay, so the test waits for the name field
        // before idling and reading it.
        waitFor(() -> detail.findViewById(R.id.et_name) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Куртка", ((TextView) detail.findViewById(R.id.et_name)).getText().toString());
        assertEquals(jacket.getId(), ((OrmProductKind) detail.getValue("object")).getId());
        assertEquals("Куртка", detail.getSupportActionBar().getTitle().toString());

        // The parent field picks a group in another screen; the group it returns becomes the
        // element's parent.
        detail.findViewById(R.id.et_parent).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        // (the editor's own start, from the list, comes first in Robolectric's record)
        if (pick.requestCode < 0)
            pick = shadowOf(detail).getNextStartedActivityForResult();
        // The parent field starts the group picker for a result.
        assertEquals(CatalogGroupSelectionListActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The new top-level group Обувь is stored only now, so it shows up in the list only after
        // the list reloads.
        OrmProductKind shoes = storeKind(kinds, "Обувь", null, true, false);
        Intent picked = new Intent();
        picked.putExtra("object", shoes);
        // Delivers the group as if the picker had returned it with RESULT_OK under "object".
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        OrmProductKind edited = detail.getValue("object");
        // The edited object takes Обувь as its parent and is marked dirty as an unsaved change.
        assertEquals(shoes.getId(), edited.getParentId());
        assertTrue(edited.isDirty());

        // A long press on the package set opens the set.
        OrmProductUnitPackageSet packageSet = new OrmProductUnitPackageSet();
        packageSet.setId(UUID.randomUUID());
        packageSet.setName("Коробка");
        edited.setPackageSet(packageSet);
        detail.findViewById(R.id.et_package_set).performLongClick();
        assertEquals(PackageSetActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Back on the list first leaves the group instead of finishing the activity.
        listActivity.getOnBackPressedDispatcher().onBackPressed();
        // After the reload the list is back at the top level with three rows: the groups by name
        // (Обувь before Одежда), then the element Кружка.
        waitFor(() -> fragment.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Обувь", "Одежда", "Кружка"), names((OrmQueryRecyclerAdapter<OrmProductKind>) fragment.getAdapter()));
        assertEquals(null, fragment.getCurrentParent());
        assertTrue(!listActivity.isFinishing());
    }

    @Test
    public void aLongPressSelectsRowsThatTheActionModeDeletes() throws Exception {
        // The partner and its two contacts are built in memory and never stored. The fragment gets
        // them through the "object" extra.
        OrmPartner partner = new OrmPartner();
        partner.setId(UUID.randomUUID());
        partner.setName("Иванов");
        for (String view : new String[]{"+7 900 000-00-01", "ivanov@example.org"}) {
            OrmContactInformation contact = new OrmContactInformation();
            contact.setId(UUID.randomUUID());
            contact.setOwner(partner);
            contact.setView(view);
            partner.getContactItemList().add(contact);
        }

        Intent intent = new Intent();
        intent.putExtra("object", partner);
        ActivityController<OrmActivity> controller = Robolectric.buildActivity(OrmActivity.class, intent);
        OrmActivity activity = controller.get();
        // A theme without an action bar is used, because the toolbar from the layout becomes the
        // support action bar.
        activity.setTheme(R.style.AppTheme_NoActionBar);
        controller.create();
        activity.setContentView(R.layout.activity_drawer_left);
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar));
        PartnerContactListFragment fragment = new PartnerContactListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_container, fragment).commitNow();
        controller.start().resume().visible();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Header plus two contacts gives three children.
        waitFor(() -> list.getChildCount() == 3);

        // The first row under the header: a long press starts the action mode with it selected.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("+7 900 000-00-01"), viewsOf(fragment.getSelectedItems()));
        // The action mode's delete item is looked up from the window's decor view, because it sits
        // in the toolbar and not in the fragment's view.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.action_delete);
        assertNotNull(delete);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting removes the contact from the partner's own list. The adapter then shows one
        // row, and the selection is cleared.
        assertEquals(List.of("ivanov@example.org"), viewsOf(partner.getContactItemList()));
        waitFor(() -> fragment.getAdapter().getItemCount() == 1);
        assertTrue(fragment.getSelectedItems().isEmpty());
    }

    private static List<String> viewsOf(List<OrmContactInformation> contacts) {
        // Collects each contact's view text in list order, for comparison with expected lists.
        List<String> views = new ArrayList<>();
        for (OrmContactInformation contact : contacts)
            views.add(contact.getView());
        return views;
    }
}
