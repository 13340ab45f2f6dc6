/*
 * Lists a check's payments as a two-column grid of payment type and amount, with a total row, and
 * opens a detail dialog for a tapped row. onCreate gives one list adapter a select step that
 * returns the check's payment items, a view factory that picks the amount field by payment type, a
 * sort statement that keeps the order and is switched off, and a result statement that formats the
 * total in the check's currency. A click observer is registered on the adapter's view factory
 * after the adapter is set. The check comes from the parent's "object" value each time it is
 * needed.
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
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckPaymentItemFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;

public class CheckPaymentItemListFragment extends OrmGridFragment<OrmCheck.OrmPaymentItem> {

    /**
     * Casts the parent's "object" value to a check; the select step, cells, total and click
     * handler all read it through here.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OrmListRecyclerAdapter<OrmCheck.OrmPaymentItem> adapter = new OrmListRecyclerAdapter<>(
                getActivity(),
                OrmCheck.OrmPaymentItem.class);

        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmPaymentItem>>() {
            @Override
            public List<OrmCheck.OrmPaymentItem> select(List<OrmCheck.OrmPaymentItem> fetched) {
                // Ignores the fetched list and shows the check's payment items in their stored
                // order.
                return getCheck().getPaymentItemList();
            }
        });

        adapter.setViewFactory(new TableViewFactory<OrmCheck.OrmPaymentItem>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmCheck.OrmPaymentItem value, int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        // Shows the payment type as text, or the "unavailable" string when it is
                        // null.
                        return StringHelper.toString(value.getPaymentOptionType(), R.string.unavailable);
                    case 1:

                        // Gift card payments show their gift card amount; all other types, and a
                        // null type, show the regular amount. The null check comes first so equals
                        // is never called on null.
                        if(value.getPaymentOptionType() != null && value.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard))
                            return NumberHelper.currencyFormat(value.getGiftCardAmount(), getCheck().getCurrency());
                        else
                            return NumberHelper.currencyFormat(value.getAmount(), getCheck().getCurrency());
                }

                // Any other column index gets no text.
                return null;
            }
        });

        adapter.setSortingStatement(new OrmListSortStatement<OrmCheck.OrmPaymentItem>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getString(R.string.enum_payment_type);
                    case 1:
                        return getString(R.string.field_amount);
                }

                return null;
            }

            @Override
            public List<OrmCheck.OrmPaymentItem> sort(List<OrmCheck.OrmPaymentItem> source) {
                // Returns the list unchanged, so row positions stay in the order from the select
                // step.
                return source;
            }
        });

        // Turns sorting off, so the column headers cannot reorder the rows.
        adapter.getSortingStatement().setEnabled(false);

        adapter.setResultStatement(new OrmListResultStatement<OrmCheck.OrmPaymentItem>() {
            @Override
            public int getResultCount() {
                return 1;
            }

            @Override
            public String getResult(int resultIndex) {
                // The total is worked out by OrmPaymentItem.fetchAmount from the inherited result
                // list, passed as a raw list, then put into the amount format string in the
                // check's currency.
                return ElderenPlatform.instance().getContext().getString(R.string.format_amount,
                        NumberHelper.currencyFormat(OrmCheck.OrmPaymentItem.fetchAmount((List) toResult), getCheck().getCurrency()));
            }
        });

        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.document_check_payment_item_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_check_product_items_empty);
            }

            @Override
            public Drawable getIcon() {
                // A ruble-sign icon at 100dp, tinted with the fragment's color, marks the empty
                // state.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_ruble_sign)
                        .color(getColor())
                        .sizeDp(100);
            }
        });

        // The observer is registered on the factory set above, so it must follow setViewFactory.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck.OrmPaymentItem>() {
            @Override
            public void onClick(OrmCheck.OrmPaymentItem item, View view, int position) {
                // The dialog gets only the row position, not the item, so it must find the payment
                // by index; the unchanged order keeps that index in line with the list shown.
                CheckPaymentItemFragment paymentItemFragment = CheckPaymentItemFragment.newInstance(position);
                showDialog(paymentItemFragment);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated detached and added into the table layout's content container;
        // the table root is returned.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid's enabled state follows the fragment's.
        gridView.setEnabled(isEnabled());

        ViewGroup parentView = rootView.findViewById(R.id.content_container);

        parentView.addView(gridView);

        return rootView;
    }
}
