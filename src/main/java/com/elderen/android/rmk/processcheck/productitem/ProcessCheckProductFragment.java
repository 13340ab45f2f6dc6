package com.elderen.android.rmk.processcheck.productitem;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckMarkingDialog;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Screen for filling a check with products. The check and the item price type are stored on the
 * parent, so they are shared with it; the other state lives in this fragment's own keyed values.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {
    private static final int FRAGMENT_REQUEST_PROCESS = 1;
    private static final int FRAGMENT_REQUEST_CHECK_PICK_DOCUMENT_BASE = 2;
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PARTNER = 3;
    private static final int FRAGMENT_REQUEST_CHECK_PICK_LOYALTY_CARD = 4;
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PRICE_TYPE = 5;
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PENDING_CHECK = 6;

    /**
     * Each icon comes as a pair, accent for active and grey for inactive. They are built when the
     * fragment is constructed, so the platform context must already be available then.
     */
    private final IconicsDrawable iconCheckNoteActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconCheckNoteNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconPartnerInfoActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconPartnerInfoNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconLoyaltyCardActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconLoyaltyCardNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconDiscountActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconDiscountNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconDocumentBaseActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconDocumentBaseNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconCustomerOrderActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconCustomerOrderNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private final IconicsDrawable iconApplyLoyaltyPolicyActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    private final IconicsDrawable iconApplyLoyaltyPolicyNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    private AppCompatButton bnProcess;

    /**
     * Does nothing until the button exists. With no check, it shows a zero total formatted with a
     * null currency.
     */
    private void updateProcessButton() {
        if (bnProcess != null) {
            final OrmCheck ormCheck = getCheck();
            OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;
            OrmCurrency currency = null;
            if (ormCheck != null) {
                // The total is recomputed from all product items on every call, not adjusted by a
                // delta.
                amountWithVat = OrmCheck.OrmProductItem.fetchAmountWithVat(ormCheck.getProductItemList(), ormCheck.isAmountIncludeVat());
                currency = ormCheck.getCurrency();
            }
            bnProcess.setText(getString(R.string.format_process_total, NumberHelper.currencyFormat(amountWithVat, currency)));
        }
    }

    private ProductListFragment getProductListFragment() {
        return (ProductListFragment) getValue("productListFragment");
    }

    private void setProductListFragment(ProductListFragment value) {
        setValue("productListFragment", value);
    }

    private ProductItemListFragment getProductItemListFragment() {
        return (ProductItemListFragment) getValue("productItemListFragment");
    }

    private void setProductItemListFragment(ProductItemListFragment value) {
        setValue("productItemListFragment", value);
    }

    private OrmCheckType getCheckType() {
        return (OrmCheckType) getValue("checkType");
    }

    private OrmDecimal getDiscount() {
        return getValue("discount", OrmDecimal.ZERO);
    }

    private void setDiscount(OrmDecimal value) {
        setValue("discount", value);
    }

    private OrmModel getSeller() {
        return (OrmModel) getValue("seller");
    }

    private void setSeller(OrmModel value) {
        setValue("seller", value);
    }

    private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
        return (LoyaltyPolicyRepository.ResultCalculate) getValue("loyaltyPolicyApplyResult");
    }

    private void setLoyaltyPolicyApplyResult(LoyaltyPolicyRepository.ResultCalculate value) {
        setValue("loyaltyPolicyApplyResult", value);
    }

    /**
     * Parent value: clearing it here also clears it for the parent and any sibling that reads it.
     */
    private OrmPriceType getProductItemPriceType() {
        return (OrmPriceType) getParentValue("productItemPriceType");
    }

    private void setProductItemPriceType(OrmPriceType priceType) {
        setParentValue("productItemPriceType", priceType);
    }

    /**
     * The check is held by the parent under "object"; setCheck replaces the parent's check too.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    private void setCheck(OrmCheck check) {
        setParentValue("object", check);
    }

    private boolean isDisposable() {
        return getValue("disposable", false);
    }

    /**
     * False when there is no check; true as soon as it holds at least one prepayment item.
     */
    private boolean isPrepaidCheck() {
        final OrmCheck check = getCheck();
        return check != null && !check.getPrepayItemList().isEmpty();
    }

    /**
     * Пересчитывает сумму товара при изменении процента автоматической или ручной скидки
     * и обновляет кнопку проведения.
     * @see #updateProcessButton()
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemDiscountFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            // Reference comparison: a new but equal value object still triggers a recalculation.
            // This observer, like the next one, assumes a check is open, because getCheck() is
            // dereferenced.
            if (oldValue != newValue) {
                switch (key) {
                    case "auto_discount_percent":
                    case "manual_discount_percent":
                        OrmCheck.OrmProductItem.updateProductItemAmount(object, getCheck().isAmountIncludeVat());
                        break;
                }
            }
            // Runs for every key, not only the two discount keys, so any field edit refreshes the
            // total.
            updateProcessButton();
        }
    };

    /**
     * При изменении цены или количества сбрасывает результат расчёта лояльности,
     * пересчитывает сумму товара и обновляет кнопку проведения.
     * @see #updateProcessButton()
     * @see #setLoyaltyPolicyApplyResult
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemPriceQuantityFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            if (oldValue != newValue) {
                switch (key) {
                    case "quantity":
                    case "price":
                        // A loyalty result computed for the old price or quantity no longer
                        // matches the item, so it is dropped and must be recalculated.
                        setLoyaltyPolicyApplyResult(null);
                        OrmCheck.OrmProductItem.updateProductItemAmount(object, getCheck().isAmountIncludeVat());
                        break;
                }
            }
            updateProcessButton();
        }
    };

    /**
     * Выводит товар на дисплей покупателя при изменении его суммы с НДС в приходном чеке.
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemAmountWithVatFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        // Names the single key this observer listens to. The other two field observers leave it
        // unset and filter keys in their switch instead.
        @NonNull
        @Override
        public String getKey() {
            return "amount_with_vat";
        }

        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            // Requires checkType to be set; a null type throws here. Only income checks are
            // mirrored to the customer display.
            if (getCheckType().equals(OrmCheckType.Income)) {
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), object);
            }
        }
    };

    /**
     * Отслеживает добавление, изменение и удаление товаров чека: пересчитывает суммы товаров,
     * подписывается на изменения их полей, выводит данные на дисплей покупателя
     * и сбрасывает результат расчёта лояльности.
     * @see #updateProcessButton()
     * @see #setLoyaltyPolicyApplyResult
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                OrmCheck.OrmProductItem.updateProductItemAmount(change.value, getCheck().isAmountIncludeVat());

                // The item's field observers are registered only here and removed in onRemove, so
                // each item in the list is observed exactly once.
                registerObserver(change.value, productItemDiscountFieldObserver);
                registerObserver(change.value, productItemPriceQuantityFieldObserver);
                registerObserver(change.value, productItemAmountWithVatFieldObserver);

                // The marking dialog is offered only when a single item is inserted. Bulk inserts
                // skip it even for marked products.
                if (changes.size() == 1) {
                    final OrmProduct product = change.value.getProduct();
                    if (product != null && product.isMarking() && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), change.value)) {
                        // The dialog receives the item's position in the current list, so it
                        // depends on the item already being in the list.
                        final ProcessCheckMarkingDialog dialog = ProcessCheckMarkingDialog.newInstance(getCheck().getProductItemList().indexOf(change.value));
                        // Not cancelable, so the package barcodes must be dealt with before the
                        // user can continue.
                        dialog.setCancelable(false);
                        showDialog(dialog);
                    }
                }
            }

            // Only the last inserted item is shown on the customer display, not every change in
            // the batch.
            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                final ObservableList.Change<OrmCheck.OrmProductItem> change = Iterables.getLast(changes);
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), change.value);
            }

            // Any insert invalidates the loyalty result, even one that does not change the total.
            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                OrmCheck.OrmProductItem.updateProductItemAmount(change.value, getCheck().isAmountIncludeVat());
            }

            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                final ObservableList.Change<OrmCheck.OrmProductItem> change = Iterables.getLast(changes);
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), change.value);
            }

            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                // Unregistering keeps removed items from still recalculating amounts or updating
                // the display of this check.
                unregisterObserver(change.value, productItemDiscountFieldObserver);
                unregisterObserver(change.value, productItemPriceQuantityFieldObserver);
                unregisterObserver(change.value, productItemAmountWithVatFieldObserver);

                // Clears the selection at the removed item's former index. This assumes the item
                // list fragment exists.
                getProductItemListFragment().clearSelection(change.index);

                final OrmProduct product = change.value.getProduct();
                // Package barcode items tied to a removed marked product are removed with it, so
                // none are left without their product item.
                if (product != null && product.isMarking()) {
                    final OrmCollection<OrmCheck.OrmPackageBarcodeItem> removablePackageBarcodeItems = OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItemList(getCheck().getPackageBarcodeItemList(), change.value);
                    if (removablePackageBarcodeItems != null && !removablePackageBarcodeItems.isEmpty()) {
                        getCheck().getPackageBarcodeItemList().removeAll(removablePackageBarcodeItems);
                    }
                }
            }

            // After removal the display shows how many items were deleted plus the new check
            // total, not any single item.
            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                CustomerDisplayHelper.instance().displayProductItem(getResources().getQuantityString(R.plurals.deleted_items, changes.size(), changes.size()), OrmCheck.OrmProductItem.fetchAmountWithVat(getCheck().getProductItemList(), getCheck().isAmountIncludeVat()));
            }

            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }
    };

    private OrmCheck createNewCheck() {
        OrmCheck check = null;
        try {
            // Blocks the calling thread until the cash register returns a check or fails.
            check = CashRegisterHelper.instance().openCheck(getCheckType()).observeOn(Schedulers.io()).blockingGet();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();

            // On failure the error is recorded and shown only if the activity is visible and not
            // finishing. The method then returns null, and the current check stays open.
            final OrmActivity activity = getOrmActivity();
            if (activity != null && !activity.isPaused() && !activity.isFinishing()) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(StaticHelper.localizeThrowable(ex));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
        }

        if (check != null) {
            openCheck(check);
        }

        return check;
    }

    private void openCheck(OrmCheck check) {
        // Price type, loyalty result and discount belong to the previous check and are cleared
        // before the new one is installed. This keeps the new check from inheriting them.
        setProductItemPriceType(null);
        setLoyaltyPolicyApplyResult(null);
        setDiscount(OrmDecimal.ZERO);

        // Must come before updateProcessButton, which reads the check back from the parent.
        setCheck(check);
        updateProcessButton();

        // An income check with items is shown in full. Otherwise the display shows the idle text
        // from preferences, with the unavailable string as the fallback.
        if (check != null && check.getType().equals(OrmCheckType.Income) && !check.getProductItemList().isEmpty()) {
            CustomerDisplayHelper.instance().displayCheck(check);
        } else {
            CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable), Gravity.CENTER);
        }

        OrmActivity activity = getOrmActivity();
        if (check != null && activity != null && activity.getSupportActionBar() != null) {
            try {
                // A check already stored in the database is titled by its own text; an unsaved one
                // is titled by its type. If the lookup fails, the title stays unchanged.
                if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class)).idExists(check.getId())) {
                    activity.getSupportActionBar().setTitle(StringHelper.toString(check));
                } else {
                    activity.getSupportActionBar().setTitle(StringHelper.toString(check.getType()));
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // The child fragments may not exist yet, so each one is checked before it is invalidated.
        if (getProductListFragment() != null) {
            getProductListFragment().invalidate();
        }
        if (getProductItemListFragment() != null) {
            getProductItemListFragment().invalidate();
        }
    }

    /**
     * Если чек открыт по заказу покупателя, кнопка создания нового чека не отображается.
     * @param menu экземпляр меню, в которое добавляются новые кнопки
     * @param inflater объект, предназначенный для обработки файла меню и добавления новых его пунктов
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.process_check, menu);

        OrmCheck check = getCheck();
        if (check != null && check.getCustomerOrder() != null) {
            menu.removeItem(R.id.menu_new_check);
        }
    }

    /**
     * Обрабатывает события нажатия кнопок меню в {@link #onCreateOptionsMenu(Menu, MenuInflater)}.
     * По кнопке нового чека открывает новый чек того же типа.
     * @return для кнопки нового чека результат базовой обработки; для всех остальных false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens a new check of the current type. If that fails, the old check stays open and the
        // base result is still returned.
        if (item.getItemId() == R.id.menu_new_check) {
            createNewCheck();
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Передаёт нажатие «назад» сначала списку выбранных товаров, затем списку товаров.
     * @return true, если нажатие обработано
     * @see #getProductListFragment()
     * @see #getProductItemListFragment()
     */
    @Override
    public boolean onBackPressed() {
        // The base handler goes first, then the item list, then the product list. The first one
        // that handles the press stops the chain.
        boolean processed = super.onBackPressed();

        if (!processed && getProductItemListFragment() != null) {
            processed = getProductItemListFragment().onBackPressed();
        }
        if (!processed && getProductListFragment() != null) {
            processed = getProductListFragment().onBackPressed();
        }

        return processed;
    }
}
