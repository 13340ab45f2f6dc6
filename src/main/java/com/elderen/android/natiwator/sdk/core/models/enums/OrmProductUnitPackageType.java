/*
 * Defines the package kinds Final, Compound and Unpacking as OrmEnumeration constants; the first
 * constructor argument is the code and the second is the Russian name.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Виды упаковок
 */
public class OrmProductUnitPackageType extends OrmEnumeration {
    public static final OrmProductUnitPackageType Final = new OrmProductUnitPackageType("Final", "Конечная");
    public static final OrmProductUnitPackageType Compound = new OrmProductUnitPackageType("Compound", "Составная");
    public static final OrmProductUnitPackageType Unpacking = new OrmProductUnitPackageType("Unpacking", "Разупаковка");

    protected OrmProductUnitPackageType(String value, String name) {
        super(value, name);
    }
}
