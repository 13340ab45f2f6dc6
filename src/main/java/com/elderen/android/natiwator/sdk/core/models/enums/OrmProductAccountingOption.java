/*
 * Separates piece and weight accounting of marked goods into two OrmEnumeration constants; the
 * codes Piece and Weight also occur in OrmProductUnitType, but the two types are separate.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Способы учёта маркированного товара
 */
public class OrmProductAccountingOption extends OrmEnumeration {
    public static final OrmProductAccountingOption Piece = new OrmProductAccountingOption("Piece", "Штучный");
    public static final OrmProductAccountingOption Weight = new OrmProductAccountingOption("Weight", "Весовой");

    protected OrmProductAccountingOption(String value, String name) {
        super(value, name);
    }
}
