/*
 * Lists the loyalty policies applied to a check as a one-column grid. onCreate gives a list
 * adapter a select step that returns the check's policy items, a view factory that prints each
 * policy's name, and a sort statement that keeps the order and is switched off. Unlike the amount
 * lists, it sets no result statement, so there is no total row. The check is read from the
 * parent's "object" value each time, and onCreateView places the card grid inside the table
 * layout.
 */
package com.elderen.android.rmk.checks.check;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;

public class CheckLoyaltyPolicyItemListFragment extends OrmGridFragment<OrmCheck.OrmLoyaltyPolicyItem> {

    /**
     * Casts the parent's "object" value to a check; the select step calls it each time it runs.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OrmListRecyclerAdapter<OrmCheck.OrmLoyaltyPolicyItem> adapter = new OrmListRecyclerAdapter<>(
                getActivity(),
                OrmCheck.OrmLoyaltyPolicyItem.class);

        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmLoyaltyPolicyItem>>() {
            @Override
            public List<OrmCheck.OrmLoyaltyPolicyItem> select(List<OrmCheck.OrmLoyaltyPolicyItem> fetched) {
                // Ignores the fetched list and returns the check's own policy item list directly,
                // so rows appear in the check's order.
                return getCheck().getLoyaltyPolicyItemList();
            }
        });

        adapter.setViewFactory(new TableViewFactory<OrmCheck.OrmLoyaltyPolicyItem>() {
            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnValue(Context context, OrmCheck.OrmLoyaltyPolicyItem value, int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        // Shows the policy as text, or the "unavailable" string when it is
                        // missing.
                        return StringHelper.toString(value.getLoyaltyPolicy(), R.string.unavailable);
                }

                // Only column 0 exists; any other index gets no text.
                return null;
            }
        });

        adapter.setSortingStatement(new OrmListSortStatement<OrmCheck.OrmLoyaltyPolicyItem>() {
            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getString(R.string.field_loyalty_policy);
                }

                return null;
            }

            @Override
            public List<OrmCheck.OrmLoyaltyPolicyItem> sort(List<OrmCheck.OrmLoyaltyPolicyItem> source) {
                // Identity sort: the list comes back exactly as selected.
                return source;
            }
        });

        // Turns sorting off, so the one column header cannot reorder the rows.
        adapter.getSortingStatement().setEnabled(false);

        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                // The empty title fills the shared format with the plural name of policy items.
                return getString(R.string.format_empty_title, getString(R.string.document_check_loyalty_policy_item_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_check_loyalty_policy_items_empty);
            }

            @Override
            public Drawable getIcon() {
                // A sale icon at 100dp, tinted with the fragment's color, marks the empty state.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_sale)
                        .color(getColor())
                        .sizeDp(100);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid layout is inflated detached and then added into the table's content container,
        // and the table root is returned.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid is enabled or disabled with the fragment.
        gridView.setEnabled(isEnabled());

        ViewGroup parentView = rootView.findViewById(R.id.content_container);

        parentView.addView(gridView);

        return rootView;
    }
}
