/*
 * Lets the user choose a manual discount for the check and hands it back to the parent fragment
 * under "discount". The edit field is bound to this dialog's own "discount" data-holder value, so
 * typed input and the preset buttons write to the same store. The apply button and the keyboard's
 * done or enter action each clear focus, pass the current value to setResult and dismiss. The
 * delete menu item passes zero instead, clearing the discount.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;

public class ProcessCheckManualDiscountDialog extends OrmDialogFragment {

    /**
     * Held as a field because the menu listener, created before the field is assigned, clears its
     * focus when clicked.
     */
    private OrmEditTextView<OrmDecimal> etDiscount;

    public static ProcessCheckManualDiscountDialog newInstance() {
        return new ProcessCheckManualDiscountDialog();
    }

    private OrmDecimal getDiscount() {
        // Falls back to zero when neither typing nor a preset has stored a value.
        return getValue("discount", OrmDecimal.ZERO);
    }

    private void setDiscount(OrmDecimal value) {
        setValue("discount", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_discount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_check_discount);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        // Item id 1 is the one the menu listener checks; the delete icon is always shown in the
        // toolbar rather than in an overflow menu.
        MenuItem menu = toolbar.getMenu().add(0, 1, 0, null);
        menu.setIcon(R.drawable.ic_action_delete);
        menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 1) {
                etDiscount.clearFocus();
                // Zero is sent without going through the validator, which would reject it.
                setResult(OrmDecimal.ZERO);
                getDialog().dismiss();
                return true;
            }

            return false;
        });

        etDiscount = view.findViewById(R.id.et_manual_discount_percent);

        // The stored value is a fraction, not a whole percent: the 5 percent preset stores 0.05.
        etDiscount.register(new OrmMapObservable<OrmDecimal>(getDataHolder(), "discount"), null, new OrmPercentFormatter());
        etDiscount.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
            @Override
            public ValidationResult validate(OrmDecimal value) {
                // Accepts only values above zero and at most one, so 0 and 1.2 fail while 0.5 and
                // 1 pass.
                if (value.compareTo(OrmDecimal.ZERO) > 0 && value.compareTo(OrmDecimal.ONE) <= 0)
                    return ValidationResult.newInstance(true, null);
                else
                    return ValidationResult.newInstance(false, null);
            }
        });

        etDiscount.setOnEditorActionListener((v, actionId, event) -> {
            // Both a hardware enter key and the IME done action commit; any other editor action
            // returns false so the system handles it.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                etDiscount.clearFocus();
                setResult(getDiscount());
                getDialog().dismiss();

                return true;
            }

            return false;
        });

        Button buttonApply = view.findViewById(R.id.bn_apply);
        buttonApply.setOnClickListener(v -> {
            etDiscount.clearFocus();
            setResult(getDiscount());
            getDialog().dismiss();
        });

        Button buttonPercent5 = view.findViewById(R.id.bn_percent_5);
        // Presets only change the stored value shown in the field; the user still has to apply it.
        buttonPercent5.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.05)));
        Button buttonPercent10 = view.findViewById(R.id.bn_percent_10);
        buttonPercent10.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.10)));
        Button buttonPercent15 = view.findViewById(R.id.bn_percent_15);
        buttonPercent15.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.15)));
        Button buttonPercent25 = view.findViewById(R.id.bn_percent_25);
        buttonPercent25.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.25)));
        Button buttonPercent30 = view.findViewById(R.id.bn_percent_30);
        buttonPercent30.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.30)));
        Button buttonPercent50 = view.findViewById(R.id.bn_percent_50);
        buttonPercent50.setOnClickListener(v -> setDiscount(OrmDecimal.valueOf(0.50)));
    }

    /**
     * The cast throws if the parent is not an OrmFragment, and when there is no parent fragment
     * the value is silently dropped.
     */
    private void setResult(OrmDecimal discount) {
        OrmFragment parentFragment = (OrmFragment) getParentFragment();

        if (parentFragment != null)
            parentFragment.setValue("discount", discount);

    }
}
