/*
 * Runtime annotation on model classes; its defaults, virtual false and persist true, describe an
 * ordinary model, and a class sets either switch to depart from them.
 */
package com.elderen.android.sdk.core.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the platform treats a model class. A virtual model, or one that isn't persisted, has no
 * table of its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModelConfig {
    boolean virtual() default false;

    boolean persist() default true;
}
