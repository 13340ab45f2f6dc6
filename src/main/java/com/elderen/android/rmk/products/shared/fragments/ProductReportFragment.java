/*
 * Lists the reports available for the product passed in the parent value "object", and opens the
 * chosen report in ContainerActivity. Each OrmAction pairs a display title with doAction.
 * ActionArrayAdapter shows the titles in row_action rows, and the list's click listener calls
 * doAction on the tapped item. Both actions build the same kind of extras: the report fragment
 * class name, the product, and the product's text as the title.
 */
package com.elderen.android.rmk.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductReportFragment extends OrmFragment {
    /**
     * toString returns the title, so code that renders the action as text shows its title.
     */
    private abstract class OrmAction {
        /**
         * Returns title for the action to display it in UI
         * @return  Action title
         */
        public abstract String getTitle();

        /**
         * Runs when the row is tapped; each action here starts a new activity.
         */
        public abstract void doAction();

        @Override
        public String toString() {
            return getTitle();
        }
    }

    private class ActionArrayAdapter extends ArrayAdapter<OrmAction> {
        ActionArrayAdapter(Context context, List<OrmAction> objects) {
            // The resource id is 0 because getView inflates row_action itself and never uses the
            // base adapter's layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text is replaced, so row_action must contain
            // tv_text1.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_action, parent, false);
            }

            OrmAction action = getItem(position);

            ((TextView)view.findViewById(R.id.tv_text1)).setText(StringHelper.toString(action, R.string.unavailable));

            return view;
        }
    }

    public OrmProduct getObject() {
        return (OrmProduct) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_object_actions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView)view.findViewById(R.id.listView);

        List<OrmAction> actionList = new ArrayList<>();
        // Opens the latest-price report, ProductPriceReportFragment, which reads the product back
        // through the "object" parent value.
        actionList.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.register_product_price_plural);
            }

            @Override
            public void doAction() {
                Bundle data = new Bundle();

                // The extras name the fragment to host, the product to show, and the product's
                // text as the title. StringHelper falls back to the unavailable string when it
                // cannot produce that text.
                BundleHelper.put(getActivity(), data, "fragmentClasses", ProductPriceReportFragment.class.getName());
                BundleHelper.put(getActivity(), data, "object", getObject());
                BundleHelper.put(getActivity(), data, "title", StringHelper.toString(getObject(), R.string.unavailable));

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
        // Opens the stock report, built the same way as the price action but with a different
        // fragment class.
        actionList.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.register_product_in_stock_plural);
            }

            @Override
            public void doAction() {
                Bundle data = new Bundle();

                BundleHelper.put(getActivity(), data, "fragmentClasses", ProductInStockReportFragment.class.getName());
                BundleHelper.put(getActivity(), data, "object", getObject());
                BundleHelper.put(getActivity(), data, "title", StringHelper.toString(getObject(), R.string.unavailable));

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        listView.setAdapter(new ActionArrayAdapter(getActivity(), actionList));
        // Taps on rows whose item is null do nothing; every other tap runs that action's doAction.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            OrmAction action = (OrmAction) parent.getItemAtPosition(position);
            if (action != null) {
                action.doAction();
            }
        });
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.action_plural);
    }
}
