/*
 * A check box tied through an OrmViewController to a Boolean value: the controller calls show with
 * the stored value, and a user's tick goes to controller.setValue. register must come first. While
 * the view is attached, the controller is bound and the box shows the current value; on detach the
 * controller is unbound. A rejected change puts the box back to the stored value and shows the
 * reason in a toast.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

/**
 * A check box bound to a flag: checked when the value is true, and the user's tick written back.
 */
public class OrmCheckBoxView extends AppCompatCheckBox {
    private final OrmViewController<Boolean> controller = new OrmViewController<>(this::show);
    /**
     * True while show sets the box, so the change listener ignores that programmatic change
     * instead of writing it back.
     */
    private boolean showing;

    public OrmCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A tick equal to the stored value is also skipped, so nothing is written when nothing
            // changed; a null stored value never counts as equal.
            if (showing || !controller.isRegistered() || Boolean.valueOf(isChecked).equals(controller.getValue()))
                return;
            ValidationResult rejected = controller.setValue(isChecked);
            // A non-null result means the value was not taken, so the box returns to the stored
            // value and any non-empty reason is shown briefly.
            if (rejected != null) {
                show(controller.getValue());
                if (rejected.getReason() != null && !rejected.getReason().isEmpty())
                    Toast.makeText(getContext(), rejected.getReason(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void register(OrmComputedObservable<Boolean> observable, OrmValueObserver<Boolean> observer) {
        register(observable, observer, null);
    }

    public void register(OrmComputedObservable<Boolean> observable, OrmValueObserver<Boolean> observer, OrmValueFormatter<Boolean> formatter) {
        controller.register(observable, observer, formatter);
    }

    private void show(Boolean value) {
        showing = true;
        try {
            // A null value shows as unchecked.
            setChecked(Boolean.TRUE.equals(value));
        } finally {
            showing = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The controller is bound only after register, and the value is shown at once, so the box
        // is current when it appears.
        if (controller.isRegistered()) {
            controller.bind();
            show(controller.getValue());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.unbind();
        super.onDetachedFromWindow();
    }
}
