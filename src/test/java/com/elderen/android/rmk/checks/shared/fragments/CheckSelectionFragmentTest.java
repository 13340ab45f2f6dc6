/*
 * Hosts CheckSelectionFragment twice with a "checkType" argument after two sales are recorded.
 * Outcome must list nothing, and Income lists both sales. Tapping the first Income row finishes
 * the host activity with RESULT_OK and the tapped check under "object" in the result intent.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.rmk.DocumentJobFixture;
import com.elderen.android.rmk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The base check of a refund, picked as the refund screen asks for it (the sales of its base type
 * in the container): the sales are listed, the one tapped is handed back; no purchase is listed
 * for an outcome refund.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class CheckSelectionFragmentTest {
    private DocumentJobFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new DocumentJobFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    @Test
    public void theSaleToRefundIsPickedAndHandedBack() throws Exception {
        fixture.sell(fixture.tea, "150");
        // Only the second sale is kept, since it is the newer one and lands in row 0.
        OrmCheck sale = fixture.sell(fixture.bread, "40");

        CheckSelectionFragment purchases = fixture.host(CheckSelectionFragment.class, "checkType", OrmCheckType.Outcome);
        RecyclerView purchaseRows = purchases.requireView().findViewById(R.id.list);
        // The list gets a child even with no items (the empty state), so awaiting a child makes
        // sure loading has ended before the zero count is read.
        assertTrue(DocumentJobFixture.await(() -> purchaseRows.getChildCount() > 0));
        assertEquals(0, purchases.getAdapter().getItemCount());

        CheckSelectionFragment fragment = fixture.host(CheckSelectionFragment.class, "checkType", OrmCheckType.Income);
        RecyclerView rows = fragment.requireView().findViewById(R.id.list);
        // Two items and two laid-out rows are awaited so row 0 can be clicked.
        assertTrue(DocumentJobFixture.await(() -> fragment.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2));
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Activity activity = fragment.requireActivity();
        // Tapping a row is enough to finish the host; no confirm step follows.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The extras class loader is set so the parcelable check can be read back.
        result.setExtrasClassLoader(getClass().getClassLoader());
        assertEquals(sale, result.getParcelableExtra("object"));
    }
}
