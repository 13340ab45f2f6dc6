/*
 * Shows one product feature as a form of text controls and switches them between editable and
 * read-only. onViewCreated finds each control in fragment_product_feature and binds it to a named
 * field of the feature read via getParentValue("object"), most with a formatter for display.
 * onResume asks ProductFeatureDao whether this feature may be edited and passes the answer to
 * refreshUiAvailability, so the bindings from onViewCreated exist before availability is applied.
 * validate requires a non-empty name, and tapping the owner control opens a screen for that owner.
 */
package com.elderen.android.rmk.productfeatures.productfeature;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productkinds.productkind.ProductKindActivity;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class ProductFeatureDetailFragment extends OrmFragment {
	
	// Data variables
	
	private OrmEditTextView<String> etSequenceNumber;		
	private OrmEditTextView<DateTime> etCreatedAt;		
	private OrmEditTextView<DateTime> etUpdatedAt;		
	private OrmEditTextView<OrmModel.SyncState> etSyncState;		
	/**
	 * Typed as OrmCatalog because the owner can be any catalog type; the click handler below tells
	 * products and product kinds apart.
	 */
	private OrmEditTextView<OrmCatalog> etOwner;	
	private OrmEditTextView<String> etName;		
	private OrmEditTextView<String> etDisplayName;		
	private OrmEditTextView<OrmDecimal> etPriority;		
	private OrmEditTextView<Boolean> etDeleted;	

	// Data Processing region
	
	public OrmProductFeature getProductFeature() {
		// Each call reads the value stored under "object" again; onViewCreated captures one
		// instance for its bindings and the owner click handler.
		return getParentValue("object");
	}
	
	// Override region
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
		// attachToRoot is false because the fragment manager attaches the returned view itself;
		// passing true would add it to parent twice.
		return inflater.inflate(R.layout.fragment_product_feature, parent, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.etSequenceNumber = view.findViewById(R.id.et_sequence_number);
		
		this.etName = view.findViewById(R.id.et_name);
		
		this.etDisplayName = view.findViewById(R.id.et_display_name);
		
		this.etOwner = view.findViewById(R.id.et_owner);
		
		this.etSyncState = view.findViewById(R.id.et_sync_state);
		
		this.etDeleted = view.findViewById(R.id.et_deleted);
		
		this.etCreatedAt = view.findViewById(R.id.et_created_at);
		
		this.etUpdatedAt = view.findViewById(R.id.et_updated_at);
		
		this.etPriority = view.findViewById(R.id.et_priority);
		
		// This single instance is shared by every binding below and captured by the owner click
		// lambda.
		OrmProductFeature productFeature = getProductFeature();
		
		this.etSequenceNumber.register(new OrmModelObservable<>(productFeature, "sequence_number"), null, null);
		
		this.etName.register(new OrmModelObservable<>(productFeature, "name"), null, new OrmStringFormatter());
		
		this.etDisplayName.register(new OrmModelObservable<>(productFeature, "display_name"), null, new OrmStringFormatter());
		
		// The owner is kept in two columns, owner_type and owner_id, so it is bound as a pair
		// instead of one field.
		this.etOwner.register(new OrmPolymorphicModelObservable<OrmCatalog>(productFeature, "owner_type", "owner_id"), null, null);
		// setOnClickListener also makes the view clickable, but refreshUiAvailability runs later
		// in onResume and resets clickability from the edit permission, so the tap only works when
		// editable.
		this.etOwner.setOnClickListener((clickedView) -> {
			try {
				// getOwner can throw SQLException; it is caught and printed below, so a failed
				// lookup makes the tap do nothing.
				OrmCatalog owner = productFeature.getOwner();
				
				if (owner != null) {
					Intent intent = null;
					
					// Only OrmProduct and OrmProductKind owners have a screen here; any other
					// owner type leaves intent null and the tap is ignored.
					if (owner instanceof OrmProduct) {
						intent = new Intent(getContext(), ProductActivity.class);
					} else if (owner instanceof OrmProductKind) {
						intent = new Intent(getContext(), ProductKindActivity.class);
					}
					
					if (intent != null) {
						Bundle bundle = new Bundle();
						
						// The owner goes under "object", the same key this fragment reads its own
						// model from.
						BundleHelper.put(getActivity(), bundle, "object", owner);
						intent.putExtras(bundle);
						
						startActivity(intent);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		});
		
		this.etSyncState.register(new OrmModelObservable<>(productFeature, "sync_state"), null, new OrmSyncStateFormatter());
		
		this.etDeleted.register(new OrmModelObservable<>(productFeature, "deleted"), null, new OrmBooleanFormatter());
		
		this.etCreatedAt.register(new OrmModelObservable<>(productFeature, "created_at"), null, new OrmDateTimeFormatter());
		
		this.etUpdatedAt.register(new OrmModelObservable<>(productFeature, "updated_at"), null, new OrmDateTimeFormatter());
		
		this.etPriority.register(new OrmModelObservable<>(productFeature, "priority"), null, new OrmDecimalFormatter());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Checked on every resume, not once, so availability is recomputed whenever the user
			// comes back to this screen; a SQLException leaves the controls as they are.
			boolean editable = ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).canEdit(getProductFeature());
			
			refreshUiAvailability(editable);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public OrmValueValidator.ValidationResult validate() {
		// getView is null before the view exists or after it is destroyed, so focus is only
		// cleared when there is a view.
		if (getView() != null) {
			View focused = getView().findFocus();
			
			if (focused != null) {
				focused.clearFocus();
			}
		}
		
		OrmProductFeature productFeature = getProductFeature();
		
		// Both null and "" fail with msg_name_not_defined; a name of only spaces such as " "
		// passes, since only isEmpty is checked.
		if ((productFeature.getName() == null) || productFeature.getName().isEmpty()) {
			return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
		} else {
			return OrmValueValidator.ValidationResult.newInstance(true, null);
		}
	}
	
	// Ui region
	
	private void refreshUiAvailability(boolean editable) {
		// Sequence number, sync state, deleted and both timestamps always get TYPE_NULL and no
		// focus, so they stay read-only; only their enabled look follows editable.
		this.etSequenceNumber.setEnabled(editable);
		this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
		this.etSequenceNumber.setFocusable(false);
		this.etSequenceNumber.setClickable(false);

		this.etName.setEnabled(editable);
		// When editable, name and display name take plain text with suggestions turned off;
		// otherwise TYPE_NULL blocks the keyboard.
		this.etName.setInputType(editable ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) : InputType.TYPE_NULL);
		this.etName.setFocusable(editable);
		this.etName.setClickable(editable);

		this.etDisplayName.setEnabled(editable);
		this.etDisplayName.setInputType(editable ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) : InputType.TYPE_NULL);
		this.etDisplayName.setFocusable(editable);
		this.etDisplayName.setClickable(editable);

		// The owner gets no input type; it is changed only through its click handler, so clickable
		// decides whether that handler can fire.
		this.etOwner.setEnabled(editable);
		this.etOwner.setFocusable(editable);
		this.etOwner.setClickable(editable);

		this.etSyncState.setEnabled(editable);
		this.etSyncState.setInputType(InputType.TYPE_NULL);
		this.etSyncState.setFocusable(false);
		this.etSyncState.setClickable(false);

		this.etDeleted.setEnabled(editable);
		this.etDeleted.setInputType(InputType.TYPE_NULL);
		this.etDeleted.setFocusable(false);
		this.etDeleted.setClickable(false);

		this.etCreatedAt.setEnabled(editable);
		this.etCreatedAt.setInputType(InputType.TYPE_NULL);
		this.etCreatedAt.setFocusable(false);
		this.etCreatedAt.setClickable(false);
        
        this.etUpdatedAt.setEnabled(editable);
        this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
		this.etUpdatedAt.setFocusable(false);
		this.etUpdatedAt.setClickable(false);

		this.etPriority.setEnabled(editable);
		// Decimal input without a sign flag, so from the keyboard "1.5" can be typed but "-1"
		// cannot.
		this.etPriority.setInputType(editable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
		this.etPriority.setFocusable(editable);
		this.etPriority.setClickable(editable);
	}
	
}
