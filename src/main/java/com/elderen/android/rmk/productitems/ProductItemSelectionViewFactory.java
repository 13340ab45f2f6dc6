/*
 * Builds and binds the cards of a product selection list. Each row is one of three kinds: a
 * catalog group, a product that is not yet in the document (the face side, with price, article and
 * stock), or a product already in the document (the back side, with quantity buttons and unit and
 * feature spinners). The item list, organization, price type, warehouse, currency and option flags
 * are not stored here. They are read on each use from the hosting fragment's parent values through
 * a weak reference. The buttons and spinners all change that shared item list and recompute
 * amounts through ProductItem.updateProductItemAmount. The spinners load their data
 * asynchronously, so their bindings and validators are attached only when loading completes.
 */
package com.elderen.android.rmk.productitems;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Lists;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A row's side is chosen on every bind by looking up whether the product is already in the
 * fragment's item list. The factory itself holds no per-row state, which is why recycled holders
 * must be reset on each bind.
 */
public class ProductItemSelectionViewFactory extends RecyclerViewFactory<ProductSelectionItem> {
    /**
     * These static fields are resolved once, when the class loads, and are then shared by every
     * instance. A later change of locale or theme does not reach them.
     */
    private static final int product_color = ContextCompat.getColor(getContext(), R.color.nat_input_text);
    private static final int red_color = ContextCompat.getColor(getContext(), R.color.error);
    private static final String msgPriceNotDefined = getContext().getString(R.string.msg_price_not_defined);
    /**
     * Held weakly so the factory does not keep a destroyed fragment alive. Every use checks for
     * null, and a cleared reference behaves exactly like having no fragment at all.
     */
    private WeakReference<OrmFragment> fragmentRef;
    /**
     * When true, bindViewHolder switches the face and back containers and the title views. When
     * false, it only fills in content and leaves visibility to whoever manages the card.
     */
    private boolean visibleManagment = true;
    /**
     * Serves as both the placeholder and the error image for product rows that have no loadable
     * picture. groupIcon below plays the same role for group rows. Both are built once per factory
     * instance.
     */
    private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    private Vibrator vibrator = (Vibrator) ElderenPlatform.instance().getContext().getSystemService(Context.VIBRATOR_SERVICE);

    /**
     * With this constructor there is no fragment. Every getter below then returns an empty list,
     * null or false, and no snackbar or dialog is shown.
     */
    public ProductItemSelectionViewFactory() {
    }

    public ProductItemSelectionViewFactory(OrmFragment fragment) {
        this();
        fragmentRef = new WeakReference<>(fragment);
    }

    public OrmFragment getFragment() {
        // Returns null both when no fragment was given and when the weak reference has been
        // cleared.
        return null != fragmentRef ? fragmentRef.get() : null;
    }

