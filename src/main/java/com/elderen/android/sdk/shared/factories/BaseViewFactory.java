package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.content.res.Resources;

import com.elderen.android.sdk.ElderenPlatform;

import java.lang.reflect.Constructor;

/**
 * Base of the factories that build and bind the rows of lists, tables and spinners.
 */
public abstract class BaseViewFactory {

    public static Context getContext() {
        return ElderenPlatform.instance().getContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * A new factory of the same class, made by its no-argument constructor; subclasses copy their
     * own settings onto it.
     */
    @SuppressWarnings("unchecked")
    public <K> K copy() {
        try {
            Constructor<? extends BaseViewFactory> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (K) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
        }
    }
}
