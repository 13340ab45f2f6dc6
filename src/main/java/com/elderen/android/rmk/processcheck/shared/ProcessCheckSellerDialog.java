/*
 * Identifies the seller, either from a PIN typed into a field or from a scanned identity card
 * barcode, and hands the card's owner to the parent fragment as its "seller" value. The editor
 * action and the authorize button both look up the PIN through the identity card DAO. When the
 * lookup finds no owner, the PIN is cleared, a toast is shown and the field is refocused. Scanner
 * events arrive over the platform event bus, which the dialog joins only between onResume and
 * onPause, so scans are handled only while it is in the foreground.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.common.eventbus.Subscribe;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

import java.sql.SQLException;

public class ProcessCheckSellerDialog extends OrmDialogFragment {

    public static ProcessCheckSellerDialog newInstance() {
        return new ProcessCheckSellerDialog();
    }

    private OrmEditTextView<String> etPinCode;

    private String getPinCode() {
        return getValue("pinCode", "");
    }

    private void setPinCode(String pinCode) {
        setValue("pinCode", pinCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_seller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_enter_seller_code);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        // The field is bound to the data holder's "pinCode" entry, the same key getPinCode and
        // setPinCode use, so a lookup always sees what was typed.
        etPinCode = view.findViewById(R.id.et_pin_code);
        etPinCode.register(
                new OrmMapObservable<>(getDataHolder(), "pinCode"),
                null,
                new OrmStringFormatter()
        );
        // Every editor action runs the lookup, not only Done, and each one is consumed by
        // returning true.
        etPinCode.setOnEditorActionListener((v, actionId, event) -> {
            etPinCode.clearFocus();
            try {
                OrmIdentityCard identityCard = ((IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class)).getByPinCode(getPinCode());
                // A card found without an owner is treated the same as no card, and both lead to
                // the not-found branch.
                OrmModel model = (identityCard != null) ? identityCard.getCardOwner() : null;
                if (model != null)
                    setResult(model);
                else {
                    // Clearing the bound PIN empties the field for a new attempt. Refocusing and
                    // clicking are posted to run 200 ms later, after the current editor action has
                    // returned.
                    setPinCode(null);

                    etPinCode.postDelayed(() -> {
                        etPinCode.requestFocus();
                        etPinCode.performClick();
                    }, 200);

                    Toast.makeText(getOrmActivity(), R.string.msg_seller_not_found, Toast.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        });

        Button bnAuth = view.findViewById(R.id.bn_auth);
        // This runs the same lookup and not-found handling as the editor action above, so a change
        // to one should be made to both.
        bnAuth.setOnClickListener(v -> {
            etPinCode.clearFocus();
            try {
                OrmIdentityCard identityCard = ((IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class)).getByPinCode(getPinCode());
                OrmModel model = (identityCard != null) ? identityCard.getCardOwner() : null;
                if (model != null)
                    setResult(model);
                else {
                    setPinCode(null);

                    etPinCode.postDelayed(() -> {
                        etPinCode.requestFocus();
                        etPinCode.performClick();
                    }, 200);

                    Toast.makeText(getOrmActivity(), R.string.msg_seller_not_found, Toast.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the bus from delivering scans to
        // this dialog while it is paused.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onScanned(ScannerEquipment.OnDataReceived event) {
        // A null or empty scan is reported as unreadable. Otherwise the scanned text is looked up
        // as a card barcode rather than as a PIN, and a miss only shows a toast without touching
        // the PIN field.
        if (event.getMessage() == null || event.getMessage().isEmpty()) {
            Toast.makeText(getContext(), R.string.msg_cant_read_barcode, Toast.LENGTH_LONG).show();
        } else {
            try {
                OrmIdentityCard identityCard = ((IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class)).getByBarcode(event.getMessage());
                OrmModel model = (identityCard != null) ? identityCard.getCardOwner() : null;
                if (model != null)
                    setResult(model);
                else
                    Toast.makeText(getContext(), R.string.msg_seller_not_found, Toast.LENGTH_LONG).show();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the owner in the parent fragment's values under "seller". The cast requires the
     * parent to be an OrmFragment, and when there is no parent nothing is stored.
     */
    private void setResult(OrmModel value) {
        OrmFragment f = (OrmFragment) getParentFragment();
        if (f != null)
            f.setValue("seller", value);
    }
}
