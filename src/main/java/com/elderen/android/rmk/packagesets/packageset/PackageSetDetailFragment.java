/*
 * Binds the package set's columns to OrmEditTextView controls and enables or locks them according
 * to the DAO's canEdit. Each control is registered with an OrmModelObservable over one column
 * name, and most also get a formatter for display. The unit is chosen by starting
 * ContainerActivity with ProductBaseUnitListFragment in selection mode; the choice comes back
 * through onFragmentResult, which sets it on the model. validate() supplies the form-level rules
 * that the hosting activity's save() checks before the DAO's own validation.
 */
package com.elderen.android.rmk.packagesets.packageset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productunits.productunit.ProductUnitActivity;
import com.elderen.android.rmk.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class PackageSetDetailFragment extends OrmFragment {
    /**
     * Request code used when starting the unit picker and matched in onFragmentResult.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT = 0;

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    @Nullable
    public OrmProductUnitPackageSet getPackageSet() {
        // Read from the parent through getParentValue("object"); every control below is bound to
        // the instance returned here.
        return (OrmProductUnitPackageSet) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_package_set, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        try {
            ProductUnitPackageSetDao productUnitPackageSetDao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
            OrmProductUnitPackageSet packageSet = getPackageSet();
            // Captured once, here. The click listener below uses this value, while onResume
            // recomputes editability only for the enabled and input state.
            boolean isAvailable = productUnitPackageSetDao.canEdit(packageSet);

            // Sequence number and unit are registered with no formatter; the other columns get a
            // formatter suited to their type.
            etSequenceNumber.register(new OrmModelObservable<>(packageSet, "sequence_number"), null, null);
            etName.register(new OrmModelObservable<>(packageSet, "name"), null, new OrmStringFormatter());
            etDisplayName.register(new OrmModelObservable<>(packageSet, "display_name"), null, new OrmStringFormatter());
            etProductUnit.register(new OrmModelObservable<>(packageSet, "unit"), null, null);
            // A click opens the picker only when editing is allowed. The extras turn pagination
            // off, turn selection on and name ProductBaseUnitListFragment as the fragment to host.
            etProductUnit.setOnClickListener(childView -> {
                if (isAvailable) {
                    Bundle bundledExtras = new Bundle();
                    BundleHelper.put(getActivity(), bundledExtras, "pagination", false);
                    BundleHelper.put(getActivity(), bundledExtras, "selection", true);
                    BundleHelper.put(getActivity(), bundledExtras, "fragmentClasses", ProductBaseUnitListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundledExtras);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT);
                }
            });
            // A long press opens the selected unit in ProductUnitActivity. With no unit set it
            // does nothing, and it returns true in both cases to consume the press.
            etProductUnit.setOnLongClickListener(childView -> {
                OrmProductUnit object = packageSet.getUnit();
                if(object == null)
                    return true;

                Bundle bundledExtras = new Bundle();
                BundleHelper.put(null, bundledExtras, "object", object);

                Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                intent.putExtras(bundledExtras);
                startActivity(intent);

                return true;
            });
            etSyncState.register(new OrmModelObservable<>(packageSet, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(packageSet, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<>(packageSet, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(packageSet, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<>(packageSet, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ProductUnitPackageSetDao productUnitPackageSetDao = (ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
            // Recomputed on each resume, so the lock state follows canEdit whenever the screen
            // comes back into view.
            boolean isAvailable = productUnitPackageSetDao.canEdit(getPackageSet());
            refreshUiAvailability(isAvailable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Clears focus from whichever view in this fragment holds it before the model is read.
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null)
                view.clearFocus();
        }
        OrmProductUnitPackageSet object = getPackageSet();
        // A null or empty name fails validation with msg_name_not_defined.
        if (object.getName() == null || object.getName().isEmpty())
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);

        // A unit is required only for the ELEMENT element type; any other element type passes
        // without a unit.
        if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT) && (object.getUnit() == null))
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_unit_not_defined);

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Sequence number, sync state, deleted, created-at and updated-at are never typeable,
     * focusable or clickable; only their enabled state follows isAvailable. Name and display name
     * get text input without suggestions when editable, and priority gets decimal number input.
     * The product unit gets no input type because its value comes from the picker.
     */
    private void refreshUiAvailability(boolean isAvailable) {
        etSequenceNumber.setEnabled(isAvailable);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(isAvailable);
        etName.setInputType(isAvailable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(isAvailable);
        etName.setClickable(isAvailable);

        etDisplayName.setEnabled(isAvailable);
        etDisplayName.setInputType(isAvailable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(isAvailable);
        etDisplayName.setClickable(isAvailable);

        etProductUnit.setEnabled(isAvailable);
        etProductUnit.setEnabled(isAvailable);
        etProductUnit.setFocusable(isAvailable);
        etProductUnit.setClickable(isAvailable);

        etSyncState.setEnabled(isAvailable);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(isAvailable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(isAvailable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(isAvailable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(isAvailable);
        etPriority.setInputType(isAvailable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(isAvailable);
        etPriority.setClickable(isAvailable);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT: {
                if (resultCode == Activity.RESULT_OK) {
                    // Only a RESULT_OK result that contains "object" replaces the unit; a
                    // cancelled or empty pick leaves the current unit unchanged.
                    if (result.containsKey("object")) {
                        OrmProductUnit object = (OrmProductUnit) result.get("object");
                        getPackageSet().setUnit(object);
                    }
                }
                break;
            }
        }
    }
}
