/*
 * Shows, for the partner of the loyalty card supplied by the parent, a two-column grid of bonus
 * point balances per loyalty program, with a total line below it. All behaviour is set up in
 * onCreate on one adapter. A view factory formats each row. A select statement builds the server
 * filter. A disabled sort statement only supplies the column headers. A result statement adds up
 * the balances of the rows already loaded. Every balance here is income minus reserve.
 * onCreateView places a card grid layout inside the table layout's content container.
 */
package com.elderen.android.rmk.loyaltycards.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.LBAccumulationRegisterBalanceRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class LoyaltyCardBonusPointReportFragment extends OrmGridFragment<OrmBonusPoint> implements SyncServiceCallbackListener {
    /**
     * Reads the parent value under the key "object"; the cast throws ClassCastException for any
     * other type, and the select statement below dereferences the result, so a card with a partner
     * must be present before rows load.
     */
    public OrmLoyaltyCard getLoyaltyCard() {
        return (OrmLoyaltyCard) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LBAccumulationRegisterBalanceRecyclerAdapter<OrmBonusPoint> adapter = new LBAccumulationRegisterBalanceRecyclerAdapter<>(getActivity(), OrmBonusPoint.class);

        adapter.setViewFactory(new TableViewFactory<OrmBonusPoint>() {
            @Override
            public int getColumnCount() {
                // Must match the cases handled in getColumnValue; any other column index yields
                // null.
                return 2;
            }

            @Override
            public String getColumnValue(final Context context, final OrmBonusPoint value, final int column) {
                switch (column) {
                    case 0:
                        return StringHelper.toString(value.getLoyaltyProgram(), R.string.unavailable);
                    case 1:
                        // Balance is income minus reserved points
                        return NumberHelper.standartFormat(value.getIncome().subtract(value.getReserve()));
                    default:
                        return null;
                }
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<LBFilter>() {
            @Override
            public LBFilter select(final LBFilter filter) throws Exception {
                final LBFilter result = new LBFilter();
                // Restricts rows to the card's partner by its string id, not to the card itself.
                result.getWhere().put("partnerId", new LBOperatorEq(OrmHelper.extractStringId(LoyaltyCardBonusPointReportFragment.this.getLoyaltyCard().getPartner())));
                // Including the loyaltyProgram relation lets column 0 read the program from each
                // row without a separate lookup.
                result.getInclude().add(new LBFilterInclude("loyaltyProgram"));
                return result;
            }
        });

        adapter.setSortingStatement(new OrmSortStatement<LBFilter>() {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(final int index) {
                switch (index) {
                    case 0:
                        // Headers are resolved from the platform context rather than the fragment,
                        // so they are available even before the fragment is attached.
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_loyalty_program);
                    case 1:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.msg_bonus_point_balance);
                    default:
                        // Header indices outside 0..1 fail loudly here, unlike getColumnValue,
                        // which returns null for them.
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            }

            @Override
            public LBFilter sort(final LBFilter model) throws Exception {
                // Returns the filter unchanged; the statement is disabled just below, so the
                // headers never trigger a re-query.
                return model;
            }
        });
        adapter.getSortingStatement().setEnabled(false);

        adapter.setResultStatement(new OrmResultStatement<LBFilter>() {
            @Override
            public int getResultCount() {
                return 1;
            }

            @Override
            public String getResult(final int column) throws Exception {
                // Starts at ZERO, so an empty adapter reports a total of zero; for example, rows
                // with income 100 and reserve 30 plus income 50 and reserve 0 give 70 + 50 = 120,
                // which is then formatted through format_total.
                OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;

                // Sums only the items the adapter currently holds, so the total follows whatever
                // has been loaded so far.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    final OrmBonusPoint item = adapter.getItem(i);
                    result = result.add(item.getIncome().subtract(item.getReserve()));
                }

                return ElderenPlatform.instance().getContext().getString(R.string.format_total,
                        NumberHelper.standartFormat(result));
            }

            @Override
            public void release() {
            }
        });

        adapter.setRefreshStatement(new OrmRefreshStatement());

        setAdapter(adapter);

        // Shown when no rows come back: a 100dp clipboard icon tinted with getColor() and a title
        // built from the plural register name, with no subtitle.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return LoyaltyCardBonusPointReportFragment.this.getString(R.string.format_empty_title,
                        LoyaltyCardBonusPointReportFragment.this.getString(R.string.register_bonus_point_plural));
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_table, container, false);

        // Inflated with attachToRoot false and then added by hand to content_container; its
        // enabled state copies the fragment's state at creation only.
        final View grid = inflater.inflate(R.layout.fragment_card_grid, container, false);
        grid.setEnabled(isEnabled());

        ((ViewGroup) view.findViewById(R.id.content_container)).addView(grid);

        return view;
    }

    @Override
    public String getTitle() {
        // The same plural register name used in the empty-state title.
        return ElderenPlatform.instance().getContext().getString(R.string.register_bonus_point_plural);
    }
}
