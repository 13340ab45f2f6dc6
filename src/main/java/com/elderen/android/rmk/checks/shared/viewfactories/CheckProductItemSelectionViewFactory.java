/*
 * Binds the rows of a product picker for a check document in a RecyclerView. Each
 * ProductSelectionItem takes one of three paths. A group shows a folder card. A product already on
 * the check shows the back panel, which edits its OrmProductItem through quantity buttons and unit
 * and feature spinners. Any other product shows the front face with price, article and stock. The
 * check and the price type are read from the owning fragment on every bind and click. Spinner
 * lists load asynchronously, and their listeners and validators are attached only after each
 * reload completes.
 */
package com.elderen.android.rmk.checks.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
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
 * One card layout serves all three row kinds. bindViewHolder picks the content per item, and copy
 * carries the fragment reference over to the new instance.
 */
public class CheckProductItemSelectionViewFactory extends RecyclerViewFactory<ProductSelectionItem> {

	/**
	 * Holds two alternative panels, vwFace and vwBack. Which one is visible is set by
	 * bindViewHolder only while visibleManagment is true.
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

		public ViewHolder(View view) {
			super(view);
			vwFace = view.findViewById(R.id.vw_face);
			vwBack = view.findViewById(R.id.vw_back);

			ivFaceIcon = view.findViewById(R.id.iv_face_icon);
			tvFaceTitle = view.findViewById(R.id.tv_face_title);
			// The subtitle view carries the price and article line, and the right-hand title view
			// carries the stock figure with its unit.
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

	/**
	 * These statics are resolved once, when the class is initialised. They are shared by all
	 * instances and are not re-read on each bind.
	 */
	private static final int product_color = ContextCompat.getColor(getContext(), R.color.nat_input_text);
	private static final int red_color = ContextCompat.getColor(getContext(), R.color.error);
	private static final String msgPriceNotDefined = getContext().getString(R.string.msg_price_not_defined);

	/**
	 * Built once per factory and reused as both the placeholder and the error image for every row
	 * this factory binds.
	 */
	private IconicsDrawable elementIcon;
	private IconicsDrawable groupIcon;
	private Vibrator vibrator;

	/**
	 * Held weakly so the factory does not keep the fragment alive. Once the fragment is collected,
	 * getFragment returns null and the snackbar and dialog branches are skipped.
	 */
	private WeakReference<OrmFragment> fragmentRef;

	/**
	 * When false, bindViewHolder only fills content. Panel and title visibility are left to
	 * whoever disabled it.
	 */
	private boolean visibleManagment;

