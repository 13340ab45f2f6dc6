/*
 * Shows and edits one product kind, taken from the hosting parent's "object" value, by binding
 * each field of the model to a control as the view is created. onViewCreated binds the fields,
 * fills the three enumeration spinners from asynchronous reloads, and wires clicks that open
 * pickers or detail screens. Picker results come back through onFragmentResult, which writes the
 * chosen parent, package set or unit onto the same model. onResume asks the kind DAO whether the
 * record is editable and calls refreshUiAvailability. That method enables or locks controls and
 * calls refreshFeature and refreshPackage, which show the feature and package-unit buttons with
 * database counts only for the options that need them.
 */
package com.elderen.android.rmk.productkinds.productkind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.rmk.packagesets.packagesetlist.PackageSetListFragment;
import com.elderen.android.rmk.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.rmk.productunits.productunit.ProductUnitActivity;
import com.elderen.android.rmk.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.rmk.productunits.productunitlist.ProductPackageUnitListFragment;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Editor fragment for a single product kind. The model instance is shared by every binding,
 * listener and validation step, so each of them sees the others' changes at once.
 */
public class ProductKindDetailFragment extends OrmFragment {

    private OrmEditTextView<String> etSequenceNumber;

    private OrmEditTextView<String> etName;

    private OrmEditTextView<String> etDisplayName;

    /**
     * Bound to the parent relation. Clicking opens a group picker and a long click opens the
     * current parent's own detail screen.
     */
    private OrmEditTextView<OrmProductKind> etParent;

    private OrmSpinnerView<OrmUseFeatureOption> spUseFeatureOption;

    private AppCompatButton bnProductFeatureList;

    private OrmCheckBoxView cbUseSerialNumber;

    private OrmEditTextView<OrmProductUnit> etProductUnit;

    private OrmSpinnerView<OrmUsePackageOption> spUsePackageOption;

    /**
     * Label paired with etPackageSet. refreshPackage shows and hides the two together.
     */
    private TextView tvPackageSet;

    /**
     * Package set of the kind. It is shown only when the package option is UseByPackageSet.
     */
    private OrmEditTextView<OrmProductUnitPackageSet> etPackageSet;

    /**
     * Opens the package units of the selected package set. Its caption carries their count, and
     * refreshPackage sets its visibility.
     */
    private AppCompatButton bnProductUnitPackageList;

    /**
     * Label paired with spVatRate. Both are hidden when VatRateHelper reports that VAT is not in
     * use.
     */
    private TextView tvVatRate;

    private OrmSpinnerView<OrmVatRate> spVatRate;

    private OrmEditTextView<OrmModel.SyncState> etSyncState;

    private OrmEditTextView<Boolean> etDeleted;

    private OrmEditTextView<DateTime> etCreatedAt;

    private OrmEditTextView<DateTime> etUpdatedAt;

    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Request codes for startActivityForResult. onFragmentResult switches on them, so each picker
     * needs its own distinct value.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;

    private static final int ACTIVITY_REQUEST_SELECT_PACKAGE_SET = 1;

    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT = 2;

