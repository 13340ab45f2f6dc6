package com.elderen.android.sdk.core.models.core;

import com.elderen.android.sdk.core.types.OrmMap;

/**
 * One row of a report or a raw query: values by column name.
 */
public class OrmRawResult extends OrmMap<String, Object> {
}