	/**
	 * This constructor leaves fragmentRef null, so getCheck and getProductItemPriceType return
	 * null until the other constructor is used.
	 */
	public CheckProductItemSelectionViewFactory() {
		this.visibleManagment = true;

		this.elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
				.icon(CommunityMaterial.Icon.cmd_package)
				.colorRes(R.color.accent)
				.paddingRes(R.dimen.default_icon_padding)
				.sizeDp(56);
		this.groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
				.icon(CommunityMaterial.Icon.cmd_folder)
				.colorRes(R.color.accent)
				.paddingRes(R.dimen.default_icon_padding)
				.sizeDp(56);
		this.vibrator = (Vibrator) ElderenPlatform.instance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public CheckProductItemSelectionViewFactory(OrmFragment fragment) {
		this();
		this.fragmentRef = new WeakReference<OrmFragment>(fragment);
	}

	/**
	 * super.copy builds the new factory. The fragment reference is then shared, not duplicated, so
	 * the copy reads the same fragment's check. The cast to T is unchecked.
	 */
	@Override
	public <T> T copy() {
		CheckProductItemSelectionViewFactory copy = super.copy();
		copy.fragmentRef = this.fragmentRef;
		return (T)copy;
	}

	public OrmFragment getFragment() {
		return fragmentRef != null ? fragmentRef.get() : null;
	}

	/**
	 * Reads the fragment's parent value "object" as the check being edited. Returns null if there
	 * is no fragment or it has been collected.
	 */
	private OrmCheck getCheck() {
		OrmFragment fragment = getFragment();
		return fragment != null ? (OrmCheck)fragment.getParentValue("object") : null;
	}

	/**
	 * An optional price type supplied by the parent. The callers below pass it first to
	 * Utils.firstNonNull, so it takes precedence over the check's own price type.
	 */
	private OrmPriceType getProductItemPriceType() {
		OrmFragment fragment = getFragment();
		return fragment != null ? (OrmPriceType)fragment.getParentValue("productItemPriceType") : null;
	}

	public void enableVisibleManagment() {
		this.visibleManagment = true;
	}

	public void disableVisibleManagment() {
		this.visibleManagment = false;
	}

	/**
	 * itemType is not consulted. Every row inflates the same card, and bindViewHolder decides
	 * which parts are shown.
	 */
	@Override
	public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<ProductSelectionItem, ?> adapter, ViewGroup viewGroup, int itemType) {
		View view = LayoutInflater.from(context).inflate(R.layout.row_product_item_selection_card, viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolder(final Context context, final OrmRecyclerAdapter<ProductSelectionItem, ?> adapter, final ProductSelectionItem object, RecyclerView.ViewHolder baseHolder, int position) {
		super.bindViewHolder(context, adapter, object, baseHolder, position);

		// The base binding runs before this null check, so a null item keeps only what the
		// superclass set.
		if (object == null) return;

		final ViewHolder holder = (ViewHolder)baseHolder;

		// Group rows get the folder icon and the group title, and their info and quantity texts
		// are cleared so a recycled holder shows no stale product data.
		if (object.getElementType() == OrmCatalog.ElementType.GROUP) {
			if (visibleManagment) {
				holder.vwFace.setVisibility(View.VISIBLE);
				holder.vwBack.setVisibility(View.GONE);

				// The product title is made INVISIBLE, keeping its space, while product rows hide
				// the group title with GONE.
				holder.tvFaceTitle.setVisibility(View.INVISIBLE);
				holder.tvFaceTitleGroup.setVisibility(View.VISIBLE);
			}

			holder.tvFaceTitleGroup.setText(StringHelper.toString(object, R.string.unavailable));
			holder.tvFaceInfo.setText("");
			holder.tvFaceQuantity.setText("");

			OrmFile primaryImage = object.getPrimaryImage();
			// With no primary image, a null URI is loaded, so the group icon stays as the
			// placeholder. The stable key ties the cache entry to the image's id.
			ElderenPlatform.instance().getPicasso()
					.load(primaryImage != null ? primaryImage.getUri("medium") : null)
					.tag(ElderenPlatform.instance().getContext())
					.stableKey(primaryImage != null ? OrmHelper.extractStringId(primaryImage) : "00000000-0000-0000-0000-000000000000")
					.error(groupIcon)
					.placeholder(groupIcon)
					.fit()
					.centerCrop()
					.into(holder.ivFaceIcon);

			holder.ivFaceSyncState.setImageResource(
					StaticHelper.drawableForSyncState(
							object.getSyncState()
					)
			);
			return ;
		}

		// Feature and unit are passed as null. A non-null result means this product already has a
		// line on the check, and the row switches to its editing panel.
		final OrmCheck.OrmProductItem productItem = OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(), object, null, null);
		if (productItem != null) {
			if (visibleManagment) {
				holder.vwFace.setVisibility(View.GONE);
				holder.vwBack.setVisibility(View.VISIBLE);
			}

			// The title view observes the item's "product" property. parse always returns null, so
			// only display formatting is supplied.
			holder.tvBackTitle.register(new OrmModelObservable<>(productItem, "product"), null,
					new OrmValueFormatter<OrmProduct>() {
				@Override
				public String viewFormat(OrmProduct value) {
					// For a product named Milk with article A1 this gives "Milk (A1)". A missing
					// article is replaced by the unavailable string.
					return String.format(Locale.getDefault(), "%s (%s)",
							StringHelper.toString(value),
							StringHelper.toString(value.getArticle(), R.string.unavailable));
				}

				@Override
				public String rawFormat(OrmProduct value) {
					return viewFormat(value);
				}

				@Override
				public boolean isEmpty(OrmProduct value) {
					return value == null;
				}

				@Override
				public OrmProduct parse(String source) {
					return null;
				}
			});

			// The quantity text observes the item's "quantity" property, so changes made by the
			// buttons below are shown through this binding.
			holder.tvBackQuantity.register(new OrmModelObservable<>(productItem, "quantity"), null, new OrmDecimalFormatter());
			// Allowed when the product has no serial numbers, or when the new quantity would be at
			// most 1. For example, a serial product at 0 goes to 1, but at 1 it shows the limit
			// snackbar. The amount is then recomputed with the check's VAT-inclusion flag.
			holder.bnBackIncrease.setOnClickListener(v -> {
				if (!productItem.getProduct().isUseSerialNumbers() || productItem.getQuantity().add(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) <= 0) {
					productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
					OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
				} else if (fragmentRef != null) {
					OrmFragment fragment = fragmentRef.get();
					if (fragment != null) {
						Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
					}
				}
			});
			// A serial-number product whose quantity minus one still exceeds 1 gets the limit
			// snackbar. For example, at 3 the result would be 2, which is above 1. Otherwise the
			// quantity drops by one, and reaching zero removes the line: at 1 the result is 0, so
			// the item leaves the check.
			holder.bnBackDecrease.setOnClickListener(v -> {
				if (productItem.getProduct().isUseSerialNumbers() && productItem.getQuantity().subtract(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {
					if (fragmentRef != null) {
						OrmFragment fragment = fragmentRef.get();
						if (fragment != null) {
							Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_product_serial_number_quantity_limit, Snackbar.LENGTH_LONG).show();
							return ;
						}
					}
				} else {
					OrmDecimal quantity = productItem.getQuantity().subtract(OrmDecimal.ONE);
					if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
						productItem.setQuantity(quantity);
						OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
					} else {
						// The line is removed from the check's list here. The snackbar below only
						// offers undo and does not control the removal.
						getCheck().getProductItemList().remove(productItem);

						if (fragmentRef != null) {
							OrmFragment fragment = fragmentRef.get();
							if (fragment != null) {
								Snackbar snackbar = Utils.makeSnackBar(
									fragment.getCoordinatorLayout(),
									context.getString(R.string.format_msg_product_removed, StringHelper.toString(object, R.string.unavailable)),
									Snackbar.LENGTH_LONG);
								// Undo does not restore the previous quantity. It sets 0 for
								// manually weighed products, otherwise the default quantity
								// preference, recomputes the amount and appends the same instance
								// to the end of the list.
								snackbar.setAction(R.string.action_undo, $ -> {
									productItem.setQuantity(
										OrmDecimal.valueOf(Integer.valueOf(
											productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()
												? 0 //Если вес можно вводить руками, то при повторном добавлении товара количество должно быть 0
												: OrmPreferences.DefaultProductItemQuantity.get().intValue()
										))
									);
									OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
									getCheck().getProductItemList().add(productItem);
								});
								snackbar.show();
							}
						}
					}
				}
			});

			// Lists only this product's units via builderForProduct. The spinner is wired in
			// onComplete, after the query finishes.
			final OrmListSpinnerAdapter productUnitAdapter = new OrmListSpinnerAdapter<>(context, OrmProductUnit.class);
			productUnitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
				@Override
				public List<OrmProductUnit> select(List<OrmProductUnit> value) throws Exception {
					ProductUnitDao dao = ProjectHelper.instance().getDao(OrmProductUnit.class);
					return dao.builderForProduct(object).query();
				}
			});

			productUnitAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			productUnitAdapter.reload().subscribe(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					// Any listener left from an earlier bind of this recycled holder is dropped
					// before the adapter is replaced.
					holder.spBackUnit.setOnItemSelectedListener(null);
					holder.spBackUnit.setAdapter(
							new OrmNothingSelectedSpinnerAdapter(productUnitAdapter, context, OrmProductUnit.class));
					// Binds the spinner to the item's "unit" property. On a change the price is
					// fetched again for the check and item, then the amount is recomputed. On
					// SQLException both keep their previous values.
					holder.spBackUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
						try {
							ProductPriceDao dao = ProjectHelper.instance().getDao(OrmProductPrice.class);
							productItem.setPrice(dao.fetchPrice(getCheck(), productItem));
							OrmCheck.OrmProductItem.updateProductItemAmount(productItem,  getCheck().isAmountIncludeVat());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}, null);
				}

