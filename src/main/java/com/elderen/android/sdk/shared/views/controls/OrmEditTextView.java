package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.util.Objects;

import io.reactivex.Completable;

/**
 * A text field bound to a value: shows it through the formatter (its view form, or its raw form
 * while focused) and writes each parsable edit back once the validators accept it; a rejected
 * edit shows the reason as the field's error. Without a formatter the field only shows the value.
 */
public class OrmEditTextView<T> extends AppCompatEditText {
    private final OrmViewController<T> controller = new OrmViewController<>(value -> show(value, false));
    private boolean showing;
    /** The text last shown for the value: the widget setting it again (e.g. a new input type) is no edit. */
    private String shown;

    public OrmEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!showing && !s.toString().equals(shown))
                    onUserText(s.toString());
            }
        });
    }

    public void register(OrmComputedObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        controller.register(observable, observer, formatter);
    }

    public OrmViewController<T> getController() {
        return controller;
    }

    public Completable refresh() {
        return controller.refresh();
    }

    private void onUserText(String text) {
        if (!controller.isRegistered() || !controller.canParse())
            return;
        T value;
        try {
            value = controller.parse(text);
        } catch (RuntimeException e) {
            // Not a value yet (a number or date half typed): the field keeps the stored value.
            return;
        }
        if (Objects.equals(value, controller.getValue())) {
            setError(null);
            return;
        }
        ValidationResult rejected = controller.setValue(value);
        setError(rejected != null ? rejected.getReason() : null);
    }

    private void show(T value, boolean force) {
        if (!force && isFocused() && controller.canParse()) {
            try {
                // The user's own text stands for this value: keep it and the cursor.
                if (Objects.equals(controller.parse(getText() != null ? getText().toString() : ""), value))
                    return;
            } catch (RuntimeException ignored) {
            }
        }
        showing = true;
        try {
            shown = controller.format(value, isFocused());
            setText(shown);
            if (isFocused() && getText() != null)
                setSelection(getText().length());
        } finally {
            showing = false;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (controller != null && controller.isRegistered())
            show(controller.getValue(), true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller.isRegistered()) {
            controller.bind();
            show(controller.getValue(), false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.unbind();
        super.onDetachedFromWindow();
    }
}
