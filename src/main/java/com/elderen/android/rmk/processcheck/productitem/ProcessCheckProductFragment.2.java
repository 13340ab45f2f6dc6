package com.elderen.android.rmk.processcheck.productitem;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckSelectionFragment;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;

public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {

    // region Overridden Methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Keep the current check under its own type and restore the one kept for this fragment's type
        OrmCheck tempCheck = getCheck();
        if (tempCheck != null && tempCheck.getType() != getCheckType()) {
            this.setParentValue("object" + OrmHelper.extractId(tempCheck.getType()), tempCheck);
            tempCheck = (OrmCheck) getParentValue("object" + OrmHelper.extractId(getCheckType()));
            this.setCheck(tempCheck);
            // Clearing the slot means the restored check is held only by this fragment, and a
            // later switch back stores it afresh.
            this.setParentValue("object" + OrmHelper.extractId(getCheckType()), null);

            if (tempCheck != null) {
                // The customer display shows the check only for a non-empty Income check. Any
                // other type shows the configured idle text, or the unavailable string when none
                // is set.
                if (tempCheck.getType().equals(OrmCheckType.Income) && !tempCheck.getProductItemList().isEmpty())
                    CustomerDisplayHelper.instance().displayCheck(tempCheck);
                else
                    CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable), Gravity.CENTER);
            }
        }

        // Reached when no check existed or none was stored for this type, so the fragment never
        // proceeds without a check.
        if (tempCheck == null)
            this.createNewCheck();

        // Setting product item list
        tempCheck = this.getCheck();
        final FragmentManager childFragmentManager = this.getChildFragmentManager();
        final FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
        // The list fragment is created only once. Being retained, it survives configuration
        // changes and is not added a second time.
        if (this.getProductItemListFragment() == null) {
            final ProductItemListFragment productItemListFragment = new ProductItemListFragment();
            productItemListFragment.setRetainInstance(true);
            this.setProductItemListFragment(productItemListFragment);
            childFragmentTransaction.replace(R.id.content_container, this.getProductItemListFragment(), "productItemListFragment");
        }
        // Commit only when a replace was queued. Executing at once attaches the list before the
        // code below runs, even if state was already saved.
        if (!childFragmentTransaction.isEmpty()) {
            childFragmentTransaction.commitAllowingStateLoss();
            childFragmentManager.executePendingTransactions();
        }

        // Warning about check that already provided an owner
        if (this.getCheckType().equals(OrmCheckType.IncomeRefund) || this.getCheckType().equals(OrmCheckType.OutcomeRefund)) {
            OrmCheck refOwnerCheck = null;
            try {
                // If loading the owner fails, refOwnerCheck stays null and no warning is shown.
                if (tempCheck != null)
                    refOwnerCheck = (OrmCheck) tempCheck.getOwner();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The warning appears only for refund checks that already have an owner and are not
            // disposable.
            if (refOwnerCheck != null && !this.isDisposable()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getOrmActivity(), R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.warning);

                final OrmCheck finalRefOwnerCheck = refOwnerCheck;
                alertDialogBuilder.setMessage(this.getString(R.string.format_msg_check_owner_already_picked_continue, StringHelper.toString(finalRefOwnerCheck)));
                alertDialogBuilder.setNeutralButton(R.string.action_clear, (dialog, which) -> {
                    // Clearing replaces the whole check with a new one, dropping the picked owner
                    // and the items.
                    this.createNewCheck();
                });
                alertDialogBuilder.setNegativeButton(R.string.action_pick_another, (dialog, which) -> {
                    final Bundle fragmentArguments = new Bundle();
                    BundleHelper.put(this.getActivity(), fragmentArguments, "pagination", false);
                    BundleHelper.put(this.getActivity(), fragmentArguments, "title", StringHelper.toString(this.getCheckType()));
                    BundleHelper.put(this.getActivity(), fragmentArguments, "fragmentClasses", CheckSelectionFragment.class.getName());

                    final Bundle checkSelectionExtras = new Bundle();
                    OrmCheckType tempCheckType;
                    // A refund is picked against its base type: an IncomeRefund selects from
                    // Income checks, and an OutcomeRefund from Outcome checks.
                    if (this.getCheckType().equals(OrmCheckType.IncomeRefund))
                        tempCheckType = OrmCheckType.Income;
                    else if (this.getCheckType().equals(OrmCheckType.OutcomeRefund))
                        tempCheckType = OrmCheckType.Outcome;
                    else {
                        Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_document_base_check_type_prohibited, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    BundleHelper.put(this.getActivity(), checkSelectionExtras, "checkType", tempCheckType);

                    BundleHelper.put(this.getActivity(), fragmentArguments, "fragmentExtras", checkSelectionExtras);

                    final Intent containerIntent = new Intent(this.getContext(), ContainerActivity.class);
                    containerIntent.putExtras(fragmentArguments);
                    // Request code 2 marks the result as a picked owner check.
                    this.startActivityForResult(containerIntent, 2);
                });
                // A null listener only closes the dialog, so the current owner is kept.
                alertDialogBuilder.setPositiveButton(R.string.action_use, null);

                alertDialogBuilder.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_process_check, container, false);
    }
    // endregion Overridden Methods
}
