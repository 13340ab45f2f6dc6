package com.elderen.android.sdk.core.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an OrmCollection field of a model whose elements are rows of another table that point
 * back at the model through a foreign column (a document's items). The model's DAO loads the
 * collection with the model and stores it when the model is stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseRelation {
    /** The elements' foreign column that holds the owning model. */
    String ownerColumn() default "owner";
}
