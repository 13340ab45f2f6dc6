/*
 * Shows a check's bonus point income as a two-column grid of loyalty program and amount, with a
 * total row. onCreate builds one list adapter and plugs four pieces into it: a select step that
 * groups and sums the check's income items per loyalty program, a view factory that formats each
 * cell, a sort statement that leaves the order as it is and is switched off, and a result
 * statement that totals the rows. The check itself comes from the parent's "object" value each
 * time a piece needs it, so the rows follow whatever check the parent holds. onCreateView places
 * the card grid inside the table layout.
 */
package com.elderen.android.rmk.checks.check;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CheckBonusPointIncomeItemListFragment extends OrmGridFragment<OrmCheck.OrmBonusPointIncomeItem> {

    /**
     * Reads the parent's "object" value and casts it to a check; every callback below goes through
     * this instead of keeping its own copy.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OrmListRecyclerAdapter<OrmCheck.OrmBonusPointIncomeItem> adapter = new OrmListRecyclerAdapter<>(
                getActivity(),
                OrmCheck.OrmBonusPointIncomeItem.class);

        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmBonusPointIncomeItem>>() {
            @Override
            public List<OrmCheck.OrmBonusPointIncomeItem> select(List<OrmCheck.OrmBonusPointIncomeItem> fetched) {
                // Sum the check's income items per loyalty program
                Map<Object, OrmCheck.OrmBonusPointIncomeItem> items = new LinkedHashMap<>();

                // The fetched list is ignored: rows are rebuilt from the check's own income items
                // on each select.
                for (OrmCheck.OrmBonusPointIncomeItem income : getCheck().getBonusPointIncomeItemList()) {
                    // The LinkedHashMap keeps programs in first-seen order, and since it accepts a
                    // null key, items with no loyalty program are grouped into one row. For
                    // example, items A 10, B 5, A 3 give two rows: A 13, then B 5.
                    OrmCheck.OrmBonusPointIncomeItem item = items.get(income.getLoyaltyProgram());

                    if (item == null) {
                        // The first item seen for a program gets a new summary row with a random
                        // id, so the summed rows never share an id with the stored items.
                        item = new OrmCheck.OrmBonusPointIncomeItem();
                        item.setId(UUID.randomUUID());
                        item.setLoyaltyProgram(income.getLoyaltyProgram());

                        items.put(income.getLoyaltyProgram(), item);
                    }

                    // Adds this item's amount to the running total for its program.
                    item.setAmount(item.getAmount().add(income.getAmount()));
                }

                // Wraps the summed values in a new collection, so the check's own item list is
                // left unchanged.
                return new OrmCollection<>(items.values());
            }
        });

        adapter.setViewFactory(new TableViewFactory<OrmCheck.OrmBonusPointIncomeItem>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmCheck.OrmBonusPointIncomeItem value, int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        // Shows the loyalty program as text, or the "unavailable" string when
                        // there is none.
                        return StringHelper.toString(value.getLoyaltyProgram(), R.string.unavailable);
                    case 1:
                        // Formats the amount in the check's currency.
                        return NumberHelper.currencyFormat(value.getAmount(), getCheck().getCurrency());
                }

                // Any column index other than 0 or 1 gets no text.
                return null;
            }
        });

        adapter.setSortingStatement(new OrmListSortStatement<OrmCheck.OrmBonusPointIncomeItem>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getString(R.string.field_loyalty_program);
                    case 1:
                        return getString(R.string.field_amount);
                }

                return null;
            }

            @Override
            public List<OrmCheck.OrmBonusPointIncomeItem> sort(List<OrmCheck.OrmBonusPointIncomeItem> source) {
                return source;
            }
        });

        adapter.getSortingStatement().setEnabled(false);

        adapter.setResultStatement(new OrmListResultStatement<OrmCheck.OrmBonusPointIncomeItem>() {
            @Override
            public int getResultCount() {
                return 1;
            }

            @Override
            public String getResult(int resultIndex) {
                // The total starts at zero, so a null or empty result list shows a zero amount.
                OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;

                if (toResult != null) {
                    // The raw-type cast lets the inherited result list be read as income items.
                    // Because it holds the summed rows, the total equals the sum of all the
                    // check's income amounts.
                    for (OrmCheck.OrmBonusPointIncomeItem value : (List<OrmCheck.OrmBonusPointIncomeItem>) (List) toResult) {
                        result = result.add(value.getAmount());
                    }
                }

                // Puts the formatted total into the amount format string, using the platform
                // context rather than the fragment.
                return ElderenPlatform.instance().getContext().getString(R.string.format_amount,
                        NumberHelper.currencyFormat(result, getCheck().getCurrency()));
            }
        });

        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.document_check_bonus_point_income_item_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_check_bonus_point_income_items_empty);
            }

            @Override
            public Drawable getIcon() {
                // Icon for the empty state: a coins glyph at 100dp, tinted with the fragment's
                // color.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_coins)
                        .color(getColor())
                        .sizeDp(100);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts are inflated without attaching to the container. The grid is added into the
        // table's content container, and the table root is what the fragment returns.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid's enabled state follows the fragment's.
        gridView.setEnabled(isEnabled());

        ViewGroup parentView = rootView.findViewById(R.id.content_container);

        parentView.addView(gridView);

        return rootView;
    }
}
