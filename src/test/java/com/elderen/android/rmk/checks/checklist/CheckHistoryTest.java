/*
 * Checks the check history screen against two sales recorded by the shared fixture in setUp. The
 * fixture hosts the list fragment, and the test follows each click through the intent it starts,
 * building the next activity from that intent. The test goes from the list to the check card and
 * its tabs, then to the fiscal operation detail in a container activity, then back to the list's
 * menu and type filter. All steps run in one test method because each later step depends on the
 * screens that the earlier steps opened.
 */
package com.elderen.android.rmk.checks.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.rmk.checks.shared.fragments.CheckPaymentItemFragment;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.fiscaloperations.FiscalOperationDetailFragment;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The check history: two sales listed, one opened with its items, payments and fiscal operation;
 * a filter that matches nothing shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class CheckHistoryTest {
    /**
     * Holds the database, the sample products and the sales shared by the test; it is created
     * fresh for each test and closed afterwards.
     */
    private DocumentJobFixture fixture;

    /**
     * Records two sales in order, tea for 150 and then bread for 40, so the bread check is the
     * second check and the newest.
     */
    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
        fixture.sell(fixture.tea, "150");
        fixture.sell(fixture.bread, "40");
    }

    /**
     * Closes the fixture so the next test starts from its own data.
     */
    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    /**
     * Every step here reuses the fragment, the list and the activities opened in the steps before
     * it, so the order of the steps cannot change.
     */
    @Test
    public void theHistoryListsBothChecksAndOpensOneWithItsItemsPaymentsAndFiscalOperation() throws Exception {
        CheckListFragment fragment = fixture.host(CheckListFragment.class);
        RecyclerView list = fragment.requireView().findViewById(R.id.list);
        // Waits for both adapter rows and their views, because the rows are loaded asynchronously;
        // getChildAt below needs the views to be laid out.
        assertTrue(DocumentJobFixture.await(() -> fragment.getAdapter().getItemCount() == 2 && list.getChildCount() >= 2));

        // the newest first: the bread, each check with its number
        String today = DateTimeHelper.dateFormat(DateTime.now());
        // Row 0 is check 2 (the bread) and row 1 is check 1, so the list is sorted newest first.
        assertTrue(DocumentJobFixture.shows(list.getChildAt(0), "№ 2 от " + today));
        assertTrue(DocumentJobFixture.shows(list.getChildAt(1), "№ 1 от " + today));
        // The click only queues an intent; idling the main looper lets it start, and the shadow
        // then hands back that intent.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), intent.getComponent().getClassName());
        // The card is built from the same intent the list sent, so it opens the check that was
        // clicked.
        CheckActivity checkActivity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
        Activity shown = checkActivity;
        assertEquals("Чек № 2 от " + today, checkActivity.getSupportActionBar().getTitle().toString());
        assertTrue(DocumentJobFixture.await(() -> DocumentJobFixture.shows(shown.getWindow().getDecorView(), "Хлеб")));

        // its line and its payment open from their tabs (the payments' table has a header row)
        OrmProduct giftCard = new OrmProduct();
        // The gift card product is stored before the payments tab is opened, so the spinner can
        // load it when the payment dialog appears.
        giftCard.setName("Подарочная карта");
        giftCard.setType(OrmProductType.GiftCard);
        fixture.store(giftCard);
        // Entry i is the dialog that a row click in tab i + 1 should open.
        Class<?>[] opened = {CheckProductItemFragment.class, CheckPaymentItemFragment.class};
        // Each tab fragment is found by the tag "f" followed by the tab index. The clicked row is
        // tab - 1, so tab 1 clicks row 0 (the product line) and tab 2 clicks row 1 (the payment,
        // after the header).
        for (int tab = 1; tab <= 2; tab++) {
            OrmFragment tabList = (OrmFragment) checkActivity.getSupportFragmentManager().findFragmentByTag("f" + tab);
            RecyclerView tabRows = tabList.requireView().findViewById(R.id.list);
            assertTrue(DocumentJobFixture.await(() -> tabRows.getChildCount() > 0));
            tabRows.getChildAt(tab - 1).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(opened[tab - 1].isInstance(tabList.getDialogFragment()));
        }
        // the payment without a gift card offers the gift cards to pick
        Spinner giftCards = ((OrmFragment) checkActivity.getSupportFragmentManager().findFragmentByTag("f2"))
                .getDialogFragment().requireView().findViewById(R.id.sp_gift_card);
        // The spinner's adapter fills asynchronously, so the test waits until it holds the two
        // entries it expects after one gift card was stored.
        assertTrue(DocumentJobFixture.await(() -> giftCards.getAdapter() != null && giftCards.getAdapter().getCount() == 2));

        // the reports tab: the check's fiscal operation in the container
        ListView actions = checkActivity.getSupportFragmentManager().findFragmentByTag("f5").requireView().findViewById(R.id.listView);
        // Clicking the first entry of the reports list should start the container activity with
        // the fiscal operation.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        intent = shadowOf(checkActivity).getNextStartedActivity();
        assertNotNull(intent);
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // The result of this await is ignored, so it serves only to let pending work finish before
        // the fragments are read.
        DocumentJobFixture.await(() -> true);
        FiscalOperationDetailFragment detail = (FiscalOperationDetailFragment) container.getSupportFragmentManager().getFragments().get(0);
        // the second receipt of the shift, for 40
        assertEquals("2", ((TextView) detail.requireView().findViewById(R.id.et_fiscal_receipt_number)).getText().toString());
        // The bread check's total of 40 is shown with a formatted fraction, so only its start is
        // compared.
        assertTrue(((TextView) detail.requireView().findViewById(R.id.et_total)).getText().toString().startsWith("40"));
        assertEquals("Чек № 2 от " + today, ((TextView) detail.requireView().findViewById(R.id.et_document_base)).getText().toString());
        // kept with its period, its fiscal document's date-time: the title and «Дата» show it
        String period = ((TextView) detail.requireView().findViewById(R.id.et_period)).getText().toString();
        // The period is today's date followed by a time part.
        assertTrue(period.startsWith(today + " "));
        assertEquals(((TextView) detail.requireView().findViewById(R.id.et_fiscal_document_date_time)).getText().toString(), period);
        assertEquals("Фискальная операция № " + ((TextView) detail.requireView().findViewById(R.id.et_fiscal_document_number)).getText()
                + " от " + today, container.getSupportActionBar().getTitle().toString());

        // the menu's upload of what is queued (the checks, the shift and their fiscal operations)
        long queued = fixture.helper.getDao(OrmSyncJob.class).countOf();
        // At least two checks, one shift and their fiscal operations are queued, so the count is
        // at least 4. The exact count is reused below because the message shows it.
        assertTrue(queued >= 4);
        // The menu belongs to the list's activity, which is still alive under the check card.
        shadowOf(fragment.requireActivity()).clickMenuItem(R.id.menu_action_start_sync);
        assertTrue(DocumentJobFixture.await(() -> DocumentJobFixture.shows(fragment.requireActivity().getWindow().getDecorView(),
                fragment.getString(R.string.format_msg_schedule_sync, queued))));

        // a filter that matches nothing: the empty state
        CheckListFragment.FilterCheckType.set(Collections.singleton(OrmCheckType.OutcomeRefund));
        // The filter is set through a shared static, and the list reacts on its own. Only
        // OutcomeRefund is allowed and both sales are of another type, so the adapter becomes
        // empty and the list shows the empty description.
        assertTrue(DocumentJobFixture.await(() -> fragment.getAdapter().getItemCount() == 0
                && DocumentJobFixture.shows(list, fragment.getString(R.string.msg_check_empty_description))));
    }
}
