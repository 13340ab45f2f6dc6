package com.elderen.android.rmk.processcheck.productitem;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemSelectionViewFactory;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {

	/**
	 * Product catalog grid for picking goods into the check held by the parent under "object".
	 * Each product is shown with its stock when stock tracking is on.
	 */
	public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {
		
		/**
		 * The key is built from the class's simple name, so renaming the class switches to a new
		 * key and drops the saved filter state. It defaults to false, which shows all products.
		 */
		public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference(ProductListFragment.class.getSimpleName() + ":filter:show_only_in_stock", false);

		private OrmPriceType getProductItemPriceType() {
			return (OrmPriceType) getParentValue("productItemPriceType");
		}

		private void setProductItemPriceType(OrmPriceType productItemPriceType) {
			setParentValue("productItemPriceType", productItemPriceType);
		}

		private OrmCheck getCheck() {
			return (OrmCheck) getParentValue("object");
		}

		/**
		 * A check counts as prepaid when it has any prepay lines. This assumes a check is present
		 * in the parent.
		 */
		private boolean isPrepaidCheck() {
			return !getCheck().getPrepayItemList().isEmpty();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
            setShowGroups(true);
			super.onCreate(savedInstanceState);
			
			OrmActivity activity = getOrmActivity();

			if (getCheck() != null && activity != null && activity.getSupportActionBar() != null) {

				try
				{
					CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);

					// A check already stored is titled by its own text. An unsaved one is titled
					// by its type.
					if (checkDao.idExists(getCheck().getId()))
					{
						setToolbarTitle(StringHelper.toString(getCheck()));
						activity.getSupportActionBar().setTitle(StringHelper.toString(getCheck()));
					}
					else
					{
						setToolbarTitle(StringHelper.toString(getCheck().getType()));
						activity.getSupportActionBar().setTitle(StringHelper.toString(getCheck().getType()));
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}

			OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(this.getActivity(), ProductSelectionItem.class);

			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<ProductSelectionItem, UUID>>() {
				@Override
				public QueryBuilder<ProductSelectionItem, UUID> select(QueryBuilder<ProductSelectionItem, UUID> itemQuery) throws Exception {
					Where<ProductSelectionItem, UUID> itemWhere = itemQuery.where();

					// Only products that are neither deleted nor unknown are listed.
					itemWhere.eq("deleted", false).and().eq("unknown", false);

					if (OrmPreferences.AllowProductInStock.get())
					{
						// Left-join the products with their stock totals, taken from the check's warehouse
						// unless overall stock is to be shown
						ProductSelectionItemDao productDao = (ProductSelectionItemDao) ProjectHelper.instance().getDao(ProductSelectionItem.class);
						ProductInStockDao productInStockDao = (ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class);
						
						QueryBuilder<OrmProductInStock, UUID> inStockQuery = productInStockDao.queryBuilder();

						inStockQuery.subquery();
						
						inStockQuery.selectRaw("product");
						// SQLite total() returns 0.0 rather than NULL when every value is NULL, so
						// the sums are always numeric.
						inStockQuery.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_stock", "in_stock"));
						inStockQuery.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_reserve", "in_reserve"));

						Where<OrmProductInStock, UUID> inStockWhere = inStockQuery.where();

						if (!OrmPreferences.ShowOverallProductInStock.get())
						{
							// Without a warehouse on the check, only stock rows with no warehouse
							// are counted.
							if (getCheck() != null && getCheck().getWarehouse() != null)
							{
								inStockWhere.eq("warehouse", getCheck().getWarehouse());
							}
							else
							{
								inStockWhere.isNull("warehouse");
							}
						}
						
						QueryBuilder<ProductSelectionItem, UUID> productQuery = productDao.queryBuilder();
						
						productQuery.selectColumns("id");
						productQuery.setWhere(itemWhere);

						// and() needs a clause before it. One exists only when the warehouse
						// filter was added above, so with overall stock shown the IN clause stands
						// alone.
						if (inStockWhere.getClauseStackLevel() > 0)
						{
							inStockWhere.and();
						}
						
						// This limits the stock subquery to products that pass the same
						// deleted/unknown filter as the list.
						inStockWhere.in("product", productQuery);
						
						inStockQuery.groupBy("product");
						
						if (FilterShowOnlyInStock.get()) {
							// Products whose summed stock is not above zero are dropped from the
							// subquery. The outer HAVING below then hides them.
							inStockQuery.having(String.format(Locale.getDefault(), "total(%s) > 0", "in_stock"));
						}
						
						// Price is always 0 in the list. The real price is fetched per check when
						// an item is picked.
						itemQuery.selectRaw("`product`.*",
								"ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
								"ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve", "0 as price");
						
						// The join only matches ELEMENT rows. Groups always get NULL stock
						// columns, which the ifnull above turns into 0.
						itemQuery.join("`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`", inStockQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

						// Grouping by id collapses the join back to one row per product.
						itemQuery.groupBy("id");
						
						if (FilterShowOnlyInStock.get()) {
							// Groups have no stock rows, so they are kept explicitly. This way the
							// group tree still shows while elements with no stock are hidden.
							itemQuery.having("`product`.`element_type` = 'GROUP' OR total(`product_in_stock`.`in_stock`) > 0");
						}
					}
					else
					{
						itemQuery.selectRaw("*");
						itemQuery.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_stock"));
						itemQuery.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_reserve"));
					}

					return itemQuery;
				}
			});

			adapter.setSearchingStatement(new ProductQuerySearchStatement<>());

			adapter.setViewFactory(new CheckProductItemSelectionViewFactory(this));
			adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductSelectionItem>() {
				@Override
				public void onClick(final ProductSelectionItem item, View view, int position) {
					// Clicks on groups are ignored here.
					if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
						try
						{
							final ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
							final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
							
							// If the product is already in the check, its line opens for editing
							// instead of a second line being added.
							OrmCheck.OrmProductItem productItem = OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(), item, null, null);
							
							if (productItem != null) {
								CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck());
								
								showDialog(checkProductItemFragment);
								
								return;
							}
							
							productItem = new OrmCheck.OrmProductItem();
							
							productItem.setId(UUID.randomUUID());
							productItem.setProduct(item);
							productItem.setFeature(null);
							productItem.setUnit(item.getUnit());
							productItem.setPriceType(getCheck().getPriceType());
							productItem.setVatRate(VatRateHelper.fetchVatRate(getCheck().getOrganization(), item));
							// Serial-numbered products start at 1, and manually weighed ones start
							// at 0 so the editor opens for the weight. Others use the default
							// quantity, with any fraction dropped by intValue, so a default of 2.5
							// gives 2.
							productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(item.isUseSerialNumbers() ? 1 : (item.isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue()))));
							productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
							productItem.setTaxationType(productDao.getProductTaxationType(item, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));
							
							Set<OrmTaxationType> taxationTypeSet = OrmPreferences.AvailableTaxationTypeList.get();
							
							// An empty set means no taxation-type restriction, and a null type is
							// not checked.
							if (!taxationTypeSet.isEmpty() && productItem.getTaxationType() != null && !taxationTypeSet.contains(productItem.getTaxationType())) {
								AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
								
								errorDialogBuilder.setTitle("Ошибка СНО");

								errorDialogBuilder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(productItem.getProduct())));
								
								errorDialogBuilder.setPositiveButton(R.string.action_ok, null);
								
								errorDialogBuilder.show();

								return;
							}
							
							// The amount is computed before the item is added, so list observers
							// see a complete line.
							OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
							
							// A line with zero price is added only when prices may be edited by
							// hand. Otherwise the user is told no price was found.
							if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) > 0 || OrmPreferences.AllowProductItemChangePrice.get()) {
								getCheck().getProductItemList().add(productItem);
							} else {
								Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
							}
							
							// A zero quantity means the user has to enter it, so the line editor
							// opens straight away.
							if (productItem.getQuantity().equals(OrmDecimal.ZERO)) {
								CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck());
								
								showDialog(checkProductItemFragment);
								
								return;
							}
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onLongClick(ProductSelectionItem item, View view, int position) {
					// A long press on an element opens its product card. Groups are ignored.
					if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

						Bundle bundle = new Bundle();
						
						BundleHelper.put(getActivity(), bundle, "object", item);

						Intent intent = new Intent(getContext(), ProductActivity.class);
						
						intent.putExtras(bundle);

						startActivity(intent);
					}
				}
			});

			setAdapter(adapter);
			
			setEmptyAdapter(new DefaultEmptyAdapter() {

				@Override
				public Drawable getIcon() {
					return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
				}

				@Override
				public String getTitle() {
					return getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
				}

				@Override
				public String getSubtitle() {
					return  getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();

			// Watches every line of the current check for field changes and the list itself for
			// inserts and removals.
			registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
			registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);

			registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
				@Override
				public String getKey() {
					return "object";
				}

				@Override
				public void onChange(String s, Object oldValue, Object newValue) {

					// When the parent's check is replaced, observers move from the old check's
					// lines to the new one's, then the list reloads.
					if (oldValue != null) {
						OrmCheck oldItem = (OrmCheck) oldValue;

						for (OrmCheck.OrmProductItem productItem : oldItem.getProductItemList())
						{
							unregisterObserver(productItem, productItemFieldObserver);
						}

						unregisterObserver((Observable) oldItem.getProductItemList(), productItemListObserver);
					}

					if (newValue != null) {
						OrmCheck newItem = (OrmCheck) newValue;

						registerObserver((List) newItem.getProductItemList(), productItemFieldObserver);
						registerObserver((Observable) newItem.getProductItemList(), productItemListObserver);
					}

					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}

				@Override
				public void onPut(String s, Object oldValue, Object newValue) {
					if (oldValue != null) {

						OrmCheck oldItem = (OrmCheck) oldValue;

						for (OrmCheck.OrmProductItem productItem : oldItem.getProductItemList())
						{
							unregisterObserver(productItem, productItemFieldObserver);
						}

						unregisterObserver((Observable) oldItem.getProductItemList(), productItemListObserver);
					}

					if (newValue != null) {
						registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
						registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);
					}

					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}
			});
		}

		public static class FilterDialog extends OrmDialogFragment
		{
			public static FilterDialog newInstance()
			{
				return new FilterDialog();
			}

			private boolean isProductInStockEnabled()
			{
				// This is false when the parent holds no value.
				return getParentValue("isProductInStockEnabled", Boolean.valueOf(false));
			}

			public boolean isShowOnlyInStock() {
				return (Boolean) getValue("showOnlyInStock");
			}

			public void setShowOnlyInStock(boolean isShowOnlyInStock) {
				setValue("showOnlyInStock", isShowOnlyInStock);
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				return inflater.inflate(R.layout.dialog_product_item_selection_filter, container, false);
			}

			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);

				setShowOnlyInStock(FilterShowOnlyInStock.get());

				Toolbar toolbar = view.findViewById(R.id.toolbar);

				toolbar.setTitle(R.string.msg_filter);
				toolbar.setNavigationIcon(R.drawable.ic_action_close);

				toolbar.setOnClickListener( v -> {
					getDialog().dismiss();
				});

				OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);

				// Ticking the box writes straight into the stored filter preference.
				cbShowOnlyInStock.register(new OrmMapObservable(getDataHolder(), "showOnlyInStock"), (value, value2) -> {
					FilterShowOnlyInStock.set(value2);
				}, null);

				// The stock filter makes sense only when stock tracking is on, so the box is
				// hidden otherwise.
				cbShowOnlyInStock.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Grid of the check's product lines, kept in step with the observable line list.
	 */
	public static class ProductItemListFragment extends OrmGridFragment<OrmCheck.OrmProductItem> {

		private static final int ACTIVITY_REQUEST_PRODUCT_SELECTION = 10;

		private BarcodeScannerFragment getBarcodeScannerFragment() {
			return (BarcodeScannerFragment) getValue("barcodeScannerFragment");
		}

		private void setBarcodeScannerFragment(BarcodeScannerFragment barcodeScannerFragment) {
			setValue("barcodeScannerFragment", barcodeScannerFragment);
		}

		private OrmPriceType getProductItemPriceType() {
			return (OrmPriceType) getParentValue("productItemPriceType");
		}

		private void setProductItemPriceType(OrmPriceType productItemPriceType) {
			setParentValue("productItemPriceType", productItemPriceType);
		}

		private OrmCheck getCheck() {
			return (OrmCheck) getParentValue("object");
		}

		private boolean isPrepaidCheck() {
			return !getCheck().getPrepayItemList().isEmpty();
		}

		private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {

			@Override
			public void onChange(OrmCheck.OrmProductItem productItem, String s, Object oldValue, Object newValue) {
				// Only the changed line is redrawn, located by its current index.
				getAdapter().notifyItemChanged(getCheck().getProductItemList().indexOf(productItem));
			}
		};

		private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {

			@Override
			public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {
				// New lines get a field observer so later edits to them redraw their rows.
				for (ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					registerObserver(change.value, productItemFieldObserver);
				}

				getAdapter().reload().subscribe(new DisposableReloadObserver());

				// Posted so the scroll runs after the reload. New lines are appended, so the last
				// index is where the latest one sits.
				post(() -> {
					getCurrentPage().getPageView().getRecyclerView().smoothScrollToPosition(getCheck().getProductItemList().size() - 1);
				});
			}

			@Override
			public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {
				for (final ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					getAdapter().notifyItemChanged(change.index);
				}
			}

			@Override
			public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {

				// Fetched once before the loop, since every removed line may own package barcodes.
				OrmCollection<OrmCheck.OrmPackageBarcodeItem> packageBarcodeItemList = getCheck().getPackageBarcodeItemList();

				for (final ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					unregisterObserver(change.value, productItemFieldObserver);

					getAdapter().notifyItemRemoved(change.index);

					// Package barcodes attached to the removed line go with it.
					OrmCheck.OrmPackageBarcodeItem.removePackageBarcodeItemList(packageBarcodeItemList, change.value);
				}

				// A full reload follows the per-row removals, so the adapter matches the list
				// again.
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		};

	}
}
