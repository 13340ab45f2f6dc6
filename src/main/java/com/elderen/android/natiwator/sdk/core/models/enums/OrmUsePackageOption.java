/*
 * Lists how product packages are used (not at all, per product, or through a package set) as
 * OrmEnumeration constants, each with a code and a Russian name.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Варианты использования упаковок товара
 */
public class OrmUsePackageOption extends OrmEnumeration {
    public static final OrmUsePackageOption NotUsed = new OrmUsePackageOption("NotUsed", "Не используются");
    public static final OrmUsePackageOption UseByProduct = new OrmUsePackageOption("UseByProduct", "Собственные");
    public static final OrmUsePackageOption UseByPackageSet = new OrmUsePackageOption("UseByPackageSet", "Набор упаковок");

    protected OrmUsePackageOption(String value, String name) {
        super(value, name);
    }
}
