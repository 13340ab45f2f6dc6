package com.elderen.android.rmk.processcheck.productitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemViewFactory;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckMarkingDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckUnknownProductDialog;
import com.elderen.android.rmk.productitems.ProductItemSelectionActivity;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener
{

    /**
     * This is the grid of the check's product items. The list always comes from getCheck(), and
     * its entries are edited, deleted or bulk-replaced through the parent fragment's dialogs and
     * the selection screen.
     */
    public static class ProductItemListFragment extends OrmGridFragment<OrmCheck.OrmProductItem>
    {
        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
            // The root view copies the fragment's enabled state once, when it is inflated.
            view.setEnabled(isEnabled());
            return view;
        }

        @Override
        public boolean onBackPressed()
        {
            // The base fragment gets first chance at the back press. Only when it does not consume
            // it does a visible scanner dialog get dismissed, and the press then counts as
            // handled.
            boolean superResult = super.onBackPressed();
            if (!superResult)
            {
                if (getBarcodeScannerFragment() != null)
                {
                    if (getBarcodeScannerFragment()
                            .isVisible())
                    {
                        getBarcodeScannerFragment()
                                .dismissDialog();
                        return true;
                    }
                }
            }
            return superResult;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Получаем активити
            OrmActivity ormActivity = getOrmActivity();
            // Если "документ" задан
            if (getCheck() != null)
            {
                if (ormActivity != null && ormActivity.getSupportActionBar() != null)
                {
                    try
                    {
                        // A check already stored in the database is titled by its own string. A
                        // check whose id is not stored yet is titled by its type. On SQLException
                        // the error is only printed and both titles stay as they were.
                        if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class))
                                .idExists(getCheck().getId()))
                        {
                            setToolbarTitle(StringHelper.toString(getCheck()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck()));
                        }
                        else
                        {
                            setToolbarTitle(StringHelper.toString(getCheck().getType()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck().getType()));
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }

                // Регистрируем наблюдателей
                registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
                // Two observers are needed. The field observer is registered through the List cast
                // to watch each item's fields, and the list observer watches items being added or
                // removed.
                registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);
            }
            // Регистрируем наблюдателей
            registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>()
            {
                @Override
                public void onPut(String key, Object oldObject, Object newObject)
                {
                    clearSelections();
                    if (oldObject != null)
                    {
                        for (OrmCheck.OrmProductItem productItem : ((OrmCheck) oldObject).getProductItemList())
                        {
                            unregisterObserver(productItem, productItemFieldObserver);

                        }
                        unregisterObserver((Observable) ((OrmCheck) oldObject).getProductItemList(),
                                productItemListObserver);

                    }
                    if (newObject != null)
                    {
                        registerObserver((List) getCheck().getProductItemList(),
                                productItemFieldObserver);
                        registerObserver((Observable) getCheck().getProductItemList(),
                                productItemListObserver);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }

                @Override
                public String getKey()
                {
                    // Only changes under the "object" key reach this observer.
                    return "object";
                }

                @Override
                public void onChange(String key, Object oldObject, Object newObject)
                {
                    clearSelections();
                    if (oldObject != null)
                    {
                        for (OrmCheck.OrmProductItem productItem : ((OrmCheck) oldObject).getProductItemList())
                        {
                            unregisterObserver(productItem, productItemFieldObserver);

                        }
                        unregisterObserver((Observable) ((OrmCheck) oldObject).getProductItemList(),
                                productItemListObserver);

                    }
                    if (newObject != null)
                    {
                        registerObserver((List) ((OrmCheck) newObject).getProductItemList(), productItemFieldObserver);
                        registerObserver((Observable) ((OrmCheck) newObject).getProductItemList(), productItemListObserver);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Получаем активити
            OrmActivity ormActivity = getOrmActivity();
            // Если "документ" задан
            if (getCheck() != null)
            {
                if (ormActivity != null && ormActivity.getSupportActionBar() != null)
                {
                    try
                    {
                        if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class))
                                .idExists(getCheck().getId()))
                        {
                            setToolbarTitle(StringHelper.toString(getCheck()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck()));
                        }
                        else
                        {
                            setToolbarTitle(StringHelper.toString(getCheck().getType()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck().getType()));
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
            // Создаем адаптер
            OrmListRecyclerAdapter<OrmCheck.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmCheck.OrmProductItem.class);
            // Переопределяем фабрику
            adapter.setViewFactory(new CheckProductItemViewFactory(this));
            // Переопределяем метод выборки
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmProductItem>>()
            {
                @Override
                public List<OrmCheck.OrmProductItem> select(List<OrmCheck.OrmProductItem> list)
                {

                    // The adapter reads the check's live list directly. With no check it gets an
                    // empty list, so the empty-state view is shown.
                    OrmCheck check = getCheck();
                    if (check != null)
                    {
                        return check.getProductItemList();
                    }
                    return new ArrayList<>();
                }
            });
            adapter.getViewFactory()
                    .registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck.OrmProductItem>()
                    {
                        @Override
                        public void onClick(
                                final OrmCheck.OrmProductItem o,
                                View rootView,
                                int position)
                        {
                            // An item without a product skips the marking check and opens the
                            // editor.
                            if (o.getProduct() != null)
                            {
                                // A marking product whose package barcodes are not all listed
                                // opens the marking dialog instead of the item editor. The dialog
                                // is not cancelable, so it can only be left through its own
                                // buttons. The index comes from indexOf, which is the first equal
                                // item in the check's list, not the adapter position.
                                if (o.getProduct().isMarking() && !OrmCheck.OrmPackageBarcodeItem
                                        .isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), o))
                                {
                                    ProcessCheckMarkingDialog processCheckMarkingDialog = ProcessCheckMarkingDialog
                                            .newInstance(getCheck().getProductItemList().indexOf(o));
                                    processCheckMarkingDialog.setCancelable(false);
                                    showDialog(processCheckMarkingDialog);
                                    return;
                                }
                            }

                            // The item editor is shown through the parent fragment, which must be
                            // an OrmFragment, and gets the adapter position.
                            CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(position,
                                    isPrepaidCheck());
                            ((OrmFragment) getParentFragment()).showDialog(checkProductItemFragment);
                        }
                    });
            setActionModeAdapter(new DeleteActionAdapter(() ->
            {
                final List<OrmCheck.OrmProductItem> productItemList = getSelectedItems();
                getCheck().getProductItemList().removeAll(productItemList);

                // Информируем пользователя.
                final Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(),
                        getString(R.string.format_msg_bulk_removed, productItemList.size()), Snackbar.LENGTH_LONG);
                // Undo re-adds the same removed objects, but appends them to the end of the list.
                // Their earlier positions are not kept.
                snackbar.setAction(R.string.action_undo, v -> getCheck().getProductItemList().addAll(productItemList));
                snackbar.show();
            }));
            // Устанавливаем адаптер
            setAdapter(adapter);
            // Переопределяем фабрику "пустой коллекции"
            setEmptyAdapter(new DefaultEmptyAdapter()
            {
                @Override
                public Drawable getIcon()
                {
                    return new IconicsDrawable(ElderenPlatform.instance()
                                                       .getContext())
                            .icon(CommunityMaterial.Icon.cmd_package)
                            .color(getColor())
                            .sizeDp(100);
                }

                @Override
                public String getTitle()
                {
                    return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
                }

                @Override
                public String getSubtitle()
                {
                    return getString(R.string.msg_check_product_items_empty);
                }
            });

            // The preferences are read once in onCreate. Changing one affects the action list only
            // when the fragment is created again.
            if (OrmPreferences.AllowFreePrice.get())
            {
                // Добавляем кнопку - добавляет товар произ.цены
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_unknown_product);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        // The unknown-product dialog is shown through the parent, which must be a
                        // ProcessCheckProductFragment. With no parent, nothing happens.
                        ProcessCheckProductFragment parentFragment = (ProcessCheckProductFragment) getParentFragment();
                        if (parentFragment != null)
                        {
                            parentFragment.showDialog(new ProcessCheckUnknownProductDialog());
                        }
                    }
                });
            }

            if (OrmPreferences.AllowCameraScan.get())
            {
                // Добавляем кнопку - добавить товар с помощью камеры
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_scan_product_barcode);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        // One scanner fragment is created on first use and reused afterwards.
                        // onBackPressed dismisses that same instance.
                        if (getBarcodeScannerFragment() == null)
                        {
                            setBarcodeScannerFragment(new BarcodeScannerFragment());
                        }
                        showDialog(getBarcodeScannerFragment());
                    }
                });
            }

            if (OrmPreferences.AllowProductItemSelection.get())
            {
                // Добавляем кнопку - Массовый выбор товара
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_product_selection);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        final OrmCheck check = getCheck();
                        if (check != null)
                        {
                            Bundle bundle = new Bundle();
                            // Кладем список используемых товаров.
                            BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromCheckProductItemList(check.getProductItemList()));
                            // Кладем организацию.
                            BundleHelper.put(getActivity(), bundle, "organization", check.getOrganization());
                            // A price type supplied to this fragment takes priority over the one
                            // in the check header.
                            if (getProductItemPriceType() != null)
                            {
                                // Если передан приоритетный вид цен, кладем его.
                                BundleHelper.put(getActivity(), bundle, "priceType", getProductItemPriceType());
                            }
                            else
                            {
                                // Кладем вид цен, текущий в шапке документа.
                                BundleHelper.put(getActivity(), bundle, "priceType", check.getPriceType());
                            }
                            // Кладем склад.
                            BundleHelper.put(getActivity(), bundle, "warehouse", check.getWarehouse());
                            // Кладем валюту.
                            BundleHelper.put(getActivity(), bundle, "currency", check.getCurrency());
                            // Кладем - показывать остатки или нет.
                            BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", OrmPreferences.AllowProductInStock.get());
                            // Кладем - разрешить ли редактирование цены в позиции.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                            // Кладем - разрешить ли ручную скидку в позиции.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
                            // Кладем - разрешить ли редактирование склада.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", false);
                            // Кладем - включает ли сумма НДС.
                            BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", check.isAmountIncludeVat());
                            // Кладем - выводить ли данные на второй экран.
                            BundleHelper.put(getActivity(), bundle, "isUseCustomerDisplay", check.getType().equals(OrmCheckType.Income));
                            // Кладем - проверять ли тип налогообложения.
                            BundleHelper.put(getActivity(), bundle, "isValidateTaxationType", true);
                            // Создаем интент.
                            Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                            // Присоединяем к нему данные.
                            intent.putExtras(bundle);
                            // Запускаем активити.
                            startActivityForResult(intent, 10);
                        }
                        else
                        {
                            // With no check there is nothing to pass to the selection screen, so
                            // the user is only told.
                            final Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_invalid, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    }
                });
            }
        }

        @Override
        public void onFragmentResult(
                int requestCode,
                int resultCode,
                OrmMap<String, Object> result)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (requestCode == 10)
                {
                    List<ProductItem> productItems = (List<ProductItem>) result.unsafeGet("object");

                    if (productItems != null)
                    {
                        for (ProductItem item : productItems)
                        {
                            // Items still without a manual discount take the parent's "discount"
                            // percent, and items that already have one keep it. With a parent
                            // discount of 5, an item at 0 becomes 5 and an item at 10 stays 10. A
                            // parent discount of 0 leaves every item as it is.
                            if (item.getManualDiscountPercent().compareTo(OrmDecimal.ZERO) == 0 && getDiscount()
                                    .compareTo(OrmDecimal.ZERO) != 0)
                            {
                                item.setManualDiscountPercent(getDiscount());
                            }
                        }
                        // The selection screen was handed the whole current list, so its result
                        // replaces the check's list outright rather than being merged into it. A
                        // null result leaves the check untouched.
                        getCheck().getProductItemList().clear();
                        getCheck().getProductItemList().addAll(ProductItemDao.toCheckProductItemList(productItems));
                    }
                }
            }
            else
            {
                // A non-OK result from the selection screen restores the customer display. It
                // shows the check only for a non-empty Income check, and otherwise the configured
                // idle text. An OK result does not touch the display here.
                if (requestCode == 10)
                {
                    // Here the check is expected to be present.
                    if (getCheck().getType().equals(OrmCheckType.Income) && !getCheck().getProductItemList().isEmpty())
                    {
                        CustomerDisplayHelper.instance().displayCheck(getCheck());
                    }
                    else
                    {
                        CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(),
                                R.string.unavailable), Gravity.CENTER);
                    }
                }

                // An "exception" entry is shown for any non-OK result, whatever the request code.
                // Without an attached activity it can only be printed.
                Throwable ex = (Throwable) result.unsafeGet("exception");
                if (ex != null)
                {
                    if (getActivity() != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(StaticHelper.localizeThrowable(ex));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                    else
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * This returns the parent's "discount" value. It is zero when there is no parent or the
         * value is missing.
         */
        private OrmDecimal getDiscount()
        {
            OrmDecimal discountPercent = OrmDecimal.ZERO;
            OrmFragment fragment = (OrmFragment) getParentFragment();
            if (fragment != null)
            {
                discountPercent = fragment.getValue("discount", OrmDecimal.ZERO);
            }
            return discountPercent;
        }
    }

}
