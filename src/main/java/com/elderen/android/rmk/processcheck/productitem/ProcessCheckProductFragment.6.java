package com.elderen.android.rmk.processcheck.productitem;

import androidx.appcompat.app.AlertDialog;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import java.util.List;

/**
 * Keeps the product list of the current check in sync with the screen. It follows the check,
 * seller, discount and loyalty keys of the data holders and redraws when they change.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {

    @Override
    public void onResume() {
        super.onResume();

        // The event bus and sync listener added here are removed in onPause, so the two methods
        // must stay paired.
        ElderenPlatform.instance().getEventBus().register(this);

        SyncService.instance().addListener(this);

        // The activity may not hold a check yet. In that case the "object" observer below attaches
        // the item observers once a check arrives.
        if (getCheck() != null) {
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemDiscountFieldObserver);
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
            registerObserver((Observable) getCheck().getProductItemList(), (Object) productItemListObserver);
        }

        // This watches the activity's data holder, not the fragment's, so replacing the check
        // there moves the item observers to the new check.
        registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "object";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // Observers come off every item of the old check before they go onto the new one.
                // Without this, edits to a discarded check would still reach this screen.
                if (oldValue != null) {
                    OrmCheck oldCheck = (OrmCheck) oldValue;

                    for (OrmCheck.OrmProductItem productItem : oldCheck.getProductItemList()) {
                        unregisterObserver(productItem, productItemDiscountFieldObserver);
                        unregisterObserver(productItem, productItemPriceQuantityFieldObserver);
                        unregisterObserver(productItem, productItemAmountWithVatFieldObserver);
                    }

                    unregisterObserver((Observable) oldCheck.getProductItemList(), (Object) productItemListObserver);
                }

                if (newValue != null) {
                    OrmCheck newCheck = (OrmCheck) newValue;
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemDiscountFieldObserver);
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
                    registerObserver((Observable) newCheck.getProductItemList(), (Object) productItemListObserver);
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (oldValue != null) {
                    OrmCheck oldCheck = (OrmCheck) oldValue;

                    for (OrmCheck.OrmProductItem productItem : oldCheck.getProductItemList()) {
                        unregisterObserver(productItem, productItemDiscountFieldObserver);
                        unregisterObserver(productItem, productItemPriceQuantityFieldObserver);
                        unregisterObserver(productItem, productItemAmountWithVatFieldObserver);
                    }

                    unregisterObserver((Observable) oldCheck.getProductItemList(), (Object) productItemListObserver);
                }

                // This branch registers on getCheck() instead of on newValue.
                if (newValue != null) {
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemDiscountFieldObserver);
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
                    registerObserver((Observable) getCheck().getProductItemList(), (Object) productItemListObserver);
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "seller";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // Only a non-null seller triggers processing. Clearing the seller does nothing and
                // leaves any open dialog in place.
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }
        });

        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "discount";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // A missing discount counts as zero, so removing the key resets the manual
                // discount of every item.
                OrmDecimal discount = newValue == null ? OrmDecimal.ZERO : (OrmDecimal) newValue;

                OrmPartnerContract contract = getCheck().getContract();
                // The comparison uses the raw discount and limit, so both must be in the same
                // unit. The limit is multiplied by 100 only for the message: a limit of 0.15 is
                // shown as 15.
                if (contract != null && contract.isLimitManualDiscount() && discount.compareTo(contract.getManualDiscountLimit()) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.format_msg_manual_discount_limit_warning,
                            NumberHelper.roundFormat(contract.getManualDiscountLimit().multiply(OrmCurrencyNumber.valueOf(100)))));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    // Above the limit, the user only sees a warning and no item is changed.
                    return;
                }

                for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                    productItem.setManualDiscountPercent(discount);
                    // Each item's amount is recomputed right after its discount changes, using the
                    // check's VAT-inclusion flag.
                    OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                // This repeats onChange for a value put for the first time.
                OrmDecimal discount = newValue == null ? OrmDecimal.ZERO : (OrmDecimal) newValue;

                OrmPartnerContract contract = getCheck().getContract();
                if (contract != null && contract.isLimitManualDiscount() && discount.compareTo(contract.getManualDiscountLimit()) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.format_msg_manual_discount_limit_warning,
                            NumberHelper.roundFormat(contract.getManualDiscountLimit().multiply(OrmCurrencyNumber.valueOf(100)))));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    return;
                }

                for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                    productItem.setManualDiscountPercent(discount);
                    OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "loyaltyPolicyApplyResult";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // A null result strips the applied loyalty policy from the check so that stale
                // bonuses are not shown.
                if (newValue == null) {
                    LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue == null) {
                    LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onRemove(String key, Object oldValue) {
                LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        registerObserver(getCheck(), new OrmKeyValueObserver<OrmCheck, Object>() {
            @Override
            public void onChange(OrmCheck object, String property, Object oldValue, Object newValue) {
                // Only these four check properties cause a redraw. Changes to any other property
                // are ignored here.
                switch (property) {
                    case "partner":
                    case "note":
                    case "loyalty_card":
                    case "owner_id": {
                        if (getView() != null) {
                            refreshUi(getView());
                        }
                    }
                    break;
                }
            }
        });

        // This runs after all observers are in place, so the button reflects the state at resume.
        updateProcessButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
        SyncService.instance().removeListener(this);
    }

}
