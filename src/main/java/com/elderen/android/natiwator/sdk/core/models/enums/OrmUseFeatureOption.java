/*
 * Lists how product features are used (not at all, per product, per product kind, or shared with
 * another kind) as OrmEnumeration constants; OrmUsePackageOption uses the NotUsed and UseByProduct
 * codes as well.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Варианты использования характеристик товара
 */
public class OrmUseFeatureOption extends OrmEnumeration {
    public static final OrmUseFeatureOption NotUsed = new OrmUseFeatureOption("NotUsed", "Не используются");
    public static final OrmUseFeatureOption UseByProduct = new OrmUseFeatureOption("UseByProduct", "Собственные");
    public static final OrmUseFeatureOption UseByKind = new OrmUseFeatureOption("UseByKind", "Общие для вида товара");
    public static final OrmUseFeatureOption UseByAnotherKind = new OrmUseFeatureOption("UseByAnotherKind", "Общие с другим видом товара");

    protected OrmUseFeatureOption(String value, String name) {
        super(value, name);
    }
}
