/*
 * Shows and edits one product unit taken from the host's "object" value, binding each on-screen
 * field to a named attribute of that unit. onViewCreated wires every control to the model and
 * installs change callbacks. Those callbacks call refreshBaseType, refreshPackageType and
 * updateProductUnitName, which re-derive visibility, radio-button captions and the unit's
 * generated name from the current attributes. Base-unit and parent choices are made in a
 * ContainerActivity launched for a result, and come back through onFragmentResult keyed by the two
 * request codes. onResume applies the edit permission from ProductUnitDao.canEdit to every
 * control, and validate only checks that a name is present.
 */
package com.elderen.android.rmk.productunits.productunit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitPackageType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.rmk.products.product.ProductActivity;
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
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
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

import org.joda.time.DateTime;

/**
 * Detail form for an OrmProductUnit. It has two modes chosen by the unit's type: Package units
 * show an owner and a package-type radio group with its three quantity containers; other types
 * show the type spinner and a multiplicity line tied to a predefined base unit.
 */
public class ProductUnitDetailFragment
  extends OrmFragment
{
  /**
   * Edit fields bound to model attributes; the ones declared here sit in the always-visible part
   * of the form or in the radio group.
   */
  private OrmEditTextView<String> etName;
  private OrmEditTextView<OrmCatalog> etOwner;
  private OrmEditTextView<OrmProductUnit> etBaseUnit;
  private OrmEditTextView<String> etDisplayName;
  /**
   * Bound to the package-in-owner-unit quantity attribute; a change re-renders the multiplicity
   * line.
   */
  private OrmEditTextView<OrmDecimal> etMultiplicity;
  /**
   * Bound to the owner-unit-in-package quantity attribute, the same attribute as the
   * final-container field below, so both views reflect one value.
   */
  private OrmEditTextView<OrmDecimal> etMultiplicityInBase;
  /**
   * Radio buttons whose captions refreshPackageType rewrites to spell out what each package type
   * means with the current quantities.
   */
  private RadioButton rbUnitPackageTypesFinal;
  private RadioButton rbUnitPackageTypesCompound;
  private RadioButton rbUnitPackageTypesUnpacking;
  private OrmEditTextView<String> etSequenceNumber;
  /**
   * Read-only system fields; refreshUiAvailability makes them non-focusable regardless of edit
   * permission.
   */
  private OrmEditTextView<OrmModel.SyncState> etSyncState;
  private OrmEditTextView<Boolean> etDeleted;
  private OrmEditTextView<DateTime> etCreatedAt;
  private OrmEditTextView<DateTime> etUpdatedAt;

  /**
   * Reads the unit from the parent's "object" value on every call instead of caching it, so each
   * helper works on whatever object the host currently holds.
   */
  public OrmProductUnit getProductUnit()
  {
    return (OrmProductUnit)getParentValue("object");
  }

  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // The layout must contain every id looked up in onViewCreated, because each lookup result is
    // cast and used without a null check.
    return inflater.inflate(R.layout.fragment_product_unit, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    // All view fields are resolved before any registration, since the callbacks registered below
    // reach across to views such as tvMultiplicity and rgPackageType.
    super.onViewCreated(view, savedInstanceState);

    this.etSequenceNumber = (OrmEditTextView<String>) view.findViewById(R.id.et_sequence_number);
    this.etName = (OrmEditTextView<String>) view.findViewById(R.id.et_name);
    this.etDisplayName = (OrmEditTextView<String>) view.findViewById(R.id.et_display_name);
    this.tvOwner = (TextView) view.findViewById(R.id.tv_owner);
    this.etOwner = (OrmEditTextView<OrmCatalog>) view.findViewById(R.id.et_owner);
    this.tvUnitType = (TextView) view.findViewById(R.id.tv_unit_type);
    this.spUnitType = (OrmSpinnerView<OrmProductUnitType>) view.findViewById(R.id.sp_unit_type);
    this.tvMultiplicity = (TextView) view.findViewById(R.id.tv_multiplicity);
    this.llBaseType = (LinearLayout) view.findViewById(R.id.ll_base_type);
    this.etMultiplicity = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_multiplicity);
    this.etMultiplicityInBase = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_multiplicity_in_base);
    this.rgPackageType = (RadioGroup) view.findViewById(R.id.rg_package_type);
    this.etBaseUnit = (OrmEditTextView<OrmProductUnit>) view.findViewById(R.id.et_base_unit);
    this.etQuantityOfOwnerUnitIncludedInPackage = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_quantity_of_owner_unit_included_in_package);
    this.rbUnitPackageTypesFinal = (RadioButton) view.findViewById(R.id.rb_unit_package_types_final);
    this.etQuantityOfParentPackageIncludedInPackage = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_quantity_of_parent_package_included_in_package);
    this.rbUnitPackageTypesCompound = (RadioButton) view.findViewById(R.id.rb_unit_package_types_compound);
    this.etParent = (OrmEditTextView<OrmProductUnit>) view.findViewById(R.id.et_parent);
    this.etQuantityOfPackageIncludedInOwnerUnit = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_quantity_of_package_included_in_owner_unit);
    this.rbUnitPackageTypesUnpacking = (RadioButton) view.findViewById(R.id.rb_unit_package_types_unpacking);
    this.etSyncState = (OrmEditTextView<OrmModel.SyncState>) view.findViewById(R.id.et_sync_state);
    this.etDeleted = (OrmEditTextView<Boolean>) view.findViewById(R.id.et_deleted);
    this.etCreatedAt = (OrmEditTextView<DateTime>) view.findViewById(R.id.et_created_at);
    this.etUpdatedAt = (OrmEditTextView<DateTime>) view.findViewById(R.id.et_updated_at);
    this.etPriority = (OrmEditTextView<OrmDecimal>) view.findViewById(R.id.et_priority);

    try
    {
      // The DAO is fetched once here and captured by the click listeners for canEdit,
      // isMeasureUnit and similar checks.
      final ProductUnitDao catalogDao =
        (ProductUnitDao)ProjectHelper.instance().getDao(OrmProductUnit.class);
      final OrmProductUnit object = getProductUnit();
      // Captured by the lambdas below, so click and radio handlers keep the permission as it was
      // when the view was created; onResume recomputes it only for enabling and disabling
      // controls.
      final boolean objectEditable = catalogDao.canEdit(object);

      // Registration with no callback and no formatter; the field only mirrors the attribute and
      // refreshUiAvailability keeps it read-only.
      this.etSequenceNumber.register(
        new OrmModelObservable<>(
          object,
          "sequence_number"),
        null,
        null);

      // Any name change re-renders the multiplicity line, which includes the unit's own text via
      // StringHelper.toString(object).
      this.etName.register(
        new OrmModelObservable<>(
          object,
          "name"),
        (oldValue, newValue) ->
        {
          refreshBaseType();
        },
        new OrmStringFormatter());

      this.etDisplayName.register(
        new OrmModelObservable<>(
          object,
          "display_name"),
        null,
        new OrmStringFormatter());

      this.etOwner = (OrmEditTextView<OrmCatalog>) view.findViewById(R.id.et_owner);

      // The owner is polymorphic, so the observable reads two attributes: the owner's type and its
      // id.
      this.etOwner.register(
        new OrmPolymorphicModelObservable<>(
          object,
          "owner_type",
          "owner_id"),
        null,
        null);

      // Opens the owner's own detail screen. The activity is picked by the owner's runtime class:
      // products go to ProductActivity and package sets to PackageSetActivity. A null owner or any
      // other class leaves interfaceIntent null and nothing starts.
      this.etOwner.setOnClickListener(v ->
      {
        try
        {
          final OrmCatalog value = object.getOwner();
          Intent interfaceIntent = null;

          if(value != null)
          {
            if(value instanceof OrmProduct)
            {
              interfaceIntent =
                new Intent(
                  getContext(),
                  ProductActivity.class);
            }
            else
            if(value instanceof OrmProductUnitPackageSet)
            {
              interfaceIntent =
                new Intent(
                  getContext(),
                  PackageSetActivity.class);
            }

            if(interfaceIntent != null)
            {
              final Bundle bundle = new Bundle();

              // The owner travels under the same "object" key that getProductUnit reads, so the
              // target screen finds it the same way.
              BundleHelper.put(getActivity(), bundle, "object", value);

              interfaceIntent.putExtras(bundle);

              startActivity(interfaceIntent);
            }
          } // <-- if(value != null)
        }
        catch(final SQLException e)
        {
          e.printStackTrace();
        } // <-- try
      });

      // The spinner's items come from the select statement below rather than from a query.
      final OrmListSpinnerAdapter<OrmProductUnitType> spUnitTypeAdapter =
        new OrmListSpinnerAdapter<>(
          getActivity(),
          OrmProductUnitType.class);

      spUnitTypeAdapter.setSelectStatement(
        new OrmSelectStatement<List<OrmProductUnitType>>()
        {
          @Override
          public List<OrmProductUnitType> select(final List<OrmProductUnitType> list)
          {
            // Starts from every value of the enumeration and drops Package unless the unit is
            // already a Package. For example, a Weight unit sees every type except Package, while
            // an existing Package unit keeps Package in its list so its current selection stays
            // shown.
            final List<OrmProductUnitType> result = OrmEnumeration.enumListByType(OrmProductUnitType.class);
            final OrmProductUnitType unitType = object.getType();

            if((unitType == null) || (!unitType.equals(OrmProductUnitType.Package)))
            {
              result.remove(OrmProductUnitType.Package);
            } // <-- if

            return result;
          } // <-- select
        });

      spUnitTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnitType>());
      // reload is asynchronous. The spinner is given its adapter and bound to the "type" attribute
      // only in onComplete, so until then it holds no selection and fires no type-change callback.
      spUnitTypeAdapter.reload().subscribe(new DisposableCompletableObserver()
      {
        @Override
        public void onComplete()
        {
          // Wrapping the list adapter in OrmNothingSelectedSpinnerAdapter lets the spinner show a
          // unit whose type is still null.
          spUnitType.setAdapter(
            new OrmNothingSelectedSpinnerAdapter(
              spUnitTypeAdapter,
              getActivity(),
              OrmProductUnitType.class));

          spUnitType.register(
            new OrmModelObservable<>(
              object,
              "type"),
            (oldValue, newValue) ->
            {
              // A type change switches between the Package and non-Package layouts, so the
              // base-type part is recomputed.
              refreshBaseType();
            },
            new OrmEnumerationFormatter<>());
        } // <-- onComplete

        @Override
        public void onError(final Throwable e)
        {
          // do nothing...
        } // <-- onError
      });

      this.etMultiplicity.register(
        new OrmModelObservable<>(
          object,
          "quantity_of_package_included_in_owner_unit"),
        (oldValue, newValue) ->
        {
          refreshBaseType();
        },
        new OrmDecimalFormatter());

      this.etMultiplicityInBase.register(
        new OrmModelObservable<>(
          object,
          "quantity_of_owner_unit_included_in_package"),
        (oldValue, newValue) ->
        {
          refreshBaseType();
        },
        new OrmDecimalFormatter());

      // Read before the radio listener is installed, because that listener writes a package type
      // back to the object the first time a button is checked.
      final OrmProductUnitPackageType packageType =
        object.getPackageType();

      // Each branch shows only the container for the chosen package type, clears focus from the
      // fields it hides, enables the visible ones according to the captured permission, and stores
      // the type on the object. Final and Unpacking also drop the parent, since only Compound uses
      // it.
      this.rgPackageType.setOnCheckedChangeListener((group, checkedId) ->
      {
        if(checkedId == R.id.rb_unit_package_types_final) // <-- rbUnitPackageTypesFinal
        {
          // <-- final set multiplicity in base container
          etQuantityOfOwnerUnitIncludedInPackage.setVisibility(View.VISIBLE);
          // Enabled state follows the permission captured at creation, not the one onResume
          // computes later.
          etQuantityOfOwnerUnitIncludedInPackage.setEnabled(objectEditable);

          // <-- compound set multiplicity and parent
          etQuantityOfParentPackageIncludedInPackage.clearFocus();
          etQuantityOfParentPackageIncludedInPackage.setVisibility(View.GONE);

          etParent.clearFocus();
          etParent.setVisibility(View.GONE);
          // <-- compound set multiplicity and parent

          // <-- unpacking set multiplicity in package container
          etQuantityOfPackageIncludedInOwnerUnit.clearFocus();
          etQuantityOfPackageIncludedInOwnerUnit.setVisibility(View.GONE);
          // <-- unpacking set multiplicity in package container

          // <-- save
          object.setPackageType(OrmProductUnitPackageType.Final);
          // A Final package is described against the owner's unit directly, so any parent left
          // over from a Compound setting is removed.
          object.setParent(null);
          // <-- save
        }
        else
        if(checkedId == R.id.rb_unit_package_types_compound) // <-- rbUnitPackageTypesCompound
        {
          // <-- final set multiplicity in base container
          etQuantityOfOwnerUnitIncludedInPackage.clearFocus();
          etQuantityOfOwnerUnitIncludedInPackage.setVisibility(View.GONE);
          // <-- final set multiplicity in base container

          // <-- compound set multiplicity and parent
          etQuantityOfParentPackageIncludedInPackage.setVisibility(View.VISIBLE);
          etQuantityOfParentPackageIncludedInPackage.setEnabled(objectEditable);

          etParent.clearFocus();
          etParent.setVisibility(View.VISIBLE);
          etParent.setEnabled(objectEditable);
          // <-- compound set multiplicity and parent

          // <-- unpacking set multiplicity in package container
          etQuantityOfPackageIncludedInOwnerUnit.clearFocus();
          etQuantityOfPackageIncludedInOwnerUnit.setVisibility(View.GONE);
          // <-- unpacking set multiplicity in package container

          // <-- save
          object.setPackageType(OrmProductUnitPackageType.Compound);
          // <-- save
        }
        else
        if(checkedId == R.id.rb_unit_package_types_unpacking) // <-- rbUnitPackageTypesUnpacking
        {
          // <-- final set multiplicity in base container
          etQuantityOfOwnerUnitIncludedInPackage.clearFocus();
          etQuantityOfOwnerUnitIncludedInPackage.setVisibility(View.GONE);
          // <-- final set multiplicity in base container

          // <-- compound set multiplicity and parent
          etQuantityOfParentPackageIncludedInPackage.clearFocus();
          etQuantityOfParentPackageIncludedInPackage.setVisibility(View.GONE);

          etParent.clearFocus();
          etParent.setVisibility(View.GONE);
          // <-- compound set multiplicity and parent

          // <-- unpacking set multiplicity in package container
          etQuantityOfPackageIncludedInOwnerUnit.setVisibility(View.VISIBLE);
          etQuantityOfPackageIncludedInOwnerUnit.setEnabled(objectEditable);
          // <-- unpacking set multiplicity in package container

          // <-- save
          object.setPackageType(OrmProductUnitPackageType.Unpacking);
          object.setParent(null);
          // <-- save
        } // <-- if()

        // Every branch ends by rewriting the three radio captions and the owner and radio-group
        // visibility from the updated object.
        refreshPackageType();
      });

      // A null package type is treated as Final. The listener is installed before this call, so
      // when the call changes the checked button the matching branch runs, sets visibility and
      // writes the type to the object. An unrecognised non-null type checks no button.
      if((packageType == null) || (packageType.equals(OrmProductUnitPackageType.Final)))
      {
        this.rgPackageType.check(R.id.rb_unit_package_types_final);
      }
      else
      if(packageType.equals(OrmProductUnitPackageType.Compound))
      {
        this.rgPackageType.check(R.id.rb_unit_package_types_compound);
      }
      else
      if(packageType.equals(OrmProductUnitPackageType.Unpacking))
      {
        this.rgPackageType.check(R.id.rb_unit_package_types_unpacking);
      } // <-- if(packageType)

      // <-- BASE UNIT
      this.etBaseUnit.register(
        new OrmModelObservable<>(
          object,
          "base_unit"),
        (oldValue, newValue) ->
        {
          // The base unit appears in all three radio captions and in the generated name, so both
          // are refreshed.
          refreshPackageType();
          updateProductUnitName();
        },
        null);

      // Opens a base-unit picker in ContainerActivity hosting ProductBaseUnitListFragment, without
      // pagination and in selection mode. The result returns through onFragmentResult under
      // ACTIVITY_REQUEST_SELECT_BASE_UNIT. Nothing happens when the unit is not editable.
      this.etBaseUnit.setOnClickListener(v ->
      {
        if(objectEditable)
        {
          final Bundle bundle = new Bundle();

          BundleHelper.put(
            null,
            bundle,
            "pagination",
            false);

          BundleHelper.put(
            null,
            bundle,
            "selection",
            true);

          // The unit types offered in the picker depend on the DAO's measure-unit check: measure
          // units get Weight, Volume, Area and Length, and all other units get Piece and Time.
          if(catalogDao.isMeasureUnit(object))
          {
            BundleHelper.put(
              null,
              bundle,
              "unitTypeList",
              new OrmProductUnitType[]
              {
                OrmProductUnitType.Weight,
                OrmProductUnitType.Volume,
                OrmProductUnitType.Area,
                OrmProductUnitType.Length
              });
          }
          else
          {
            BundleHelper.put(
              null,
              bundle,
              "unitTypeList",
              new OrmProductUnitType[]
              {
                OrmProductUnitType.Piece,
                OrmProductUnitType.Time
              });
          } // <-- if(catalogDao.isMeasureUnit(object))

          BundleHelper.put(
            null,
            bundle,
            "fragmentClasses",
            ProductBaseUnitListFragment.class.getName());

          final Intent interfaceIntent =
            new Intent(
              getContext(),
              ContainerActivity.class);

          interfaceIntent.putExtras(bundle);

          startActivityForResult(
            interfaceIntent,
            ACTIVITY_REQUEST_SELECT_BASE_UNIT);
        } // <-- if(objectEditable)
      });

      // A long press opens the current base unit in its own ProductUnitActivity. Returning true
      // consumes the event, so the picker from the plain click does not also open.
      this.etBaseUnit.setOnLongClickListener(v ->
      {
        final OrmProductUnit value = getProductUnit().getBaseUnit();

        if(value != null)
        {
          final Bundle bundle = new Bundle();

          BundleHelper.put(null, bundle, "object", getProductUnit().getBaseUnit());

          final Intent activityIntent =
            new Intent(
              getActivity(),
              ProductUnitActivity.class);

          activityIntent.putExtras(bundle);

          startActivity(activityIntent);
        } // <-- if(value != null)

        return(true);
      });

      // <-- final container
      this.etQuantityOfOwnerUnitIncludedInPackage.register(
        new OrmModelObservable<>(
          object,
          "quantity_of_owner_unit_included_in_package"),
        (oldValue, newValue) ->
        {
          refreshPackageType();
          updateProductUnitName();
        },
        new OrmDecimalFormatter());

      // Rejects a missing value or anything below 1 with the Russian message "the number must be
      // greater than or equal to 1"; for example 0.5 fails and 1 passes.
      this.etQuantityOfOwnerUnitIncludedInPackage.getController().addValueValidator(
        new OrmValueValidator<OrmDecimal>()
        {
          @Override
          public ValidationResult validate(final OrmDecimal value)
          {
            if((value == null) || (value.compareTo(OrmDecimal.ONE) < 0))
            {
              return(
                ValidationResult.newInstance(
                  false,
                  "Число должно быть больше или равно 1"));
            } // <-- if

            return(ValidationResult.newInstance(true, null));
          } // <-- validate
        });

      // Compound container: how many parent packages one package holds. Besides refreshing
      // captions, the callback rewrites the owner-unit count from it.
      this.etQuantityOfParentPackageIncludedInPackage.register(
        new OrmModelObservable<>(
          object,
          "quantity_of_parent_package_included_in_package"),
        (oldValue, newValue) ->
        {
          refreshPackageType();

          try
          {
            final OrmProductUnit parent = (OrmProductUnit)object.getParent();
            // The owner-unit count is derived as count × the parent's owner-unit count, floored at
            // 1. Example: 3 parent packages of 12 units each gives 36; with no parent, 3 stays 3;
            // a null count with no parent gives 0, which the max raises to 1.
            OrmDecimal quantity = (newValue != null) ? newValue : OrmDecimal.ZERO;

            if(parent != null)
            {
              quantity =
                quantity.multiply(parent.getQuantityOfOwnerUnitIncludedInPackage());
            } // <-- if

            quantity = (OrmDecimal)quantity.max(OrmDecimal.ONE);
            object.setQuantityOfOwnerUnitIncludedInPackage(quantity);
          }
          catch(final SQLException e)
          {
            e.printStackTrace();
          } // <-- try
        },
        new OrmDecimalFormatter());
      // <-- final container

      // <-- compound container
      this.etParent.register(
        new OrmRelationObservable<>(
          object,
          OrmProductUnit.class,
          "parent_id"),
        (oldValue, newValue) ->
        {
          refreshPackageType();
          updateProductUnitName();

          // Clearing the parent also zeroes the parent-package count, since that count means
          // nothing without a parent.
          if(newValue == null)
          {
            object.setQuantityOfParentPackageIncludedInPackage(OrmDecimal.ZERO);
          } // <-- if(newValue == null)
        },
        null);

      // Opens a package picker in ContainerActivity hosting ProductPackageUnitListFragment,
      // passing the unit's owner along with it. The choice returns under
      // ACTIVITY_REQUEST_SELECT_PARENT. getOwner may throw SQLException, which is only printed.
      this.etParent.setOnClickListener(v ->
      {
        if(objectEditable)
        {
          try
          {
            final Bundle bundle = new Bundle();

            BundleHelper.put(getActivity(), bundle, "pagination", false);
            BundleHelper.put(getActivity(), bundle, "selection", true);

            BundleHelper.put(getActivity(), bundle, "owner", object.getOwner());
            BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductPackageUnitListFragment.class.getName());

            final Intent interfaceIntent =
              new Intent(
                getContext(),
                ContainerActivity.class);

            interfaceIntent.putExtras(bundle);

            startActivityForResult(
              interfaceIntent,
              ACTIVITY_REQUEST_SELECT_PARENT);
          }
          catch(final SQLException e)
          {
            e.printStackTrace();
          } // <-- try
        } // <-- if(objectEditable)
      });

      // A long press opens the parent package in its own ProductUnitActivity, and returns true so
      // the picker click does not also fire.
      this.etParent.setOnLongClickListener(v ->
      {
        try
        {
          final OrmProductUnit value = (OrmProductUnit)object.getParent();

          if(value != null)
          {
            final OrmActivity activity = getOrmActivity();

            if(activity != null)
            {
              // Sets the window to keep the soft keyboard hidden before leaving for the parent's
              // screen.
              activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } // <-- if

            final Bundle bundle = new Bundle();

            BundleHelper.put(getActivity(), bundle, "object", value);

            final Intent interfaceIntent =
              new Intent(
                getContext(),
                ProductUnitActivity.class);

            interfaceIntent.putExtras(bundle);

            startActivity(interfaceIntent);
          } // <-- if(value != null)
        }
        catch(final SQLException ex)
        {
          ex.printStackTrace();
        } // <-- try

        return(true);
      });
      // <-- compound container

      // <-- unpacking container
      this.etQuantityOfPackageIncludedInOwnerUnit.register(
        new OrmModelObservable<>(
          object,
          "quantity_of_package_included_in_owner_unit"),
        (oldValue, newValue) ->
        {
          refreshPackageType();
          updateProductUnitName();
        },
        new OrmDecimalFormatter());
      // <-- unpacking container

      this.etSyncState.register(
        new OrmModelObservable<>(
          object,
          "sync_state"),
        null,
        new OrmSyncStateFormatter());

      this.etDeleted.register(
        new OrmModelObservable<>(
          object,
          "deleted"),
        null,
        new OrmBooleanFormatter());

      this.etCreatedAt.register(
        new OrmModelObservable<>(
          object,
          "created_at"),
        null,
        new OrmDateTimeFormatter());

      this.etUpdatedAt.register(
        new OrmModelObservable<>(
          object,
          "updated_at"),
        null,
        new OrmDateTimeFormatter());

      // Priority is declared among the later fields but is bound here like the other decimal
      // fields.
      this.etPriority.register(
        new OrmModelObservable<>(
          object,
          "priority"),
        null,
        new OrmDecimalFormatter());
    }
    catch(final SQLException ex)
    {
      ex.printStackTrace();
    } // <-- try
  } // <-- onViewCreated

  /**
   * Recomputes edit permission on each resume and applies it to every control, which also re-runs
   * both refresh helpers.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    try
    {
      final ProductUnitDao catalogDao =
        (ProductUnitDao)ProjectHelper.instance().getDao(OrmProductUnit.class);
      final OrmProductUnit object = getProductUnit();
      final boolean objectEditable = catalogDao.canEdit(object);

      refreshUiAvailability(objectEditable);
    }
    catch(final SQLException e)
    {
      e.printStackTrace();
    } // <-- try
  } // <-- onResume

  /**
   * Clears focus from whatever view holds it before the checks run, so a field still being edited
   * loses focus before the name is read. The name is the only attribute checked.
   */
  @Override
  public OrmValueValidator.ValidationResult validate()
  {
    if(getView() != null)
    {
      final View focusedView = getView().findFocus();

      if(focusedView != null)
      {
        focusedView.clearFocus();
      } // <-- if
    } // <-- if

    final OrmProductUnit object = getProductUnit();

    // Only null or empty names fail; a name of spaces passes.
    if(object.getName() == null ||
       object.getName().isEmpty())
    {
      return(
        OrmValueValidator.ValidationResult.newInstance(
          false,
          R.string.msg_name_not_defined));
    } // <-- if

    return(OrmValueValidator.ValidationResult.newInstance(true, null));
  } // <-- validate

  /**
   * Request codes passed to startActivityForResult and matched in onFragmentResult to decide
   * whether the returned object becomes the parent or the base unit.
   */
  private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;
  private static final int ACTIVITY_REQUEST_SELECT_BASE_UNIT = 1;

  private TextView tvUnitType;
  private OrmSpinnerView<OrmProductUnitType> spUnitType;
  private TextView tvOwner;
  private TextView tvMultiplicity;
  private RadioGroup rgPackageType;
  private OrmEditTextView<OrmDecimal> etQuantityOfOwnerUnitIncludedInPackage;
  private OrmEditTextView<OrmDecimal> etQuantityOfParentPackageIncludedInPackage;
  private OrmEditTextView<OrmDecimal> etQuantityOfPackageIncludedInOwnerUnit;
  private OrmEditTextView<OrmDecimal> etPriority;
  private OrmEditTextView<OrmProductUnit> etParent;
  private LinearLayout llBaseType;

  /**
   * For each control, enabled, input type, focusable and clickable all follow one permission flag.
   * The system fields (sequence number, sync state, deleted, created and updated) always get
   * TYPE_NULL and stay non-focusable and non-clickable; only their enabled state follows the flag.
   * The refresh helpers are called between groups so visibility matches the current type.
   */
  private void refreshUiAvailability(final boolean objectEditable)
  {
    this.etSequenceNumber.setEnabled(objectEditable);
    this.etSequenceNumber.setInputType(InputType.TYPE_NULL);
    this.etSequenceNumber.setFocusable(false);
    this.etSequenceNumber.setClickable(false);

    this.etName.setEnabled(objectEditable);
    // An editable text field takes plain text with suggestions off; a locked one gets TYPE_NULL,
    // so no keyboard input is accepted.
    this.etName.setInputType(objectEditable ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) : InputType.TYPE_NULL);
    this.etName.setFocusable(objectEditable);
    this.etName.setClickable(objectEditable);

    this.etDisplayName.setEnabled(objectEditable);
    this.etDisplayName.setInputType(objectEditable ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) : InputType.TYPE_NULL);
    this.etDisplayName.setFocusable(objectEditable);
    this.etDisplayName.setClickable(objectEditable);

    this.etOwner.setEnabled(objectEditable);
    this.etOwner.setFocusable(objectEditable);
    this.etOwner.setClickable(objectEditable);

    this.spUnitType.setEnabled(objectEditable);
    this.spUnitType.setFocusable(objectEditable);
    this.spUnitType.setClickable(objectEditable);

    this.etMultiplicity.setEnabled(objectEditable);
    // Numeric fields take decimal numbers when editable.
    this.etMultiplicity.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etMultiplicity.setFocusable(objectEditable);
    this.etMultiplicity.setClickable(objectEditable);

    this.etMultiplicityInBase.setEnabled(objectEditable);
    this.etMultiplicityInBase.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etMultiplicityInBase.setFocusable(objectEditable);
    this.etMultiplicityInBase.setClickable(objectEditable);

    // Visibility of the type spinner and multiplicity line is redone after those controls are
    // configured.
    refreshBaseType();

    this.rgPackageType.setEnabled(objectEditable);
    this.rgPackageType.setFocusable(objectEditable);
    this.rgPackageType.setClickable(objectEditable);

    this.etBaseUnit.setEnabled(objectEditable);
    this.etBaseUnit.setFocusable(objectEditable);
    this.etBaseUnit.setClickable(objectEditable);

    this.etQuantityOfOwnerUnitIncludedInPackage.setEnabled(objectEditable);
    this.etQuantityOfOwnerUnitIncludedInPackage.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etQuantityOfOwnerUnitIncludedInPackage.setFocusable(objectEditable);
    this.etQuantityOfOwnerUnitIncludedInPackage.setClickable(objectEditable);

    this.etQuantityOfParentPackageIncludedInPackage.setEnabled(objectEditable);
    this.etQuantityOfParentPackageIncludedInPackage.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etQuantityOfParentPackageIncludedInPackage.setFocusable(objectEditable);
    this.etQuantityOfParentPackageIncludedInPackage.setClickable(objectEditable);

    this.etParent.setEnabled(objectEditable);
    this.etParent.setFocusable(objectEditable);
    this.etParent.setClickable(objectEditable);

    this.etQuantityOfPackageIncludedInOwnerUnit.setEnabled(objectEditable);
    this.etQuantityOfPackageIncludedInOwnerUnit.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etQuantityOfPackageIncludedInOwnerUnit.setFocusable(objectEditable);
    this.etQuantityOfPackageIncludedInOwnerUnit.setClickable(objectEditable);

    // The owner and package-type controls are shown or hidden by type after their enabled state is
    // set.
    refreshPackageType();

    this.etSyncState.setEnabled(objectEditable);
    this.etSyncState.setInputType(InputType.TYPE_NULL);
    this.etSyncState.setFocusable(false);
    this.etSyncState.setClickable(false);

    this.etDeleted.setEnabled(objectEditable);
    this.etDeleted.setInputType(InputType.TYPE_NULL);
    this.etDeleted.setFocusable(false);
    this.etDeleted.setClickable(false);

    this.etCreatedAt.setEnabled(objectEditable);
    this.etCreatedAt.setInputType(InputType.TYPE_NULL);
    this.etCreatedAt.setFocusable(false);
    this.etCreatedAt.setClickable(false);

    this.etUpdatedAt.setEnabled(objectEditable);
    this.etUpdatedAt.setInputType(InputType.TYPE_NULL);
    this.etUpdatedAt.setFocusable(false);
    this.etUpdatedAt.setClickable(false);

    this.etPriority.setEnabled(objectEditable);
    this.etPriority.setInputType(objectEditable ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
    this.etPriority.setFocusable(objectEditable);
    this.etPriority.setClickable(objectEditable);
  } // <-- refreshUiAvailability

  /**
   * Builds the non-Package part of the form. The type spinner shows unless the type is Package.
   * The multiplicity line and base-type block show only when the type is also not Piece, with a
   * null type counting as visible and not Piece.
   */
  private void refreshBaseType()
  {
    final OrmProductUnit object = getProductUnit();
    final OrmProductUnitType unitType = object.getType();
    final boolean visible = (unitType == null) || (unitType.equals(OrmProductUnitType.Package) == false);
    final boolean typePiece = (unitType != null) && unitType.equals(OrmProductUnitType.Piece);

    if(visible && (typePiece == false))
    {
      OrmProductUnit baseUnit = null;

      // Maps the type to a predefined unit named through the DAO: Weight to "Kilogram", Volume to
      // "CubicMeter", Area to "SquareMeter", Length to "Meter" and Time to "Hour". A null type, or
      // a type with no entry, leaves baseUnit null. A lookup failure is printed and also leaves it
      // null.
      if(unitType != null)
      {
        try
        {
          final ProductUnitDao productUnitDao =
            (ProductUnitDao)ProjectHelper.instance().getDao(OrmProductUnit.class);

          if(unitType.equals(OrmProductUnitType.Weight))
          {
            baseUnit = productUnitDao.getPredefined("Kilogram");
          }
          else
          if(unitType.equals(OrmProductUnitType.Volume))
          {
            baseUnit = productUnitDao.getPredefined("CubicMeter");
          }
          else
          if(unitType.equals(OrmProductUnitType.Area))
          {
            baseUnit = productUnitDao.getPredefined("SquareMeter");
          }
          else
          if(unitType.equals(OrmProductUnitType.Length))
          {
            baseUnit = productUnitDao.getPredefined("Meter");
          }
          else
          if(unitType.equals(OrmProductUnitType.Time))
          {
            baseUnit = productUnitDao.getPredefined("Hour");
          } // <-- if
        }
        catch(final SQLException e)
        {
          e.printStackTrace();
        } // <-- try
      } // <-- if

      // The multiplicity text fills the resource format with four arguments in order:
      // package-in-owner quantity, the unit's own text, owner-in-package quantity and the base
      // unit's text.
      final String multiplicityText =
        getString(
          R.string.format_msg_multiplicity,
          object.getQuantityOfPackageIncludedInOwnerUnit(),
          StringHelper.toString(object),
          object.getQuantityOfOwnerUnitIncludedInPackage(),
          StringHelper.toString(baseUnit));

      // The text is set only when the line will be visible; otherwise tvMultiplicity keeps its old
      // text while hidden.
      this.tvMultiplicity.setText(multiplicityText);
    } // <-- if

    this.tvUnitType.setVisibility(visible ? View.VISIBLE : View.GONE);
    this.spUnitType.setVisibility(visible ? View.VISIBLE : View.GONE);

    this.tvMultiplicity.setVisibility((visible && (typePiece == false)) ? View.VISIBLE : View.GONE);
    this.llBaseType.setVisibility((visible && (typePiece == false)) ? View.VISIBLE : View.GONE);
  } // <-- refreshBaseType

  /**
   * Rewrites the three radio captions from the current quantities and references, then shows the
   * owner and the radio group only for Package units. The captions are rebuilt even when the group
   * is hidden.
   */
  private void refreshPackageType()
  {
    final OrmProductUnit object = getProductUnit();
    final OrmProductUnitType unitType = object.getType();
    final boolean visible = (unitType != null) && unitType.equals(OrmProductUnitType.Package);

    // <-- final
    try
    {
      // The owner's own unit is the reference for the Final caption and the Unpacking caption;
      // only OrmProduct and OrmProductUnitPackageSet owners supply one, and any other owner leaves
      // it null.
      final OrmCatalog ownerCatalog = object.getOwner();
      OrmProductUnit baseUnit = null;

      if(ownerCatalog != null)
      {
        if(ownerCatalog instanceof OrmProduct)
        {
          baseUnit = ((OrmProduct)ownerCatalog).getUnit();
        }
        else
        if(ownerCatalog instanceof OrmProductUnitPackageSet)
        {
          baseUnit = ((OrmProductUnitPackageSet)ownerCatalog).getUnit();
        } // <-- if
      } // <-- if

      // Russian caption "1 X consists of N Y". For example, base unit "box", 12 and owner unit
      // "piece" read as one box consisting of 12 pieces. Every null reference is passed to
      // StringHelper.toString with R.string.unavailable.
      this.rbUnitPackageTypesFinal.setText(
        String.format(
          Locale.getDefault(),
          "1 %s состоит из %s %s",
          StringHelper.toString(object.getBaseUnit(), R.string.unavailable),
          NumberHelper.roundFormat(object.getQuantityOfOwnerUnitIncludedInPackage()),
          StringHelper.toString(baseUnit, R.string.unavailable)));

      // Compound caption: one base unit consists of N packages of the parent.
      this.rbUnitPackageTypesCompound.setText(
        String.format(
          Locale.getDefault(),
          "1 %s состоит из %s упаковок %s",
          StringHelper.toString(object.getBaseUnit(), R.string.unavailable),
          NumberHelper.roundFormat(object.getQuantityOfParentPackageIncludedInPackage()),
          StringHelper.toString(object.getParent(), R.string.unavailable)));

      // Unpacking caption, with the direction reversed: one owner unit consists of N of this
      // unit's base unit, marked as unpacking in Russian.
      this.rbUnitPackageTypesUnpacking.setText(
        String.format(
          Locale.getDefault(),
          "1 %s состоит из %s %s (разупаковка)",
          StringHelper.toString(baseUnit, R.string.unavailable),
          NumberHelper.roundFormat(object.getQuantityOfPackageIncludedInOwnerUnit()),
          StringHelper.toString(object.getBaseUnit(), R.string.unavailable)));
      // <-- final container
    }
    catch(final SQLException e)
    {
      e.printStackTrace();
    } // <-- try

    // These are set after the try block, so they still apply when reading the owner throws.
    this.tvOwner.setVisibility(visible ? View.VISIBLE : View.GONE);
    this.etOwner.setVisibility(visible ? View.VISIBLE : View.GONE);

    this.rgPackageType.setVisibility(visible ? View.VISIBLE : View.GONE);
  } // <-- refreshPackageType

  /**
   * Так как имя изделия формируется динамически, изменение
   * атрибутов неизбежно приводит к необходимости изменения имени.
   */
  private void updateProductUnitName()
  {
    final OrmProductUnit object = getProductUnit();
    // Starts from the base unit's text, with R.string.unavailable passed as the fallback. This
    // stays the name for non-Package units, for a missing package type, or when the relevant
    // quantity is not greater than 1.
    String name = StringHelper.toString(object.getBaseUnit(), R.string.unavailable);

    final OrmProductUnitType unitType = object.getType();
    final OrmProductUnitPackageType packageType = object.getPackageType();
    // Only a Package unit with a non-null package type gets a quantity suffix.
    final boolean package_unit = (unitType != null) &&
                                  unitType.equals(OrmProductUnitType.Package) &&
                                  (packageType != null);

    if(package_unit)
    {
      try
      {
        final OrmCatalog ownerCatalog = object.getOwner();
        OrmProductUnit baseUnit = null;

        if(ownerCatalog != null)
        {
          if(ownerCatalog instanceof OrmProduct)
          {
            baseUnit = ((OrmProduct)ownerCatalog).getUnit();
          }
          else
          if(ownerCatalog instanceof OrmProductUnitPackageSet)
          {
            baseUnit = ((OrmProductUnitPackageSet)ownerCatalog).getUnit();
          } // <-- if
        } // <-- if

        // Final: a quantity of 6 with base unit "box" and owner unit "piece" gives "box (6
        // piece)"; a quantity of exactly 1 leaves just "box".
        if(packageType.equals(OrmProductUnitPackageType.Final))
        {
          OrmDecimal quantity = object.getQuantityOfOwnerUnitIncludedInPackage();

          if(quantity.compareTo(OrmDecimal.ONE) > 0)
          {
            name = String.format(
              Locale.getDefault(),
              "%s (%s %s)",
              StringHelper.toString(object.getBaseUnit(), R.string.unavailable),
              NumberHelper.roundFormat(quantity),
              StringHelper.toString(baseUnit, R.string.unavailable));
          } // <-- if
        }
        else
        if(packageType.equals(OrmProductUnitPackageType.Compound))
        {
          // Compound: the total is parent-package count × the parent's owner-unit count. For
          // example, 3 × 12 gives "box (36 piece)". Without a parent the raw count is used.
          OrmDecimal quantity = object.getQuantityOfParentPackageIncludedInPackage();
          final OrmProductUnit parent = (OrmProductUnit)object.getParent();

          if(parent != null)
          {
            quantity =
              quantity.multiply(parent.getQuantityOfOwnerUnitIncludedInPackage());
          } // <-- if

          if(quantity.compareTo(OrmDecimal.ONE) > 0)
          {
            name = String.format(
              Locale.getDefault(),
              "%s (%s %s)",
              StringHelper.toString(object.getBaseUnit(), R.string.unavailable),
              NumberHelper.roundFormat(quantity),
              StringHelper.toString(baseUnit, R.string.unavailable));
          } // <-- if
        }
        else
        if(packageType.equals(OrmProductUnitPackageType.Unpacking))
        {
          // Unpacking shows a fraction. For example, a quantity of 10 gives "box (1/10 piece)".
          OrmDecimal quantity = object.getQuantityOfPackageIncludedInOwnerUnit();

          if(quantity.compareTo(OrmDecimal.ONE) > 0)
          {
            name = String.format(
              Locale.getDefault(),
              "%s (1/%s %s)",
              StringHelper.toString(object.getBaseUnit(), R.string.unavailable),
              NumberHelper.roundFormat(quantity),
              StringHelper.toString(baseUnit, R.string.unavailable));
          } // <-- if
        } // <-- if(packageType)
      }
      catch(final SQLException e)
      {
        e.printStackTrace();
      } // <-- try
    } // <-- if(package_unit)

    // The name is written even when the owner lookup threw, in which case it keeps its initial
    // value built from the base unit.
    getProductUnit().setName(name);
  } // <-- updateProductUnitName

  /**
   * Handles the picker results. A RESULT_OK result that carries an "object" key stores that unit
   * as the parent or the base unit, depending on the request code. Any other result, or an unknown
   * code, leaves the unit unchanged.
   */
  @Override
  public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> data)
  {
    switch(requestCode)
    {
      case ACTIVITY_REQUEST_SELECT_PARENT:
      {
        if(resultCode == Activity.RESULT_OK)
        {
          if(data.containsKey("object"))
          {
            final OrmProductUnit selectedValue = (OrmProductUnit)data.get("object");

            // Only the model is changed here. The captions and the generated name are refreshed
            // only if the registered observables report this change to their callbacks.
            getProductUnit().setParent(selectedValue);
          } // <-- if
        } // <-- if(resultCode == Activity.RESULT_OK)

        break;
      } // <-- ACTIVITY_REQUEST_SELECT_PARENT
      case ACTIVITY_REQUEST_SELECT_BASE_UNIT:
      {
        if(resultCode == Activity.RESULT_OK)
        {
          if(data.containsKey("object"))
          {
            final OrmProductUnit selectedValue = (OrmProductUnit)data.get("object");

            getProductUnit().setBaseUnit(selectedValue);
          } // <-- if
        } // <-- if(resultCode == Activity.RESULT_OK)

        break;
      } // <-- ACTIVITY_REQUEST_SELECT_BASE_UNIT
    } // <-- switch
  } // <-- onFragmentResult
}
