/*
 * Reports true as soon as one product item has a product whose type equals
 * OrmProductType.GiftCard. Items without a product are skipped, and an empty list gives false.
 */
package com.elderen.android.rmk.shared.helpers;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;

import java.util.List;

public class GiftCardHelper {

    public static boolean hasGiftCardProductItem(List<OrmCheck.OrmProductItem> productItemList) {
        for (OrmCheck.OrmProductItem ormProductItem : productItemList) {
            if (ormProductItem.getProduct() != null &&
                    Objects.equal(ormProductItem.getProduct().getType(), OrmProductType.GiftCard)) {
                return true;
            }
        }
        return false;
    }
}
