/*
 * Lists a check's product items in a card grid and opens a detail dialog when a row is tapped.
 * onCreate sets up one list adapter: a select step returns the check's product items, and the cell
 * layout, sort statement and totals come from shared check classes, with sorting switched off. A
 * click observer is then registered on the view factory. onCreateView places the grid inside the
 * table layout.
 */
package com.elderen.android.rmk.checks.check;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.adapters.CheckProductItemResultStatement;
import com.elderen.android.rmk.checks.shared.adapters.CheckProductItemSortStatement;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;

import java.util.List;

public class CheckProductItemListFragment extends OrmGridFragment<OrmCheck.OrmProductItem> {

    private OrmCheck getCheck() {
        // Casts the parent's "object" value to a check; the select step reads it through here each
        // time.
        return (OrmCheck) getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OrmListRecyclerAdapter<OrmCheck.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(
                getActivity(),
                OrmCheck.OrmProductItem.class);

        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmProductItem>>() {
            @Override
            public List<OrmCheck.OrmProductItem> select(List<OrmCheck.OrmProductItem> fetched) {
                // Ignores the fetched list and returns the check's product item list as stored.
                return getCheck().getProductItemList();
            }
        });

        // The view factory and result statement receive this fragment; the sort statement receives
        // nothing.
        adapter.setViewFactory(new CheckProductItemViewFactory(this));
        adapter.setSortingStatement(new CheckProductItemSortStatement());
        // Sorting is switched off after the sort statement is set.
        adapter.getSortingStatement().setEnabled(false);
        adapter.setResultStatement(new CheckProductItemResultStatement(this));

        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                // The empty title fills the shared format with the plural name of catalog
                // products.
                return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_check_product_items_empty);
            }

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }
        });

        // Registered after setViewFactory, so it attaches to the product item factory set above.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck.OrmProductItem>() {
            @Override
            public void onClick(OrmCheck.OrmProductItem value, View view, int position) {
                // Opens the item dialog by row position, with true as its second argument.
                CheckProductItemFragment productItemFragment = CheckProductItemFragment.newInstance(position, true);
                showDialog(productItemFragment);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is inflated detached, enabled to match the fragment, and added into the table's
        // content container; the table root is returned.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        gridView.setEnabled(isEnabled());

        ViewGroup parentView = rootView.findViewById(R.id.content_container);

        parentView.addView(gridView);

        return rootView;
    }
}