				@Override
				public void onError(Throwable e) {

				}
			});

			// Returns an empty list when the product's feature option is NotUsed. When stock is
			// enabled, features come with stock figures, either across all warehouses (null) or
			// for the check's warehouse. Otherwise the plain per-product list is returned.
			final OrmListSpinnerAdapter productFeatureAdapter = new OrmListSpinnerAdapter<>(context, OrmProductFeature.class);
			productFeatureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
				@Override
				public List<OrmProductFeature> select(List<OrmProductFeature> value) throws Exception {
					if (object.getUseFeatureOption() != null && object.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
						return Lists.newArrayList();
					}
					ProductFeatureDao dao = ProjectHelper.instance().getDao(OrmProductFeature.class);
					if (OrmPreferences.AllowProductInStock.get()) {
						if (OrmPreferences.ShowOverallProductInStock.get()) {
							return dao.builderByProductWithInStock(productItem.getProduct(), null).query();
						}
						return dao.builderByProductWithInStock(productItem.getProduct(), getCheck().getWarehouse()).query();
					}
					return dao.builderByProduct(productItem.getProduct()).query();
				}
			});
			// The view factory follows the same stock preference as the query, so stock rows are
			// rendered with per-feature stock for the check's warehouse.
			if (OrmPreferences.AllowProductInStock.get()) {
				productFeatureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), getCheck().getWarehouse()));
			} else {
				productFeatureAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			}
			productFeatureAdapter.reload().subscribe(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					holder.spBackFeature.setAdapter(
							new OrmNothingSelectedSpinnerAdapter(productFeatureAdapter, context, OrmProductFeature.class));
					// No change listener is given. Clearing the validator list before adding one
					// keeps re-binds of a recycled holder from stacking validators.
					holder.spBackFeature.register(new OrmModelObservable<>(productItem, "feature"), null, null);
					holder.spBackFeature.getController().clearValueValidatorList();
					// Picking a feature is handled inside validation. The currently selected unit
					// and the chosen feature are used to look for an existing line. If none
					// exists, a new line may be added to the check and false is returned. If one
					// exists, true is returned.
					holder.spBackFeature.getController().addValueValidator(new OrmValueValidator<OrmProductFeature>() {
						@Override
						public OrmValueValidator.ValidationResult validate(OrmProductFeature value) throws Exception {
							OrmProductUnit unit = (OrmProductUnit)holder.spBackUnit.getSelectedItem();

							OrmCheck.OrmProductItem existsProductItem =
									OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(), object, value, unit);

							if (existsProductItem == null) {
								try {
									ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);
									ProductPriceDao priceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);

									// A new line gets a random id, this product, the chosen
									// feature and unit, the override price type or else the
									// check's, and a VAT rate from the check's organization and
									// the product.
									OrmCheck.OrmProductItem newProductItem = new OrmCheck.OrmProductItem();
									newProductItem.setId(UUID.randomUUID());
									newProductItem.setProduct(object);
									newProductItem.setFeature(value);
									newProductItem.setUnit(unit);
									newProductItem.setPriceType(Utils.firstNonNull(
											getProductItemPriceType(),
											getCheck().getPriceType()
									));
									newProductItem.setVatRate(
											VatRateHelper.fetchVatRate(getCheck().getOrganization(), object)
									);
									// Quantity is 1 for serial-number products, 0 when weight can
									// be entered manually, and the default quantity preference
									// otherwise. For example, with a default of 1, a plain product
									// starts at 1.
									newProductItem.setQuantity(
										OrmDecimal.valueOf(Integer.valueOf(
											object.isUseSerialNumbers() ? 1 : //При работе с серийными номерами количество не может быть больше 1
												productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()
												? 0 //Если вес можно вводить руками, то при повторном добавлении товара количество должно быть 0
													: OrmPreferences.DefaultProductItemQuantity.get().intValue()
										))
									);
									newProductItem.setPrice(priceDao.fetchPrice(getCheck(), newProductItem));
									// The taxation type comes from the product, with the preferred
									// default and the available list passed in.
									newProductItem.setTaxationType(productDao.getProductTaxationType(object, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));

									//Проверка Списка доступных сиситем налогообложения
									Set<OrmTaxationType> taxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();
									// An empty available list imposes no limit. If the list is
									// non-empty and the new line's type is set but not in it, a
									// dialog is shown, and false is returned before anything is
									// added.
									if (!taxationTypeList.isEmpty() && (newProductItem.getTaxationType() != null) && !taxationTypeList.contains(newProductItem.getTaxationType())) {
										if (fragmentRef != null) {
											OrmFragment fragment = fragmentRef.get();
											if (fragment != null) {
												AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
												builder.setTitle("Ошибка СНО");
												builder.setMessage(context.getString(R.string.format_msg_wrong_product_taxation_type,
														StringHelper.toString(productItem.getTaxationType()),
														StringHelper.toString(productItem.getProduct())));
												builder.setPositiveButton(R.string.action_ok, null);
												builder.show();
											}
										}
										return OrmValueValidator.ValidationResult.newInstance(false, null);
									}
									// The amount is computed before the price check, so the line
									// is complete if it is added.
									OrmCheck.OrmProductItem.updateProductItemAmount(newProductItem,  getCheck().isAmountIncludeVat());

									// A price of zero or less blocks the line unless price editing
									// is allowed. For example, a price of 0 with that preference
									// off shows only the snackbar, and nothing is added.
									if ((newProductItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) && !OrmPreferences.AllowProductItemChangePrice.get()) {
										if (fragmentRef != null) {
											OrmFragment fragment = fragmentRef.get();
											if (fragment != null) {
												Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_price_type_not_found,Snackbar.LENGTH_SHORT).show();
											}
										}
									} else {

										getCheck().getProductItemList().add(newProductItem);

										if (fragmentRef != null) {
											OrmFragment fragment = fragmentRef.get();
											if (fragment != null) {
												Utils.makeSnackBar(fragment.getCoordinatorLayout(),
														context.getString(
																R.string.format_msg_product_with_feature_added,
																StringHelper.toString(object, R.string.unavailable),
																StringHelper.toString(value, R.string.unavailable)),
														Snackbar.LENGTH_LONG).show();
											}
										}
									}

									// Returned whether the new line was added or blocked by price.
									// The spinner's own item is not given this feature.
									return OrmValueValidator.ValidationResult.newInstance(false, null);
								} catch (SQLException e) {
									// The exception is printed and control falls through to the
									// false result at the end.
									e.printStackTrace();
								}
							} else {
								// The found line is written back at its own index and true is
								// returned for the chosen feature.
								getCheck().getProductItemList().set(getCheck().getProductItemList().indexOf(existsProductItem), existsProductItem);
								return OrmValueValidator.ValidationResult.newInstance(true, null);
							}
							return OrmValueValidator.ValidationResult.newInstance(false, null);
						}
					});
				}

				@Override
				public void onError(Throwable e) {

				}
			});
			return ;
		}

		// This path handles products not yet on the check. They show the front face with the
		// product title.
		if (visibleManagment) {
			holder.vwFace.setVisibility(View.VISIBLE);
			holder.vwBack.setVisibility(View.GONE);

			holder.tvFaceTitle.setVisibility(View.VISIBLE);
			holder.tvFaceTitleGroup.setVisibility(View.GONE);
		}

		holder.tvFaceTitle.setText(StringHelper.toString(object, R.string.unavailable));

		OrmCurrencyNumber price = null;
		try {
			// Without either price type, price stays null and the row shows the price-not-defined
			// text.
			OrmPriceType priceType = Utils.firstNonNull(getProductItemPriceType(), getCheck().getPriceType());
			if (priceType != null) {
				ProductPriceDao dao = ProjectHelper.instance().getDao(OrmProductPrice.class);
				// Looks up the price for the product's own unit, with the check's VAT-inclusion
				// flag and the product's VAT rate.
				price = dao.fetchPrice(object, priceType, object.getUnit(), null, getCheck().isAmountIncludeVat(), object.getVatRate());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Only a positive price is shown, as "price (article)". A null, zero or negative price
		// shows the red not-defined message with the article instead.
		if (price != null && price.compareTo(OrmCurrencyNumber.ZERO) > 0) {
			holder.tvFaceInfo.setTextColor(product_color);
			holder.tvFaceInfo.setText(
				String.format(Locale.getDefault(), "%1$s (%2$s)",
						NumberHelper.currencyFormat(price, getCheck().getCurrency()),
						StringHelper.toString(object.getArticle(), R.string.unavailable)));
		} else {
			holder.tvFaceInfo.setTextColor(red_color);
			holder.tvFaceInfo.setText(
				String.format(Locale.getDefault(), "%1$s (%2$s)",
						msgPriceNotDefined,
						StringHelper.toString(object.getArticle(), R.string.unavailable)));
		}

		// Stock is shown only when the preference allows it. The figure and the unit sit on two
		// lines.
		if (OrmPreferences.AllowProductInStock.get()) {
			holder.tvFaceQuantity.setVisibility(View.VISIBLE);

			//Если товар может храниться в резерве, то вытаскиваем его фактический остаток
			OrmDecimal inStock = ConstantDao.getPredefinedConstant("AllowProductReservation", false) ?
					object.getInStock().subtract(object.getInReserve()) : object.getInStock();

			// A stock of zero or less is shown in the error colour.
			if (inStock.compareTo(OrmDecimal.ZERO) > 0) {
				holder.tvFaceQuantity.setTextColor(product_color);
			} else {
				holder.tvFaceQuantity.setTextColor(red_color);
			}
			holder.tvFaceQuantity.setText(
					String.format(Locale.getDefault(),
							"%s\n%s",
							NumberHelper.standartFormat(inStock),
							StringHelper.toString(object.getUnit(), R.string.unavailable)));
		} else {
			holder.tvFaceQuantity.setVisibility(View.GONE);
		}


		// Same image loading as for groups, but with the package icon as placeholder and error
		// image.
		OrmFile primaryImage = object.getPrimaryImage();
		ElderenPlatform.instance().getPicasso()
				.load(primaryImage != null ? primaryImage.getUri("medium") : null)
				.tag(ElderenPlatform.instance().getContext())
				.stableKey(primaryImage != null ? OrmHelper.extractStringId(primaryImage) : "00000000-0000-0000-0000-000000000000")
				.error(elementIcon)
				.placeholder(elementIcon)
				.fit()
				.centerCrop()
				.into(holder.ivFaceIcon);

		// Both group and product rows end with the same sync-state icon, derived from the item's
		// sync state.
		holder.ivFaceSyncState.setImageResource(
				StaticHelper.drawableForSyncState(
						object.getSyncState()
				)
		);
	}
}
