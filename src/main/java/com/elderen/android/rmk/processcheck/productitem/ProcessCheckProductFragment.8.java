package com.elderen.android.rmk.processcheck.productitem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemSelectionViewFactory;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.animations.FlipAnimation;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Adds scanned products and loyalty cards to the check and refreshes its UI after sync downloads.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {

    /**
     * Hardware scanner input goes through the same handler as camera scans.
     */
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Tries the product part first, then the loyalty card part, so one barcode can act as both.
     * Any early return in the product part also skips the card part. "Not found" is shown only
     * when neither matched. Any exception ends in an error dialog.
     */
    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans that arrive while a dialog is visible are dropped entirely, so the check is
            // not changed behind an open dialog.
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog != null && dialog.isVisible()) {
                return;
            }

            String barcode = event.getBarcode();
            // An empty barcode is ignored without any message.
            if (barcode == null || barcode.isEmpty()) return;

            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);

            if (parseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), 0).show();
                return;
            }

            ProjectHelper projectHelper = ProjectHelper.instance();

            ProductDao productDao = (ProductDao) projectHelper.getDao(OrmProduct.class);
            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);

            BarcodeHelper.ProductParseResult productParseResult = parseResult.getProductBarcodeParseResult();
            if (productParseResult != null && productParseResult.getProduct() != null) {
                OrmProduct product = productParseResult.getProduct();
                OrmProductFeature feature = productParseResult.getFeature();
                OrmProductUnit unit = productParseResult.getUnit();
                // With no unit in the barcode, the product's own unit is used for matching and for
                // a new line.
                if (product != null && unit == null) {
                    unit = product.getUnit();
                }
                OrmProductSeries series = productParseResult.getSeries();
                OrmSerialNumber serialNumber = productParseResult.getSerialNumber();
                MarkingCode markingCode = productParseResult.getMarkingCode();

                // A marking code already recorded anywhere in the check is rejected before any
                // line is looked up or changed, so a repeat scan leaves the check as it was.
                if (markingCode != null) {
                    if (OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItem(getCheck().getPackageBarcodeItemList(), markingCode) != null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, 0).show();
                        return;
                    }
                }
                OrmCheck.OrmProductItem productItem = null;
                // For a marked product, prefer the first matching line whose package barcode items
                // are not all listed yet. This way a new marking code fills an open slot before
                // any fallback match is tried.
                if (product.isMarking()) {
                    OrmCollection<OrmCheck.OrmProductItem> productItems = OrmCheck.OrmProductItem.findProductItemList(getCheck().getProductItemList(),
                            product, feature, unit, serialNumber);
                    OrmCollection<OrmCheck.OrmProductItem> filtered = new OrmCollection<>(Collections2.filter(productItems, i -> {
                        return !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), i);
                    }));
                    if (!filtered.isEmpty()) {
                        productItem = filtered.get(0);
                    }
                }
                if (productItem == null) {
                    // Fallback for non-marked products and for marked ones with no open slot.
                    productItem = OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(),
                            product, feature, unit, serialNumber);
                }
                if (productItem == null) {
                    productItem = new OrmCheck.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    productItem.setProduct(product);
                    productItem.setFeature(feature);
                    productItem.setUnit(unit);
                    productItem.setVatRate(VatRateHelper.fetchVatRate(getCheck().getOrganization(), product));
                    productItem.setSeries(series);
                    productItem.setSerialNumber(serialNumber);
                    productItem.setPriceType(getProductItemPriceType());
                    productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));

                    // A zero or negative price is refused unless manual price change is allowed.
                    // The return comes before the line is added, so nothing is kept.
                    if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, 0).show();
                        return;
                    }

                    // Quantity of a new line: 1 for serial-numbered products, 0 when weight is set
                    // by hand, else the default preference. intValue drops any fraction, so a
                    // default of 2.5 gives 2. A 0 here opens the item card further down.
                    productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(product.isUseSerialNumbers() ? 1 :
                            (productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()) ? 0
                                    : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                    productItem.setTaxationType(
                            productDao.getProductTaxationType(product, OrmPreferences.DefaultTaxationType.get(),
                                    OrmPreferences.AvailableTaxationTypeList.get()));
                    // An empty list of available taxation types means no restriction. A null
                    // taxation type also passes. A mismatch stops before the line is added.
                    Set<OrmTaxationType> availableTaxationTypes = OrmPreferences.AvailableTaxationTypeList.get();
                    if (!availableTaxationTypes.isEmpty() && productItem.getTaxationType() != null && !availableTaxationTypes.contains(productItem.getTaxationType())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                        builder.setTitle("Ошибка СНО");
                        builder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type,
                                StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(product)));
                        builder.setPositiveButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }
                } else if (product.isMarking() && markingCode != null
                        && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), productItem)) {
                    // An existing marked line that still has free marking slots keeps its
                    // quantity. The field-change notice is sent with the unchanged value only to
                    // wake observers. The new marking item added below stands for the extra unit.
                    productItem.notifyFieldChanged("quantity", productItem.getQuantity(), productItem.getQuantity(), true);
                } else {
                    // A serial-numbered line stays at 1 on rescan. Other lines go up by one, e.g.
                    // 2 becomes 3.
                    if (product.isUseSerialNumbers()) {
                        productItem.setQuantity(OrmDecimal.ONE);
                    } else {
                        productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                    }
                }

                // Recalculated after price and quantity are final.
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());

                // If the chosen line has no free marking slot, no marking item is recorded. Any
                // quantity or amount change made above has already been applied by then.
                if (product.isMarking() && markingCode != null) {
                    if (OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), productItem)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, 0).show();
                        return;
                    }
                    // The marking item is bound to its line by binding key and copies the line's
                    // product, feature, unit and series. The raw scanned barcode is kept alongside
                    // the parsed GTIN and serial.
                    OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = new OrmCheck.OrmPackageBarcodeItem();
                    packageBarcodeItem.setId(UUID.randomUUID());
                    packageBarcodeItem.setBindingKey(productItem);
                    packageBarcodeItem.setProduct(productItem.getProduct());
                    packageBarcodeItem.setFeature(productItem.getFeature());
                    packageBarcodeItem.setUnit(productItem.getUnit());
                    packageBarcodeItem.setSeries(productItem.getSeries());
                    packageBarcodeItem.setBarcode(barcode);
                    packageBarcodeItem.setGtin(markingCode.getGtin());
                    packageBarcodeItem.setSerial(markingCode.getSerial());
                    getCheck().getPackageBarcodeItemList().add(packageBarcodeItem);
                }

                // Only a line not yet in the check is added, so rescanning an existing line never
                // duplicates it.
                if (!getCheck().getProductItemList().contains(productItem)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), 0).show();
                    getCheck().getProductItemList().add(productItem);
                }

                // нулевое количество (например, весовой товар) — открываем карточку позиции
                if (productItem.getQuantity().equals(OrmDecimal.ZERO)) {
                    // The index is looked up after the add above, so it points at this line.
                    showDialog(CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck()));
                }
            }

            BarcodeHelper.LoyaltyCardParseResult loyaltyCardParseResult = parseResult.getLoyaltyCardBarcodeParseResult();
            if (loyaltyCardParseResult != null && loyaltyCardParseResult.getLoyaltyCard() != null) {
                OrmLoyaltyCard loyaltyCard = loyaltyCardParseResult.getLoyaltyCard();
                // A null card status counts as invalid.
                if (loyaltyCard.getStatus() == null || !loyaltyCard.getStatus().equals(OrmLoyaltyCardStatus.Valid)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                    return;
                }

                // A card whose owner is null is rejected as invalid.
                OrmLoyaltyCardKind loyaltyCardKind = (OrmLoyaltyCardKind) loyaltyCard.getOwner();
                if (loyaltyCardKind == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                    return;
                }
                if (loyaltyCardKind.getStatus() == null || !loyaltyCardKind.getStatus().equals(OrmLoyaltyCardKindStatus.Valid)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                    return;
                }
                // A null start or expiry date leaves that side open. Both are compared with the
                // current time.
                if (loyaltyCardKind.getStartedAt() != null && loyaltyCardKind.getStartedAt().isAfter(DateTime.now())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_activated, 0).show();
                    return;
                }
                if (loyaltyCardKind.getExpiredAt() != null && loyaltyCardKind.getExpiredAt().isBefore(DateTime.now())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_expired, 0).show();
                    return;
                }

                getCheck().setLoyaltyCard(loyaltyCard);

                // A personalized card sets the partner and contract from the card holder. It
                // resets every line's manual discount to zero and recomputes each amount. Other
                // cards leave the partner and discounts alone.
                if (loyaltyCardKind.isPersonalized()) {
                    getCheck().setPartner(loyaltyCard.getPartner());

                    PartnerContractDao partnerContractDao = (PartnerContractDao) projectHelper.getDao(OrmPartnerContract.class);
                    getCheck().setContract(
                            partnerContractDao.fetchApplicableContract(getCheck().getPartner(),
                                    getCheck().getOrganization(), false, partnerContractDao.getContractTypeListForCustomer(), null));

                    for (OrmCheck.OrmProductItem i : getCheck().getProductItemList()) {
                        i.setManualDiscountPercent(OrmDecimal.ZERO);
                        OrmCheck.OrmProductItem.updateProductItemAmount(i, getCheck().isAmountIncludeVat());
                    }
                }

                // Any earlier loyalty policy result is cleared once the card changes.
                setLoyaltyPolicyApplyResult(null);
            }

            // Reached after the card part, so a recognized card alone avoids the "not found"
            // message.
            if (productParseResult == null || productParseResult.getProduct() == null) {
                if (loyaltyCardParseResult == null || loyaltyCardParseResult.getLoyaltyCard() == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), 0).show();
                    return;
                }
            }
        } catch (Exception e) {
            // Without an activity the exception is swallowed with no message.
            if (getOrmActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_cant_read_barcode, StaticHelper.localizeThrowable(e)));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
        }
    }

    /**
     * Refreshes only for results of a Get command with what == 0, and only while resumed with a
     * view.
     */
    @Override
    public void onServiceCallback(final int resultCode, final Intent intent, int what, Bundle extras) {
        if (what != 0) return;
        if (!SyncService.instance().check(intent, GetCommand.class)) return;
        if (!isResumed()) return;
        View root = getView();
        if (root == null) return;

        refreshUi(root);
    }

    /**
     * Product grid whose cards reflect the check's lines. Card view holders are found by product
     * hashCode as item id.
     */
    public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {
        /**
         * The key is built from the class simple name. Defaults to false.
         */
        public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock =
                new OrmPreference.OrmBooleanPreference(ProductListFragment.class.getSimpleName() + ":filter:show_only_in_stock", false);

        // перерисовывает карточки старого и нового товара при смене товара в позиции
        private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
            // Only a change of "product" matters here. Cards that are off screen have no holder
            // and are skipped.
            @Override
            public void onChange(OrmCheck.OrmProductItem item, String field, Object oldValue, Object newValue) {
                if (field != null && field.equals("product")) {
                    CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                    CheckProductItemSelectionViewFactory.ViewHolder oldHolder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                            .getPageView().getRecyclerView().findViewHolderForItemId(oldValue.hashCode());
                    if (oldHolder != null) {
                        viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                (ProductSelectionItem) ProductListFragment.this.getAdapter().getItem(oldHolder.getBindingAdapterPosition()),
                                oldHolder, oldHolder.getBindingAdapterPosition());
                    }
                    CheckProductItemSelectionViewFactory.ViewHolder newHolder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                            .getPageView().getRecyclerView().findViewHolderForItemId(newValue.hashCode());
                    if (newHolder != null) {
                        viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                (ProductSelectionItem) ProductListFragment.this.getAdapter().getItem(newHolder.getBindingAdapterPosition()),
                                newHolder, newHolder.getBindingAdapterPosition());
                    }
                }
            }
        };

        // синхронизирует карточки товаров с изменениями списка позиций чека
        private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {
            // Rebinds the card of each changed line that has a product.
            @Override
            public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());
                        if (holder != null) {
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                    (ProductSelectionItem) ProductListFragment.this.getAdapter().getItem(holder.getBindingAdapterPosition()),
                                    holder, holder.getBindingAdapterPosition());
                        }
                    }
                }
            }

            // Binding runs with visibility management off. The card then flips from face to back
            // only if its back is hidden. Any running animation is cleared first.
            @Override
            public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    OrmProduct product = change.value.getProduct();
                    if (product != null) {
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(product.hashCode());
                        if (holder != null) {
                            viewFactory.disableVisibleManagment();
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                    (ProductSelectionItem) ProductListFragment.this.getAdapter().getItem(holder.getBindingAdapterPosition()),
                                    holder, holder.getBindingAdapterPosition());
                            viewFactory.enableVisibleManagment();
                            if (holder.itemView.getAnimation() != null) {
                                holder.itemView.clearAnimation();
                            }
                            if (holder.vwBack.getVisibility() == View.GONE) {
                                FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
                                holder.itemView.startAnimation(animation);
                            }
                        }
                    }
                }
            }

            // If another line with the same product, feature and unit remains, the card is only
            // rebound. Serial number is not part of this match. Otherwise the card flips back to
            // its face with a reversed animation.
            @Override
            public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        long itemId = change.value.getProduct().hashCode();
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(itemId);
                        if (holder != null) {
                            if (OrmCheck.OrmProductItem.findProductItem(ProductListFragment.this.getCheck().getProductItemList(),
                                    change.value.getProduct(), change.value.getFeature(), change.value.getUnit()) != null) {
                                ProductListFragment.this.getAdapter().bindViewHolder(holder, holder.getBindingAdapterPosition());
                                continue;
                            }
                            viewFactory.disableVisibleManagment();
                            ProductListFragment.this.getAdapter().bindViewHolder(holder, holder.getBindingAdapterPosition());
                            viewFactory.enableVisibleManagment();
                            FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
                            animation.reverse();
                            if (holder.itemView.getAnimation() != null) {
                                holder.itemView.clearAnimation();
                            }
                            holder.itemView.startAnimation(animation);
                        }
                    }
                }
            }
        };
    }

}
