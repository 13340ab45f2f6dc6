package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmCatalog;

/**
 * Checks a catalog element chosen for a field.
 */
public interface CatalogValidator<T extends OrmCatalog> extends OrmValueValidator<T> {
}
