/*
 * Lists product features in a grid, optionally narrowed to one owner and optionally used to pick a
 * feature for the calling activity. onCreate builds the adapter: its select statement hides
 * deleted rows and, if the parent supplies an "owner", keeps only that owner's features. Click
 * observers either return the picked element or open a detail screen. When ProductFeatureDao
 * allows creation, a create action makes a new element for the current owner and group and opens
 * it for a result. A successful create result or a finished GetCommand sync reloads the adapter,
 * and onCreateView wraps the base grid in fragment_list.
 */
package com.elderen.android.rmk.productfeatures.productfeaturelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productfeatures.productfeature.ProductFeatureActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.UUID;

public class ProductFeatureListFragment extends OrmGridFragment<OrmProductFeature> {
	
	// Constants
	
	private final static int ACTIVITY_REQUEST_CREATE = 0;

	// Data Processing region
	
	@SuppressWarnings("unchecked")
	private <T extends OrmCatalog> T getOwner() {
		// Unchecked cast: T is whatever the caller assigns to, so a stored value of another type
		// fails with ClassCastException at that assignment.
		return (T) getParentValue("owner");
	}
	
	private boolean isSelection() {
		// Defaults to false when no "selection" value is present, so plain browsing is the default
		// mode.
		return (boolean) getParentValue("selection", false);
	}
	
	// Override region
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OrmQueryRecyclerAdapter<OrmProductFeature> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductFeature.class);
		adapter.setViewFactory(new CatalogViewFactory<>());
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductFeature>() {
			@Override
			public void onClick(OrmProductFeature productFeature, View view, int position) {
				// Only ELEMENT rows respond to a plain click here; rows of any other element type
				// do nothing in this handler.
				if (productFeature.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
					Bundle bundle = new Bundle();
					
					BundleHelper.put(null, bundle, "object", productFeature);
					
					// In selection mode the chosen feature goes back to the caller as a RESULT_OK
					// extra under "object" and the hosting activity closes.
					if (isSelection()) {
						Intent intent = new Intent();
						
						intent.putExtras(bundle);
						
						getOrmActivity().setResult(Activity.RESULT_OK, intent);
						getOrmActivity().finish();
					} else {
						Intent intent = new Intent(getActivity(), ProductFeatureActivity.class);
						
						intent.putExtras(bundle);
						
						startActivity(intent);
					}
				}
			}
			
			@Override
			public void onLongClick(OrmProductFeature productFeature, View view, int position) {
				Bundle bundle = new Bundle();
				
				BundleHelper.put(null, bundle, "object", productFeature);
				
				Intent intent;

				// Long click opens elements in ProductFeatureActivity and any other row type in
				// CatalogGroupDetailActivity.
				if (productFeature.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
					intent = new Intent(getActivity(), ProductFeatureActivity.class);
				} else {
					intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
				}

				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		});
		adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductFeature, UUID>>() {
			@Override
			public QueryBuilder<OrmProductFeature, UUID> select(QueryBuilder<OrmProductFeature, UUID> builder) throws Exception {
				// Builds "deleted = false", and with an owner adds "AND owner_type = <simple class
				// name> AND owner_id = <id>"; an OrmProduct owner gives owner_type "OrmProduct".
				// Without an owner, non-deleted features of every owner are listed.
				Where<OrmProductFeature, UUID> where = builder.where();

				where.eq("deleted", false);

				OrmCatalog owner = getOwner();

				if (owner != null) {
					where.and().eq("owner_type", owner.getClass().getSimpleName());
					where.and().eq("owner_id", owner.getId());
				}

				return builder;
			}
		});
		adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
		
		setShowGroups(true);
		
		setAdapter(adapter);
		
		setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
			@Override
			public Drawable getIcon() {
				// Empty-state icon: a 100dp minus sign tinted with getColor().
				return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_minus).color(getColor()).sizeDp(100);
			}
			
			@Override
			public String getTitle() {
				return ProductFeatureListFragment.this.getString(R.string.format_empty_title, ProductFeatureListFragment.this.getTitle());
			}
			
			@Override
			public String getSubtitle() {
				// Subtitle reuses the plural title in lower case inside
				// format_msg_empty_description.
				return ProductFeatureListFragment.this.getString(R.string.format_msg_empty_description, ProductFeatureListFragment.this.getTitle().toLowerCase());
			}
		});
		
		// Starts false, so a SQLException from the DAO hides the create action instead of showing
		// it.
		boolean createEnabled = false;

		try {
			// Checked once in onCreate, so a change in permission only takes effect when the
			// fragment is created again.
			createEnabled = ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).canCreate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (createEnabled) {
			// Create action
			
			addAction(new OrmAction() {
				@Override
				public String getTitle() {
					return ProductFeatureListFragment.this.getString(R.string.msg_create_element);
				}
				
				@Override
				public void onActionClicked() {
					try {
						OrmProductFeature productFeature = ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).newElement();
						
						// The new element takes this list's owner (null when none) and the current
						// group, so it matches this list's filter when it is reloaded.
						productFeature.setOwner(getOwner());
						productFeature.setParent(getCurrentParent());
						
						Bundle bundle = new Bundle();
						
						BundleHelper.put(null, bundle, "object", productFeature);

						Intent intent = new Intent(getContext(), ProductFeatureActivity.class);
						
						intent.putExtras(bundle);
						
						// Request code 0 is matched again in onFragmentResult to decide whether to
						// reload.
						startActivityForResult(intent, ProductFeatureListFragment.ACTIVITY_REQUEST_CREATE);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
		View view = inflater.inflate(R.layout.fragment_list, parent, false);
		
		// The base grid's view goes inside content_container; if the base returns null, the bare
		// fragment_list layout is returned.
		View container = super.onCreateView(inflater, parent, saved);
		
		if (container != null) {
			((ViewGroup) view.findViewById(R.id.content_container)).addView(container);
		}
		
		return view;
	}
	
	// Base region

	@Override
	public String getTitle() {
		// Also used by the empty-state title and subtitle above.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_feature_plural);
	}

	@Override
	public void onServiceCallback(int startId, Intent intent, int result, Bundle resultData) {
		// Reloads only when result is 0 and the intent is a GetCommand; other commands or result
		// codes leave the list as it is.
		if (result == 0) {
			if (SyncService.instance().check(intent, GetCommand.class)) {
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras) {
		// Only a RESULT_OK answer to the create request reloads; a cancelled create leaves the
		// list unchanged.
		if (requestCode == ACTIVITY_REQUEST_CREATE) {
			if (resultCode == Activity.RESULT_OK) {
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		}
	}
	
}