    /**
     * Reads the edited model from the parent's values under the key "object". Every method calls
     * this again instead of caching the model, so the model must be there before the view is
     * created.
     */
    public OrmProductKind getProductKind() { return (OrmProductKind)getParentValue("object"); }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_product_kind, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base class runs first. After it returns, every control is looked up by id and bound.
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etParent = view.findViewById(R.id.et_parent);
        spUseFeatureOption = view.findViewById(R.id.sp_use_feature_option);
        bnProductFeatureList = view.findViewById(R.id.bn_product_feature_list);
        cbUseSerialNumber = view.findViewById(R.id.cb_use_serial_number);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        spUsePackageOption = view.findViewById(R.id.sp_use_package_option);
        tvPackageSet = view.findViewById(R.id.tv_package_set);
        etPackageSet = view.findViewById(R.id.et_package_set);
        bnProductUnitPackageList = view.findViewById(R.id.bn_product_unit_package_list);
        tvVatRate = view.findViewById(R.id.tv_vat_rate);
        spVatRate = view.findViewById(R.id.sp_vat_rate);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        try {
            // The kind DAO is cast to ProductKindDao below, because canEdit is defined only there.
            final Dao<OrmProductKind, UUID> kindDao =  ProjectHelper.instance().getDao(OrmProductKind.class);

            final OrmProductKind productKind = getProductKind();

            // Evaluated once and captured by the click lambdas. The pickers therefore follow the
            // edit right as it stood at view creation, while onResume recomputes it for the
            // enabled state.
            final boolean canEdit = ((ProductKindDao)kindDao).canEdit(productKind);

            // Passing no formatter and no change callback leaves the sequence number as a plain
            // display of the model value.
            etSequenceNumber.register(new OrmModelObservable<>(productKind, "sequence_number"), null, null);

            etName.register(new OrmModelObservable<>(productKind, "name"), null, new OrmStringFormatter());
            etDisplayName.register(new OrmModelObservable<>(productKind, "display_name"), null, new OrmStringFormatter());

            // A relation observable bound to the "parent_id" column, so the field shows the linked
            // kind rather than a raw id.
            etParent.register(new OrmRelationObservable<>(productKind, OrmProductKind.class, "parent_id"), null, null);
            // Opens the generic catalog group picker for OrmProductKind. The chosen group returns
            // under ACTIVITY_REQUEST_SELECT_PARENT and is applied in onFragmentResult.
            etParent.setOnClickListener(v -> {
                if (canEdit) {
                    Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "modelClass", OrmProductKind.class.getName());

                    final Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // Works even when editing is not allowed, because it only views the parent and does
            // not change it.
            etParent.setOnLongClickListener(view1 -> {
                try {
                    // Reading the parent can throw SQLException. The exception is printed and the
                    // long click is still reported as handled.
                    OrmCatalog parent = productKind.getParent();

                    if (parent != null) {
                        OrmActivity activity = getOrmActivity();
                        // Keeps the soft keyboard hidden while the activity switches to the
                        // parent's detail screen.
                        if (activity != null)
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "object", parent);
                        final Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long click, so the ordinary click listener does not
                // also fire.
                return true;
            });

            // Each enumeration spinner follows the same pattern: a list adapter whose select
            // statement ignores its argument and returns every value of the enum type, a default
            // view factory, then an asynchronous reload.
            final OrmListSpinnerAdapter<OrmUseFeatureOption> useFeatureOptionAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmUseFeatureOption.class);
            useFeatureOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmUseFeatureOption>>() {
                @Override
                public List<OrmUseFeatureOption> select(List<OrmUseFeatureOption> ormUseFeatureOptions) {
                    ormUseFeatureOptions = OrmEnumeration.enumListByType(OrmUseFeatureOption.class);
                    return ormUseFeatureOptions;
                }
            });
            useFeatureOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter and its model binding only in onComplete. Until the
            // reload finishes, the spinner shows no value and changes in it are not written back.
            useFeatureOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Wrapping the adapter adds a "nothing selected" entry, so a null option on
                    // the model can still be displayed.
                    spUseFeatureOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(useFeatureOptionAdapter, getActivity(), OrmUseFeatureOption.class));

                    // The callback receives the old and the new value and passes the new one to
                    // refreshFeature. Changing the option therefore shows or hides the feature
                    // list button at once.
                    spUseFeatureOption.register(new OrmModelObservable<>(productKind, "use_feature_option"),
                            (oldValue, newValue) -> {
                                refreshFeature(newValue);
                            } , new OrmEnumerationFormatter<OrmUseFeatureOption>());
                }
                @Override
                public void onError(Throwable e) {

                }
            });
            // Opens the features owned by this kind as a plain list with no paging and no
            // selection. getProductKind is called at click time rather than using the captured
            // local.
            bnProductFeatureList.setOnClickListener(v -> {
                final Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "pagination", false);
                BundleHelper.put(getActivity(), args, "selection", false);

                BundleHelper.put(getActivity(), args, "owner", getProductKind());
                BundleHelper.put(getActivity(), args, "fragmentClasses", ProductFeatureListFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);

                startActivity(intent);
            });
            // Bound to the "use_serial_numbers" column. No callback is attached because no other
            // control depends on this flag.
            cbUseSerialNumber.register(new OrmModelObservable(productKind, "use_serial_numbers"), null, null);

            etProductUnit.register(new OrmModelObservable<>(productKind, "unit"), null, null);
            // Opens the base unit list in selection mode. The chosen unit returns under
            // ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT and is applied in onFragmentResult.
            etProductUnit.setOnClickListener(v -> {
                if (canEdit) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "pagination", false);
                    BundleHelper.put(null, args, "selection", true);
                    BundleHelper.put(null, args, "fragmentClasses", ProductBaseUnitListFragment.class.getName());

                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT);
                }
            });
            // Opens the current unit's detail screen only when a unit is set. Otherwise the long
            // click is consumed and nothing happens.
            etProductUnit.setOnLongClickListener(view1 -> {
                if (productKind.getUnit() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productKind.getUnit());

                    final Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                    intent.putExtras(args);

                    startActivity(intent);
                }
                return true;
            });

            // Same loading pattern as the feature spinner. Here the change callback drives
            // refreshPackage, which decides whether the package set field and its button are
            // visible.
            final OrmListSpinnerAdapter<OrmUsePackageOption> usePackageOptionAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmUsePackageOption.class);
            usePackageOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmUsePackageOption>>() {
                @Override
                public List<OrmUsePackageOption> select(List<OrmUsePackageOption> ormUsePackageOptions) {
                    ormUsePackageOptions = OrmEnumeration.enumListByType(OrmUsePackageOption.class);
                    return ormUsePackageOptions;
                }
            });
            usePackageOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            usePackageOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUsePackageOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(usePackageOptionAdapter, getActivity(), OrmUsePackageOption.class));

                    spUsePackageOption.register(new OrmModelObservable<>(productKind, "use_package_option"),
                            (oldValue, newValue) -> {
                                refreshPackage(newValue);
                            }, new OrmEnumerationFormatter<OrmUsePackageOption>());
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // When the package set changes, the package views are recomputed from the model's
            // current package option. This keeps the unit count on the button in step with the
            // newly chosen set.
            etPackageSet.register(new OrmModelObservable<>(productKind, "package_set"),
                    (oldValue, newValue) -> {
                        refreshPackage(productKind.getUsePackageOption());
                    }, null);
            // Opens the package set list in selection mode. The result is applied under
            // ACTIVITY_REQUEST_SELECT_PACKAGE_SET.
            etPackageSet.setOnClickListener(v -> {
                if (canEdit) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "selection", true);
                    BundleHelper.put(getActivity(), args, "fragmentClasses", PackageSetListFragment.class.getName());

                    final Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PACKAGE_SET);
                }
            });
            // Views the currently chosen package set, if there is one, without changing it.
            etPackageSet.setOnLongClickListener(view1 -> {
                if (productKind.getPackageSet() != null) {
                    final Bundle args = new Bundle();
                    BundleHelper.put(null, args, "object", productKind.getPackageSet());

                    final Intent intent = new Intent(getActivity(), PackageSetActivity.class);
                    intent.putExtras(args);

                    startActivity(intent);
                }
                return true;
            });
            // The child list is opened only for a saved object. A dirty model first triggers the
            // confirmation dialog below.
            bnProductUnitPackageList.setOnClickListener(v -> {
                if (productKind.isDirty()) {
                    // Флаг isDirty == true / объект был изменён,
                    // Текущий объект необходимо сохранить, чтобы в дочерних списках изменения отразились

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.msg_need_to_write_data);
                    // On OK the host activity saves the object, and the button is then clicked
                    // again in code. The listener runs a second time and takes the branch for a
                    // model that is not dirty.
                    dialog.setPositiveButton(R.string.action_ok, (dialog1, which) -> {
                        try {
                            // Any exception from saving is caught here and shown in an error
                            // dialog. The list is then not opened.
                            getOrmActivity().save();

                            bnProductUnitPackageList.performClick();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error dialog carries the exception's localized message inside
                            // the format_error_while_writing text.
                            AlertDialog.Builder dialog2 = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            dialog2.setTitle(R.string.error);
                            dialog2.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                            dialog2.setNeutralButton(R.string.action_ok, null);
                            dialog2.show();
                        }
                    });
                    dialog.setNegativeButton(R.string.action_cancel, null);
                    dialog.show();
                }
                else {
                    // Checks the option for null before calling equals. The list opens only for
                    // UseByPackageSet with a package set chosen, and otherwise the click does
                    // nothing.
                    if (productKind.getUsePackageOption() != null && productKind.getUsePackageOption().equals(OrmUsePackageOption.UseByPackageSet)) {
                        OrmProductUnitPackageSet packageSet = productKind.getPackageSet();

                        if (packageSet != null) {
                            final Bundle args = new Bundle();
                            BundleHelper.put(getActivity(), args, "pagination", false);
                            BundleHelper.put(getActivity(), args, "selection", false);

                            // The package units are owned by the package set, not by the product
                            // kind. The set is therefore passed as the owner of the list.
                            BundleHelper.put(getActivity(), args, "owner", packageSet);
                            BundleHelper.put(getActivity(), args, "fragmentClasses", ProductPackageUnitListFragment.class.getName());

                            final Intent intent = new Intent(getContext(), ContainerActivity.class);
                            intent.putExtras(args);

                            startActivity(intent);
                        }
                    }
                }
            });

            // The VAT spinner follows the same loading pattern but has no change callback, because
            // no other control depends on the rate.
            final OrmListSpinnerAdapter<OrmVatRate> vatRateAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmVatRate.class);
            vatRateAdapter.setSelectStatement(new OrmSelectStatement<List<OrmVatRate>>() {
                @Override
                public List<OrmVatRate> select(List<OrmVatRate> ormVatRates) {
                    ormVatRates = OrmEnumeration.enumListByType(OrmVatRate.class);
                    return ormVatRates;
                }
            });
            vatRateAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            vatRateAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spVatRate.setAdapter(new OrmNothingSelectedSpinnerAdapter(vatRateAdapter, getActivity(), OrmVatRate.class));
                    spVatRate.register(new OrmModelObservable<>(productKind, "vat_rate"), null, new OrmEnumerationFormatter<OrmVatRate>());
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Audit fields use formatters suited to their types. refreshUiAvailability always
            // makes them read-only.
            etSyncState.register(new OrmModelObservable<>(productKind, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(productKind, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<>(productKind, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(productKind, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<>(productKind, "priority"), null, new OrmDecimalFormatter());


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every return to the fragment. The edit right and the feature and package counts are
     * recomputed, so changes made in child screens show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            final Dao<OrmProductKind, UUID> kindDao =  ProjectHelper.instance().getDao(OrmProductKind.class);
            // An SQLException from the DAO lookup is only printed, and the controls then keep
            // their previous state.
            refreshUiAvailability(((ProductKindDao)kindDao).canEdit(getProductKind()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first failure found. The name is checked before the unit, so a record missing
     * both reports only the name.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {

        // Focus is cleared before the model is read, so any control that reacts to losing focus
        // does so before the checks below.
        if (getView() != null) {
            View focusView = getView().findFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }
        }

        OrmProductKind uName = getProductKind();

        // A null name and an empty string both fail. A name made of spaces only passes.
        if (uName.getName() == null || uName.getName().isEmpty())
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);

        // Only elements need a unit. Other element types, such as groups, pass without one.
        if (uName.getElementType().equals(OrmCatalog.ElementType.ELEMENT) && uName.getUnit() == null) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_unit_not_defined);
        }

        // Success carries no message resource.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Applies the edit right to every control and then refreshes the dependent buttons. Called
     * from onResume, it runs after onViewCreated has assigned the fields.
     */
    private void refreshUiAvailability(boolean canEdit) {
        final OrmProductKind productKind = getProductKind();

        // Sequence number, sync state, deleted flag and timestamps follow canEdit for the enabled
        // state. They always get TYPE_NULL input and no focus, so the user can never type into
        // them.
        etSequenceNumber.setEnabled(canEdit);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(canEdit);
        // Editable text fields accept plain text without suggestions. When editing is not allowed,
        // TYPE_NULL blocks the keyboard as well.
        etName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(canEdit);
        etName.setClickable(canEdit);

        etDisplayName.setEnabled(canEdit);
        etDisplayName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(canEdit);
        etDisplayName.setClickable(canEdit);

        etParent.setEnabled(canEdit);
        etParent.setFocusable(canEdit);
        etParent.setClickable(canEdit);

        spUseFeatureOption.setEnabled(canEdit);
        spUseFeatureOption.setFocusable(canEdit);
        spUseFeatureOption.setClickable(canEdit);
        // Recomputes the feature button from the model value, not from the spinner. It works even
        // if the spinner reload has not completed yet.
        refreshFeature(productKind.getUseFeatureOption());

        cbUseSerialNumber.setEnabled(canEdit);

        etProductUnit.setEnabled(canEdit);
        etProductUnit.setFocusable(canEdit);
        etProductUnit.setClickable(canEdit);

        spUsePackageOption.setEnabled(canEdit);
        spUsePackageOption.setFocusable(canEdit);
        spUsePackageOption.setClickable(canEdit);

        etPackageSet.setEnabled(canEdit);
        etPackageSet.setFocusable(canEdit);
        etPackageSet.setClickable(canEdit);

        // VAT visibility depends on a global setting, not on canEdit. Its enabled state still
        // follows canEdit.
        tvVatRate.setVisibility(VatRateHelper.isUseVat() ? View.VISIBLE : View.GONE);
        spVatRate.setVisibility(VatRateHelper.isUseVat() ? View.VISIBLE : View.GONE);
        spVatRate.setEnabled(canEdit);
        spVatRate.setFocusable(canEdit);
        spVatRate.setClickable(canEdit);

        // Called after the package controls have their enabled state. refreshPackage only changes
        // visibility and the button's own state.
        refreshPackage(productKind.getUsePackageOption());

        etSyncState.setEnabled(canEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(canEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(canEdit);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(canEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(canEdit);
        // When editable, priority accepts numbers with a decimal part. Otherwise input is blocked.
        etPriority.setInputType(canEdit ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(canEdit);
        etPriority.setClickable(canEdit);
    }

    /**
     * Shows the feature list button only for the options that keep features on a kind, and writes
     * the count into its caption.
     */
    private void refreshFeature(OrmUseFeatureOption value) {

        // Null, NotUsed and UseByProduct hide the button and disable it.
        if (value == null || value.equals(OrmUseFeatureOption.NotUsed) || value.equals(OrmUseFeatureOption.UseByProduct)) {

            bnProductFeatureList.setEnabled(false);
            bnProductFeatureList.setVisibility(View.GONE);
        }
        else if (value.equals(OrmUseFeatureOption.UseByKind) || value.equals(OrmUseFeatureOption.UseByAnotherKind)) {

            bnProductFeatureList.setEnabled(true);
            bnProductFeatureList.setVisibility(View.VISIBLE);

            // Starts at zero, so a failing query leaves the caption showing 0 instead of stopping
            // the refresh.
            long count = 0;
            try {
                // Counts features that are not deleted and whose owner is this product kind,
                // matched by owner type and id. The same filter is used for UseByAnotherKind.
                QueryBuilder<OrmProductFeature, UUID> qb = ((ProductFeatureDao)ProjectHelper.instance().getDao(OrmProductFeature.class)).queryBuilder();
                qb.where()
                        .eq("deleted", false)
                        .and()
                        .eq("owner_type", "OrmProductKind")
                        .and()
                        .eq("owner_id", OrmHelper.extractId(getProductKind()));
                count = qb.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The count is put into the localized format_feature_list caption. For example, three
            // live features give that template filled with 3.
            bnProductFeatureList.setText(String.format(Locale.getDefault(), getString(R.string.format_feature_list), count));
        }
    }

    /**
     * Decides whether the package set field and the package unit button are shown. A value that
     * matches none of the branches leaves the views as they are.
     */
    private void refreshPackage(OrmUsePackageOption value) {
        // Null and NotUsed hide the package set label, field and button together.
        if (value == null || value.equals(OrmUsePackageOption.NotUsed)) {

            tvPackageSet.setVisibility(View.GONE);
            etPackageSet.setVisibility(View.GONE);

            bnProductUnitPackageList.setEnabled(false);
            bnProductUnitPackageList.setVisibility(View.GONE);
        }
        else if (value.equals(OrmUsePackageOption.UseByPackageSet)) {

            tvPackageSet.setVisibility(View.VISIBLE);
            etPackageSet.setVisibility(View.VISIBLE);

            bnProductUnitPackageList.setEnabled(true);
            bnProductUnitPackageList.setVisibility(View.VISIBLE);

            // With no package set chosen the query is skipped, and the caption shows a count of 0.
            long count = 0;
            OrmProductUnitPackageSet packageSet = getProductKind().getPackageSet();

            // Counts package units that are not deleted and are owned by the chosen package set. A
            // SQL failure leaves the count at zero.
            if (packageSet != null) {
                try {
                    QueryBuilder<OrmProductUnit, UUID> qb = ((ProductUnitDao)ProjectHelper.instance().getDao(OrmProductUnit.class)).queryBuilder();
                    qb.where()
                            .eq("deleted", false)
                            .and()
                            .eq("owner_type", "OrmProductUnitPackageSet")
                            .and()
                            .eq("owner_id", OrmHelper.extractId(packageSet));
                    count = qb.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // For example, a set holding two live units gives the format_package_list text with 2.
            bnProductUnitPackageList.setText(String.format(Locale.getDefault(), getString(R.string.format_package_list), count));
        }
        else if (value.equals(OrmUsePackageOption.UseByProduct)) {

            // Per-product packaging needs neither the package set field nor its unit list on the
            // kind's screen.
            tvPackageSet.setVisibility(View.GONE);
            etPackageSet.setVisibility(View.GONE);

            bnProductUnitPackageList.setEnabled(false);
            bnProductUnitPackageList.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a picker's result to the shared model. Only RESULT_OK with an "object" entry is
     * accepted, and any other result leaves the model unchanged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_PARENT:
                // The result map is cast to the type matching the request code, so each request
                // code must stay tied to its picker.
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmProductKind newParent = (OrmProductKind)result.unsafeGet("object");
                    getProductKind().setParent(newParent);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PACKAGE_SET:
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmProductUnitPackageSet newPackage = (OrmProductUnitPackageSet)result.unsafeGet("object");
                    // Setting the package set goes through the model. The etPackageSet binding's
                    // callback then re-runs refreshPackage when the bound value changes.
                    getProductKind().setPackageSet(newPackage);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT:
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmProductUnit newUnit = (OrmProductUnit)result.unsafeGet("object");
                    getProductKind().setUnit(newUnit);
                }
                break;
        }
    }
}
