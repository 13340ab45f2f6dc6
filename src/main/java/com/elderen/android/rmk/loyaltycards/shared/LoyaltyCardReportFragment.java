/*
 * Shows a one-entry list of report actions for the loyalty card that the parent holds under
 * "object". onViewCreated builds the OrmAction list, wraps it in ActionArrayAdapter, and the item
 * click listener calls doAction on the tapped entry. That action opens ContainerActivity with
 * LoyaltyCardBonusPointReportFragment and the card passed in the extras. Each row's text comes
 * from OrmAction.toString, which returns getTitle.
 */
package com.elderen.android.rmk.loyaltycards.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardReportFragment
        extends OrmFragment {


    /**
     * Reads the parent's "object" value on every call, so doAction sends whatever card the parent
     * holds when the row is tapped, not the card present at view creation.
     */
    public OrmLoyaltyCard getLoyaltyCard() {
        return getParentValue("object");
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object_action_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.listView);

        List<OrmAction> actions = new ArrayList<>();
        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.register_bonus_point_plural);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // The bundle carries the fragment class name to host, the card and a title. The
                // title is built from the card with R.string.unavailable passed as the fallback.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", LoyaltyCardBonusPointReportFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "object", getLoyaltyCard());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getLoyaltyCard(), R.string.unavailable));

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // The action list is fixed when the view is created, so adding a report means adding
        // another OrmAction before this line.
        listView.setAdapter(new ActionArrayAdapter(getActivity(), actions));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // getItemAtPosition returns the adapter's OrmAction for the row, and a null entry is
            // skipped rather than dereferenced.
            OrmAction ormAction = (OrmAction)parent.getItemAtPosition(position);
            if(ormAction!=null) {
                ormAction.doAction();
            }
        });
    }

    @Override
    public String getTitle() {
        // Resolves the string through the platform context rather than the fragment, so the title
        // does not depend on the fragment being attached.
        return ElderenPlatform.instance().getContext().getString(R.string.action_report_plural);
    }


    /**
     * Overriding toString to return getTitle gives StringHelper and any default adapter rendering
     * the action's title.
     */
    private abstract class OrmAction {
        public abstract String getTitle();
        public abstract void doAction();

        @Override
        public String toString() {
            return getTitle();
        }
    }


    private class ActionArrayAdapter
            extends ArrayAdapter<OrmAction> {

        ActionArrayAdapter(Context context, List<OrmAction> objects) {
            // Passes 0 as the layout resource because getView always inflates row_action itself.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // A recycled row view is reused and only its text is replaced; row_action is inflated
            // only when no view is offered.
            if (view == null) {
                view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_action, parent, false);
            }

            OrmAction action = getItem(position);

            TextView tv_text1 = view.findViewById(R.id.tv_text1);
            tv_text1.setText(StringHelper.toString(action, R.string.unavailable));

            return view;
        }

    }
}
