/*
 * Sits between a control and its observable. register stores the observable, the optional extra
 * observer and the formatter; bind and unbind attach changeObserver; the control calls format,
 * parse and setValue to move between value and text. register also binds at once, and the bound
 * flag turns the control's later bind on attach into a no-op.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

/**
 * The binding of a control to an observable value: shows the value through the formatter, hears
 * its changes while the control is attached and stores the user's input once every validator
 * accepts it. The validators stay across registrations.
 */
public class OrmViewController<T> {

    /** How the control puts a value on screen. */
    interface Display<T> {
        void show(T value);
    }

    private final Display<T> display;
    private final List<OrmValueValidator<T>> validators = new ArrayList<>();
    private OrmComputedObservable<T> observable;
    private OrmValueObserver<T> observer;
    private OrmValueFormatter<T> formatter;
    private boolean bound;

    private final OrmValueObserver<T> changeObserver = new OrmValueObserver<T>() {
        @Override
        public void onChange(T oldValue, T newValue) {
            // The control redraws before the caller's observer hears the change, so that observer
            // already sees the new display.
            display.show(newValue);
            if (observer != null)
                observer.onChange(oldValue, newValue);
        }
    };

    OrmViewController(Display<T> display) {
        this.display = display;
    }

    public OrmValueFormatter<T> getValueFormatter() {
        return formatter;
    }

    public void addValueValidator(OrmValueValidator<T> validator) {
        validators.add(validator);
    }

    public void clearValueValidatorList() {
        validators.clear();
    }

    /** Binds the control to the observable (dropping an earlier binding) and shows its value. */
    void register(OrmComputedObservable<T> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        // The earlier observable loses this observer first, so it can stop following its source if
        // no one else listens.
        unbind();
        this.observable = observable;
        this.observer = observer;
        this.formatter = formatter;
        bind();
        display.show(getValue());
    }

    boolean isRegistered() {
        return observable != null;
    }

    void bind() {
        if (observable != null && !bound) {
            observable.registerObserver(changeObserver);
            bound = true;
        }
    }

    void unbind() {
        if (observable != null && bound) {
            observable.unregisterObserver(changeObserver);
            bound = false;
        }
    }

    T getValue() {
        // get is called anew each time; nothing is cached here.
        return observable != null ? observable.get() : null;
    }

    /**
     * Stores the user's value when every validator accepts it.
     *
     * @return null when stored, else the failed validation (its reason may be null)
     */
    ValidationResult setValue(T value) {
        // Validators run in the order added, and the first failure ends the loop. A null result
        // counts as a pass; a validator that throws fails with the exception's message. Example:
        // with two validators and the first refusing, the second never runs and nothing is stored.
        for (OrmValueValidator<T> validator : validators) {
            ValidationResult result;
            try {
                result = validator.validate(value);
            } catch (Exception e) {
                result = ValidationResult.newInstance(false, e.getLocalizedMessage());
            }
            if (result != null && !result.isSuccess())
                return result;
        }
        // Needs a registration; the controls check isRegistered before calling.
        observable.set(value);
        return null;
    }

    /** The text for the value: for editing (raw) or for viewing; empty for no value. */
    String format(T value, boolean raw) {
        if (formatter == null)
            return StringHelper.toString(value);
        // Empty values never reach rawFormat or viewFormat.
        if (formatter.isEmpty(value))
            return "";
        return raw ? formatter.rawFormat(value) : formatter.viewFormat(value);
    }

    /** Whether text typed by the user can be turned into a value: only through a formatter. */
    boolean canParse() {
        return formatter != null;
    }

    T parse(String text) {
        // Needs a formatter (canParse). Text that is not a value makes the formatter throw, which
        // OrmEditTextView catches.
        return formatter.parse(text);
    }

    /**
     * Shows the observable's value again (a computed value is computed anew): at once, as callers
     * that don't subscribe expect, and again when the result is subscribed, after what it follows.
     */
    Completable refresh() {
        display.show(getValue());
        return Completable.fromAction(() -> display.show(getValue()));
    }
}
