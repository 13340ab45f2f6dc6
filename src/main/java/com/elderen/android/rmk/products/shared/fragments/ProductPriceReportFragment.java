/*
 * Shows the latest price rows for one product, taken from the parent value "object", as a sortable
 * table. onCreate picks one of two adapter setups, based on the product's feature option. Each
 * setup has a view factory for the cells, a select statement and a sort statement that share the
 * same column order. The select joins product_price to a grouped subquery that holds the newest
 * period for each key combination, so older price rows are left out. The adapter and empty-state
 * adapter are set before the superclass onCreate runs, and a successful GetCommand sync reloads
 * the adapter.
 */
package com.elderen.android.rmk.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmQuerySortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.Locale;
import java.util.UUID;

public class ProductPriceReportFragment extends OrmGridFragment<OrmProductPrice> implements SyncServiceCallbackListener  {
    /**
     * Casts the parent value "object" to OrmProduct. onCreate and every query call this, so the
     * parent must supply a product. A value of another type throws ClassCastException, and a null
     * value makes the option check in onCreate throw NullPointerException.
     */
    public OrmProduct getProduct() {
        return (OrmProduct) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OrmQueryRecyclerAdapter<OrmProductPrice> adapter = new OrmQueryRecyclerAdapter<OrmProductPrice>(getActivity(), OrmProductPrice.class);

        // Only an option that equals NotUsed gives the three-column layout without features. A
        // null option, or any other value, falls through to the four-column layout that has a
        // feature column.
        if (getProduct().getUseFeatureOption() != null && getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {

            adapter.setViewFactory(new TableViewFactory<OrmProductPrice>() {
                @Override
                public int getColumnCount() {
                    // The cells run price type, price, unit; this count must match the sort
                    // statement's count of 3 so that sort indices line up with columns.
                    return 3;
                }

                @Override
                public String getColumnValue(Context context, OrmProductPrice object, int columnIndex) {
                    // Any index outside 0..2 yields null. Reference cells pass
                    // R.string.unavailable to StringHelper as their fallback text.
                    switch (columnIndex) {
                        case 0:
                            return StringHelper.toString(object.getPriceType(), R.string.unavailable);
                        case 1:
                            return NumberHelper.standartFormat(object.getPrice());
                        case 2:
                            return StringHelper.toString(object.getUnit(), R.string.unavailable);
                        default:
                            return null;
                    }
                }
            });

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductPrice, UUID>>() {
                @Override
                public QueryBuilder<OrmProductPrice, UUID> select(QueryBuilder<OrmProductPrice, UUID> qb) throws Exception {


                    // The subquery gets its own fresh query builder from the price DAO, so its
                    // where, group-by and select settings do not touch the outer qb.
                    QueryBuilder<OrmProductPrice, UUID> qb2 = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).queryBuilder();

                    Where<OrmProductPrice, UUID> w2 = qb2.where();
                    w2.eq("product", getProduct());
                    // Selects the grouping keys plus MAX(period) aliased back to "period", so the
                    // join condition can compare period by that name. Example: rows for one price
                    // type and unit with periods p1 < p2 collapse to a single group row carrying
                    // p2.
                    qb2.selectRaw("product",
                            "unit",
                            "price_type",
                            String.format(Locale.getDefault(), "MAX(%s) AS %s", "period", "period"));
                    qb2.groupBy("product");
                    qb2.groupBy("unit");
                    qb2.groupBy("price_type");
                    // This name is the alias that the raw join text below refers to as
                    // `grouped_product_price`; renaming one requires renaming the other.
                    qb2.setJoinTableName("grouped_product_price");
                    qb2.subquery();

                    // The outer query also filters by product, on top of the subquery's own
                    // product filter.
                    Where<OrmProductPrice, UUID> w = qb.where();
                    w.eq("product", getProduct());


                    // An INNER join on every key column plus period keeps only the rows whose
                    // period equals their group's maximum. In the example above only the p2 row
                    // survives. If several rows share that maximum period, each of them is kept.
                    qb.join("`product_price`.`product` = `grouped_product_price`.`product` " +
                                    "AND `product_price`.`unit` = `grouped_product_price`.`unit` " +
                                    "AND `product_price`.`price_type` = `grouped_product_price`.`price_type` " +
                                    "AND `product_price`.`period` = `grouped_product_price`.`period`",
                            qb2, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);


                    // Returns the same builder the adapter passed in, now carrying the where
                    // clause and the join.
                    return qb;
                }
            });

            // Sort index i maps to view column i: 0 price type, 1 price, 2 unit.
            adapter.setSortingStatement(new OrmQuerySortStatement<OrmProductPrice>() {
                @Override
                public int getColumnCount() {
                    return 3;
                }

                @Override
                public String getColumnName(int index) {
                    switch (index) {
                        case 0:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_price_type);
                        case 1:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_price);
                        case 2:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_unit);
                        default:
                            // Unlike getColumnValue, which returns null, an unknown index here
                            // throws.
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }

                @Override
                public QueryBuilder<OrmProductPrice, UUID> sort(QueryBuilder<OrmProductPrice, UUID> qb) throws Exception {
                    // With no sort conditions set, the inherited conditions field is null and
                    // sorting falls back to column 0 ascending.
                    int index = 0;
                    boolean ascending = true;

                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }

                    ProjectHelper helper = ProjectHelper.instance();
                    switch (index) {
                        case 0:
                            // Price type and unit are references, so the query joins their tables
                            // and orders by search_name in the chosen direction. Price is a plain
                            // column and uses orderBy directly. These joins are added to the qb
                            // that already carries the select's join.
                            qb.join("price_type", "id", ((PriceTypeDao)helper.getDao(OrmPriceType.class))
                                    .queryBuilder().selectRaw("id").orderBy("search_name", ascending));
                            return qb;
                        case 1:
                            return qb.orderBy("price", ascending);
                        case 2:
                            qb.join("unit", "id", ((ProductUnitDao)helper.getDao(OrmProductUnit.class))
                                    .queryBuilder().selectRaw("id").orderBy("search_name", ascending));
                            return qb;

                        default:
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }
            });

        } else {

            // The feature layout adds the feature at column 2, which moves the unit to column 3.
            // The sort statement below uses the same order.
            adapter.setViewFactory(new TableViewFactory<OrmProductPrice>() {
                @Override
                public int getColumnCount() {
                    return 4;
                }

                @Override
                public String getColumnValue(Context context, OrmProductPrice object, int columnIndex) {
                    switch (columnIndex) {
                        case 0:
                            return StringHelper.toString(object.getPriceType(), R.string.unavailable);
                        case 1:
                            return NumberHelper.standartFormat(object.getPrice());
                        case 2:
                            return StringHelper.toString(object.getFeature(), R.string.unavailable);
                        case 3:
                            return StringHelper.toString(object.getUnit(), R.string.unavailable);
                        default:
                            return null;
                    }
                }
            });

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductPrice, UUID>>() {
                @Override
                public QueryBuilder<OrmProductPrice, UUID> select(QueryBuilder<OrmProductPrice, UUID> qb) throws Exception {


                    QueryBuilder<OrmProductPrice, UUID> qb2 = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).queryBuilder();

                    Where<OrmProductPrice, UUID> w2 = qb2.where();
                    w2.eq("product", getProduct());
                    // Feature is part of the grouping key here, so each feature/unit/price-type
                    // combination keeps its own latest price instead of sharing one.
                    qb2.selectRaw("product",
                            "feature",
                            "unit",
                            "price_type",
                            String.format(Locale.getDefault(), "MAX(%s) AS %s", "period", "period"));
                    qb2.groupBy("product");
                    qb2.groupBy("feature");
                    qb2.groupBy("unit");
                    qb2.groupBy("price_type");
                    qb2.setJoinTableName("grouped_product_price");
                    qb2.subquery();

                    Where<OrmProductPrice, UUID> w = qb.where();
                    w.eq("product", getProduct());


                    // The feature column is added to the join match to stay consistent with the
                    // subquery's grouping. Without it, a newest-period row for one feature could
                    // keep same-period rows of other features.
                    qb.join("`product_price`.`product` = `grouped_product_price`.`product` " +
                                    "AND `product_price`.`feature` = `grouped_product_price`.`feature` " +
                                    "AND `product_price`.`unit` = `grouped_product_price`.`unit` " +
                                    "AND `product_price`.`price_type` = `grouped_product_price`.`price_type` " +
                                    "AND `product_price`.`period` = `grouped_product_price`.`period`",
                            qb2, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);


                    return qb;
                }
            });

            // Four sort columns: 0 price type, 1 price, 2 feature, 3 unit, matching the view
            // factory above.
            adapter.setSortingStatement(new OrmQuerySortStatement<OrmProductPrice>() {
                @Override
                public int getColumnCount() {
                    return 4;
                }

                @Override
                public String getColumnName(int index) {
                    switch (index) {
                        case 0:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_price_type);
                        case 1:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_price);
                        case 2:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_product_feature);
                        case 3:
                            return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_unit);
                        default:
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }

                @Override
                public QueryBuilder<OrmProductPrice, UUID> sort(QueryBuilder<OrmProductPrice, UUID> qb) throws Exception {
                    int index = 0;
                    boolean ascending = true;

                    if (conditions != null) {
                        index = conditions.index();
                        ascending = conditions.ascending();
                    }

                    ProjectHelper helper = ProjectHelper.instance();
                    switch (index) {
                        case 0:
                            qb.join("price_type", "id", ((PriceTypeDao)helper.getDao(OrmPriceType.class))
                                    .queryBuilder().selectRaw("id").orderBy("search_name", ascending));
                            return qb;
                        case 1:
                            return qb.orderBy("price", ascending);
                        case 2:
                            // Feature sorting joins the feature table and orders by its
                            // search_name, like price type and unit.
                            qb.join("feature", "id", ((ProductFeatureDao)helper.getDao(OrmProductFeature.class))
                                    .queryBuilder().selectRaw("id").orderBy("search_name", ascending));
                            return qb;
                        case 3:
                            qb.join("unit", "id", ((ProductUnitDao)helper.getDao(OrmProductUnit.class))
                                    .queryBuilder().selectRaw("id").orderBy("search_name", ascending));
                            return qb;

                        default:
                            throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                    }
                }
            });
        }

        // Both branches leave a fully configured adapter here before it is installed.
        setAdapter(adapter);

        // The empty state shows "no product prices" built from the format string and the plural
        // register name, an empty subtitle, and a 100dp clipboard icon tinted with getColor().
        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                return ProductPriceReportFragment.this.getString(R.string.format_empty_title,
                        ProductPriceReportFragment.this.getString(R.string.register_product_price_plural));
            }

            @Override
            public String getSubtitle() {
                return "";
            }

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table frame and the card grid are inflated without attaching. The grid is then added
        // to content_container by hand, and its enabled state follows isEnabled().
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View viewGridful = inflater.inflate(R.layout.fragment_card_grid, container, false);
        viewGridful.setEnabled(isEnabled());
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(viewGridful);
        return view;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_price_plural);
    }

    @Override
    public void onServiceCallback(int callbackId, Intent intent, int resultCode, Bundle data) {
        // Only GetCommand sync callbacks with resultCode 0 trigger a reload; other commands and
        // failed results are ignored. The reload result is subscribed with a
        // DisposableReloadObserver.
        if(SyncService.instance().check(intent, GetCommand.class)){
            if(resultCode == 0) {
                getAdapter().reload()
                        .subscribe(new DisposableReloadObserver());
            }
        }
    }
}