    /**
     * Returns the fragment's "productItemList" parent value, the list that every add, remove and
     * quantity change in this class edits. Without a fragment, a new empty collection is returned
     * on each call, so edits made in that state are not kept anywhere.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("productItemList");
        } else {
            return new OrmCollection<>();
        }
    }

    /**
     * Used only to resolve the VAT rate of items created by the feature validator.
     */
    private OrmOrganization getOrganization() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("organization");
        } else {
            return null;
        }
    }

    /**
     * The document price type drives the price shown on face rows and the price of newly created
     * items. When it is null, face rows always show the "price not defined" text.
     */
    private OrmPriceType getPriceType() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("priceType");
        } else {
            return null;
        }
    }

    /**
     * Used as the fallback when an item has no warehouse of its own, and as the warehouse of new
     * items.
     */
    private OrmWarehouse getWarehouse() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("warehouse");
        } else {
            return null;
        }
    }

    private OrmCurrency getCurrency() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("currency");
        } else {
            return null;
        }
    }

    /**
     * Unlike the other flags, this one defaults to true when the fragment holds no such value. It
     * is still false when there is no fragment.
     */
    private boolean isProductPriceEnabled() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isProductPriceEnabled", true);
        } else {
            return false;
        }
    }

    /**
     * Controls three things: whether face rows show a stock column, which feature query is run,
     * and which spinner view factory the features use.
     */
    private boolean isProductInStockEnabled() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isProductInStockEnabled", false);
        } else {
            return false;
        }
    }

    private boolean isAllowEditProductItemPrice() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isAllowEditProductItemPrice", false);
        } else {
            return false;
        }
    }

    private boolean isAllowEditProductItemManualDiscount() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isAllowEditProductItemManualDiscount", false);
        } else {
            return false;
        }
    }

    /**
     * Passed to every price fetch and amount recalculation in this class, so all amounts computed
     * during one bind follow the same VAT mode.
     */
    private boolean isAmountIncludeVat() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isAmountIncludeVat", false);
        } else {
            return false;
        }
    }

    /**
     * When false, the taxation-type check on newly created items is skipped entirely.
     */
    private boolean isValidateTaxationType() {
        OrmFragment fragment = getFragment();
        if (null != fragment) {
            return fragment.getParentValue("isValidateTaxationType", false);
        } else {
            return false;
        }
    }

    /**
     * Affects only binds that happen after the call. Rows already on screen keep their current
     * visibility until they are rebound.
     */
    public void enableVisibleManagment() {
        visibleManagment = true;
    }

    public void disableVisibleManagment() {
        visibleManagment = false;
    }

    /**
     * Every view type inflates the same card, which contains both the face and the back
     * containers. bindViewHolder decides which of the two is visible.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<ProductSelectionItem, ?> recyclerAdapter, ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_product_item_selection_card, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<ProductSelectionItem, ?> recyclerAdapter, final ProductSelectionItem object, RecyclerView.ViewHolder viewHolder, int position) {
        // The base class binds first. This class then overwrites the row's content.
        super.bindViewHolder(context, recyclerAdapter, object, viewHolder, position);
        final ViewHolder holder = (ViewHolder) viewHolder;

        // Group rows never consult the item list. They show only a title, an image and the sync
        // state.
        if (object.getElementType() == OrmCatalog.ElementType.GROUP) {
            if (visibleManagment) {
                holder.vwFace.setVisibility(View.VISIBLE);
                holder.vwBack.setVisibility(View.GONE);
                // The product title is made INVISIBLE rather than GONE, so it still takes up its
                // space while the separate group title is shown.
                holder.tvFaceTitle.setVisibility(View.INVISIBLE);
                holder.tvFaceTitleGroup.setVisibility(View.VISIBLE);
            }
            holder.tvFaceTitleGroup.setText(StringHelper.toString(object, R.string.unavailable));
            // The info and quantity texts are cleared because a recycled holder may still carry
            // text from a product row it showed earlier.
            holder.tvFaceInfo.setText("");
            holder.tvFaceQuantity.setText("");
            OrmFile orgImage = object.getPrimaryImage();
            // With no primary image nothing is loaded, and the group icon is shown as the
            // placeholder. Tagging with the application context groups all these requests under
            // one tag in Picasso. fit() and centerCrop() size the image to the ImageView.
            ElderenPlatform.instance().getPicasso().load(null != orgImage ? orgImage.getUri("medium") : null).tag(ElderenPlatform.instance().getContext()).stableKey(null != orgImage ? OrmHelper.extractStringId(orgImage) : "00000000-0000-0000-0000-000000000000").error(groupIcon).placeholder(groupIcon).fit().centerCrop().into(holder.ivFaceIcon);
            holder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
        } else {
            // Null feature and unit are passed for this lookup. A non-null result means the
            // product is already in the document, and the back side is bound to that exact item
            // object.
            final ProductItem productItem = ProductItem.findProductItem(getProductItemList(), object, null, null);
            if (null != productItem) {
                if (visibleManagment) {
                    holder.vwFace.setVisibility(View.GONE);
                    holder.vwBack.setVisibility(View.VISIBLE);
                }

                // Shows the product as "name (article)", with the unavailable text when there is
                // no article. parse returns null, so text typed into the view never turns back
                // into a product.
                holder.tvBackTitle.register(new OrmModelObservable<>(productItem, "product"), null, new OrmValueFormatter<OrmProduct>() {
                    @Override
                    public String viewFormat(OrmProduct p) {
                        return String.format(Locale.getDefault(), "%s (%s)",
                                StringHelper.toString(p),
                                StringHelper.toString(p.getArticle(), R.string.unavailable)
                        );
                    }

                    @Override
                    public String rawFormat(OrmProduct p) {
                        return String.format(Locale.getDefault(), "%s (%s)",
                                StringHelper.toString(p),
                                StringHelper.toString(p.getArticle(), R.string.unavailable)
                        );
                    }


                    @Override
                    public boolean isEmpty(OrmProduct object) {
                        return null == object;
                    }

                    @Override
                    public OrmProduct parse(String text) {
                        return null;
                    }
                });

                // Bound to the quantity property of the same item object that the increase and
                // decrease handlers below change.
                holder.tvBackQuantity.register(new OrmModelObservable<>(productItem, "quantity"), null, new OrmDecimalFormatter());

                // For a serial-numbered product, an increase is refused when the result would
                // exceed one. From 0 the result is 1 and is allowed. From 1 the result is 2, so a
                // snackbar is shown instead. Any other product is incremented, and its amount is
                // recomputed.
                holder.bnBackIncrease.setOnClickListener(v -> {
                    if (productItem.getProduct().isUseSerialNumbers() &&
                            productItem.getQuantity().add(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {
                        OrmFragment fragment = null != fragmentRef ? fragmentRef.get() : null;
                        if (null != fragment) {
                            Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        OrmDecimal quantity = productItem.getQuantity();
                        quantity = quantity.add(OrmDecimal.ONE);
                        productItem.setQuantity(quantity);
                        ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                    }
                });

                holder.bnBackDecrease.setOnClickListener(v -> {
                    if (productItem.getProduct().isUseSerialNumbers() &&
                            productItem.getQuantity().subtract(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {
                        OrmFragment fragment = null != fragmentRef ? fragmentRef.get() : null;
                        if (null != fragment) {
                            Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // When the decremented quantity stays above zero, it is stored and the
                        // amount is recomputed. When it reaches zero or less (for example 1
                        // becomes 0), the item is removed from the list instead.
                        OrmDecimal quantity = productItem.getQuantity();
                        quantity = quantity.subtract(OrmDecimal.ONE);
                        if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
                            productItem.setQuantity(quantity);
                            ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                        } else {
                            getProductItemList().remove(productItem);
                            OrmFragment fragment = null != fragmentRef ? fragmentRef.get() : null;
                            if (null != fragment) {
                                // The snackbar is only shown when a fragment is still attached.
                                // Without one, the item is removed and no undo is offered.
                                Snackbar snackbar = Utils.makeSnackBar(fragment.getCoordinatorLayout(), context.getString(R.string.format_msg_product_removed, StringHelper.toString(object, R.string.unavailable)), Snackbar.LENGTH_LONG);
                                snackbar.setAction(R.string.action_undo, inView -> {
                                    // Undo does not restore the old quantity. A manually weighed
                                    // product comes back with 0, and any other product with the
                                    // default quantity preference (for example 1). The item is
                                    // then appended back to the list.
                                    productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(null != productItem.getProduct() && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                    getProductItemList().add(productItem);
                                });
                                snackbar.show();
                            }
                        }
                    }
                });

                // On reload, this adapter asks the DAO for the units defined for this product. The
                // reload runs asynchronously, and the spinner is wired only in onComplete.
                final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(context, OrmProductUnit.class);
                unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                    @Override
                    public List<OrmProductUnit> select(List<OrmProductUnit> entityList) throws Exception {
                        ProductUnitDao unitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);
                        List<OrmProductUnit> unitList = unitDao.builderForProduct(object).query();
                        return unitList;
                    }
                });
                unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Any listener left on this recycled spinner by an earlier bind is dropped
                        // before the adapter is swapped in, so that listener cannot react to the
                        // new item's data.
                        holder.spBackUnit.setOnItemSelectedListener(null);
                        holder.spBackUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitAdapter, context, OrmProductUnit.class));
                        // Acts only on a real change: a non-null new unit that is a different
                        // reference from the old one. The price is then fetched again for the new
                        // unit, using the item's own price type or else the document's, and the
                        // amount is recomputed. A SQL error is only printed, and the previous
                        // price is kept.
                        holder.spBackUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
                            if (null != newValue && oldValue != newValue) {
                                try {
                                    ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                                    OrmCurrencyNumber price = productPriceDao.fetchPrice(productItem, Utils.firstNonNull(productItem.getPriceType(), getPriceType()), isAmountIncludeVat());
                                    productItem.setPrice(price);
                                    ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // On reload, the adapter lists features for this product. The list is empty when
                // the product's feature option is NotUsed, and a null option counts as using
                // features.
                final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(context, OrmProductFeature.class);
                featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                    @Override
                    public List<OrmProductFeature> select(List<OrmProductFeature> entityList) throws Exception {
                        List<OrmProductFeature> featureList = Lists.newArrayList();
                        if (object.getUseFeatureOption() == null || !object.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            ProductFeatureDao featureDao = (ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class);
                            if (isProductInStockEnabled()) {
                                // With the overall-stock preference on, stock is counted across
                                // all warehouses (null warehouse). Otherwise stock is counted for
                                // the item's warehouse, or for the document's warehouse when the
                                // item has none.
                                if (OrmPreferences.ShowOverallProductInStock.get()) {
                                    featureList = featureDao.builderByProductWithInStock(productItem.getProduct(), null).query();
                                } else {
                                    featureList = featureDao.builderByProductWithInStock(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())).query();
                                }
                            } else {
                                featureList = featureDao.builderByProduct(productItem.getProduct()).query();
                            }
                        }
                        return featureList;
                    }
                });
                // The view factory is chosen at bind time, with the same product and warehouse as
                // the query, so the stock figures shown match the rows that were listed.
                if (isProductInStockEnabled()) {
                    featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getWarehouse())));
                } else {
                    featureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                }
                featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The feature spinner is registered with no change listener. Its behaviour
                        // comes entirely from the validator added below.
                        holder.spBackFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, context, OrmProductFeature.class));
                        holder.spBackFeature.register(new OrmModelObservable<>(productItem, "feature"), null, null);
                        // Clearing first keeps a recycled holder from piling up validators from
                        // earlier binds, which would otherwise each run on a later selection.
                        holder.spBackFeature.getController().clearValueValidatorList();
                        // Picking a feature/unit pair that is not in the list yet adds a new item instead of changing the current one
                        holder.spBackFeature.getController().addValueValidator(new OrmValueValidator<OrmProductFeature>() {
                            @Override
                            public OrmValueValidator.ValidationResult validate(OrmProductFeature selectedFeature) throws Exception {
                                OrmProductUnit selectedUnit = (OrmProductUnit) holder.spBackUnit.getSelectedItem();
                                ProductItem foundProductItem = ProductItem.findProductItem(getProductItemList(), object, selectedFeature, selectedUnit);
                                if (foundProductItem == null) {
                                    try {
                                        ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
                                        ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
                                        // The new item gets a fresh random id. It takes the
                                        // document's warehouse and price type, not those of the
                                        // item being edited.
                                        ProductItem newProductItem = new ProductItem();
                                        newProductItem.setId(UUID.randomUUID());
                                        newProductItem.setProduct(object);
                                        newProductItem.setFeature(selectedFeature);
                                        newProductItem.setUnit(selectedUnit);
                                        newProductItem.setWarehouse(getWarehouse());
                                        newProductItem.setPriceType(getPriceType());
                                        newProductItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), object));
                                        // Quantity rules: a serial-numbered product gets 1.
                                        // Otherwise, if the edited item's product is weighed
                                        // manually, the quantity is 0. Otherwise it is the default
                                        // quantity preference.
                                        OrmDecimal quantity = OrmDecimal.valueOf(Integer.valueOf(object.isUseSerialNumbers() ? 1 : null != productItem.getProduct() && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue()));
                                        newProductItem.setQuantity(quantity);
                                        OrmCurrencyNumber price = productPriceDao.fetchPrice(newProductItem, getPriceType(), isAmountIncludeVat());
                                        newProductItem.setPrice(price);
                                        // The taxation type is resolved from the product, using
                                        // the default type preference and the list of available
                                        // types.
                                        OrmTaxationType productTaxationType = productDao.getProductTaxationType(object, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get());
                                        newProductItem.setTaxationType(productTaxationType);
                                        if (isValidateTaxationType()) {
                                            Set<OrmTaxationType> availableTaxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();
                                            // An empty available list means there is no
                                            // restriction. Otherwise a type that is not in the
                                            // list shows a dialog, and the item is not added.
                                            if (!availableTaxationTypeList.isEmpty() && null != newProductItem.getTaxationType() && !availableTaxationTypeList.contains(newProductItem.getTaxationType())) {
                                                OrmFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
                                                if (null != fragment) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
                                                    builder.setTitle("Ошибка СНО");
                                                    builder.setMessage(context.getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString(newProductItem.getTaxationType()), StringHelper.toString(productItem.getProduct())));
                                                    builder.setPositiveButton(R.string.action_ok, null);
                                                    builder.show();
                                                }
                                                return OrmValueValidator.ValidationResult.newInstance(false, null);
                                            }
                                        }
                                        // Amounts are computed before the price check, so an item
                                        // that gets added already has a consistent amount.
                                        ProductItem.updateProductItemAmount(newProductItem, isAmountIncludeVat());
                                        // The item is refused when prices are in use, its price is
                                        // zero or negative, and manual price changes are not
                                        // allowed. For example, a price of 0 with
                                        // AllowProductItemChangePrice off only shows a snackbar.
                                        // If any one of these conditions is false, the item is
                                        // appended and a snackbar names the product and the
                                        // feature.
                                        if (isProductPriceEnabled() && newProductItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                                            OrmFragment fragment = null != fragmentRef ? fragmentRef.get() : null;
                                            if (null != fragment) {
                                                Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            getProductItemList().add(newProductItem);
                                            OrmFragment fragment = null != fragmentRef ? fragmentRef.get() : null;
                                            if (null != fragment) {
                                                Utils.makeSnackBar(fragment.getCoordinatorLayout(), context.getString(R.string.format_msg_product_with_feature_added,
                                                        StringHelper.toString(object, R.string.unavailable),
                                                        StringHelper.toString(selectedFeature, R.string.unavailable)
                                                ), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (SQLException e) {
                                        // A SQL error while building the item is only printed.
                                        // Execution then falls through to the rejection below, so
                                        // nothing is added and the selection is still refused.
                                        e.printStackTrace();
                                    }
                                    return OrmValueValidator.ValidationResult.newInstance(false, null);
                                } else {
                                    getProductItemList().set(getProductItemList().indexOf(foundProductItem), foundProductItem);
                                    return OrmValueValidator.ValidationResult.newInstance(true, null);
                                }
                            }
                        });
                        // The feature spinner is shown only when its adapter reports more than one
                        // entry. A count of 1 hides it, and a count of 2 shows it.
                        if (holder.spBackFeature.getAdapter().getCount() > 1) {
                            holder.spBackFeature.setVisibility(View.VISIBLE);
                        } else {
                            holder.spBackFeature.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            } else {
                // The face side is for a product that is not yet in the document.
                if (visibleManagment) {
                    holder.vwFace.setVisibility(View.VISIBLE);
                    holder.vwBack.setVisibility(View.GONE);
                    holder.tvFaceTitle.setVisibility(View.VISIBLE);
                    holder.tvFaceTitleGroup.setVisibility(View.GONE);
                }
                holder.tvFaceTitle.setText(StringHelper.toString(object, R.string.unavailable));
                // A price is fetched only when the document has a price type. The lookup uses the
                // product's own unit and VAT rate, with no feature.
                OrmCurrencyNumber price = null;
                try {
                    OrmPriceType priceType = getPriceType();
                    if (null != priceType) {
                        price = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(object, priceType, object.getUnit(), null, isAmountIncludeVat(), object.getVatRate());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // A price of zero is treated the same as a missing one: the info line turns red
                // and shows the not-defined text next to the article.
                if (null != price && price.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                    holder.tvFaceInfo.setTextColor(product_color);
                    holder.tvFaceInfo.setText(String.format(Locale.getDefault(), "%1$s (%2$s)",
                            NumberHelper.currencyFormat(price, getCurrency()),
                            StringHelper.toString(object.getArticle(), R.string.unavailable)
                    ));
                } else {
                    holder.tvFaceInfo.setTextColor(red_color);
                    holder.tvFaceInfo.setText(String.format(Locale.getDefault(), "%1$s (%2$s)",
                            msgPriceNotDefined,
                            StringHelper.toString(object.getArticle(), R.string.unavailable)
                    ));
                }
                if (isProductInStockEnabled()) {
                    holder.tvFaceQuantity.setVisibility(View.VISIBLE);

                    OrmDecimal quantity;
                    // When the reservation constant is on, reserved stock is subtracted. For
                    // example, 10 in stock with 3 reserved shows 7. A result of zero or less is
                    // shown in red.
                    if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
                        quantity = object.getInStock().subtract(object.getInReserve());
                    } else {
                        quantity = object.getInStock();
                    }

                    if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
                        holder.tvFaceQuantity.setTextColor(product_color);
                    } else {
                        holder.tvFaceQuantity.setTextColor(red_color);
                    }

                    // The quantity and the product's unit are shown on two lines of the same view.
                    holder.tvFaceQuantity.setText(String.format(Locale.getDefault(), "%s\n%s",
                            NumberHelper.standartFormat(quantity),
                            StringHelper.toString(object.getUnit(), R.string.unavailable)));
                } else {
                    holder.tvFaceQuantity.setVisibility(View.GONE);
                }
                OrmFile orgImage = object.getPrimaryImage();
                // The same image loading as for groups, but with the product icon as the
                // placeholder and error image.
                ElderenPlatform.instance().getPicasso().load(null != orgImage ? orgImage.getUri("medium") : null).tag(ElderenPlatform.instance().getContext()).stableKey(null != orgImage ? OrmHelper.extractStringId(orgImage) : "00000000-0000-0000-0000-000000000000").error(elementIcon).placeholder(elementIcon).fit().centerCrop().into(holder.ivFaceIcon);
                holder.ivFaceSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));
            }
        }
    }

    /**
     * Caches the views of both sides of the card, so a single holder can show either side as
     * bindViewHolder decides.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup vwFace;
        public ViewGroup vwBack;
        ImageView ivFaceIcon;
        TextView tvFaceTitle;
        TextView tvFaceInfo;
        TextView tvFaceQuantity;
        TextView tvFaceTitleGroup;
        ImageView ivFaceSyncState;
        OrmTextView<OrmProduct> tvBackTitle;
        OrmTextView<OrmDecimal> tvBackQuantity;
        Button bnBackIncrease;
        Button bnBackDecrease;
        OrmSpinnerView<OrmProductFeature> spBackFeature;
        OrmSpinnerView<OrmProductUnit> spBackUnit;

        /**
         * The field names do not always match the layout ids: tvFaceInfo is the face subtitle
         * view, and tvFaceQuantity is the right-hand title view.
         */
        public ViewHolder(View view) {
            super(view);
            vwFace = view.findViewById(R.id.vw_face);
            vwBack = view.findViewById(R.id.vw_back);
            ivFaceIcon = view.findViewById(R.id.iv_face_icon);
            tvFaceTitle = view.findViewById(R.id.tv_face_title);
            tvFaceInfo = view.findViewById(R.id.tv_face_subtitle);
            tvFaceQuantity = view.findViewById(R.id.tv_face_title_right);
            tvFaceTitleGroup = view.findViewById(R.id.tv_face_group);
            ivFaceSyncState = view.findViewById(R.id.iv_face_sync_state);
            tvBackTitle = view.findViewById(R.id.tv_back_title);
            tvBackQuantity = view.findViewById(R.id.tv_back_quantity);
            bnBackIncrease = view.findViewById(R.id.bn_back_increase);
            bnBackDecrease = view.findViewById(R.id.bn_back_decrease);
            spBackFeature = view.findViewById(R.id.sp_back_feature);
            spBackUnit = view.findViewById(R.id.sp_back_unit);
        }
    }

    @Override
    public <T> T copy() {
        // The base class creates the copy. The fragment reference is then set by hand, so the copy
        // shares the same WeakReference object and reads its values from the same fragment.
        ProductItemSelectionViewFactory viewFactory = super.copy();
        viewFactory.fragmentRef = fragmentRef;
        return (T) viewFactory;
    }
}
