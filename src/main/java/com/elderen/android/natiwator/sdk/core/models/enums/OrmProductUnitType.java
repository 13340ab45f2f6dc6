/*
 * Lists the kinds of measurement unit, from piece, weight and volume to length, area, time and
 * package, as seven OrmEnumeration constants that are created once, when the class loads.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Типы единиц измерения
 */
public class OrmProductUnitType extends OrmEnumeration {
    public static final OrmProductUnitType Piece = new OrmProductUnitType("Piece", "Штучная");
    public static final OrmProductUnitType Weight = new OrmProductUnitType("Weight", "Весовая");
    public static final OrmProductUnitType Volume = new OrmProductUnitType("Volume", "Объёмная");
    public static final OrmProductUnitType Length = new OrmProductUnitType("Length", "Длина");
    public static final OrmProductUnitType Area = new OrmProductUnitType("Area", "Площадь");
    public static final OrmProductUnitType Time = new OrmProductUnitType("Time", "Время");
    public static final OrmProductUnitType Package = new OrmProductUnitType("Package", "Упаковка");

    /**
     * Each constant passes its code, which equals the field name, and a Russian name; the
     * protected constructor limits new kinds to subclasses and this package.
     */
    protected OrmProductUnitType(String value, String name) {
        super(value, name);
    }
}
