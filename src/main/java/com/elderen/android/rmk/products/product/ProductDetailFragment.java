/*
 * Shows and edits one product record, binding each on-screen control to a column of the OrmProduct
 * stored under the parent's "object" value. onViewCreated finds the views and registers field
 * bindings with change callbacks. It also fills five enum spinners asynchronously and wires click
 * handlers that open selection lists, editors or owned sub-lists. Selection results come back
 * through onFragmentResult, which writes them onto that same product object. onResume recomputes
 * edit permission and calls refreshUiAvailability, which enables controls and runs the refresh
 * methods that set visibility and count labels from the product's type and option values. validate
 * checks name and unit before the host saves.
 */
package com.elderen.android.rmk.products.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.files.file.FileActivity;
import com.elderen.android.rmk.files.filelist.FileListFragment;
import com.elderen.android.rmk.files.shared.FileImageFragment;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.rmk.packagesets.packagesetlist.PackageSetListFragment;
import com.elderen.android.rmk.productbarcodes.productbarcodelist.ProductBarcodeListFragment;
import com.elderen.android.rmk.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.rmk.productkinds.productkind.ProductKindActivity;
import com.elderen.android.rmk.productkinds.productkindlist.ProductKindListFragment;
import com.elderen.android.rmk.productunits.productunit.ProductUnitActivity;
import com.elderen.android.rmk.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.rmk.productunits.productunitlist.ProductPackageUnitListFragment;
import com.elderen.android.rmk.serialnumbers.serialnumberlist.SerialNumberListFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmFile;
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
import com.elderen.android.sdk.shared.helpers.StringHelper;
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
 * The product returned by getProduct is the single object that every binding, click handler and
 * refresh method reads and writes. The view fields are assigned in onViewCreated, so the refresh
 * methods and onResume rely on that having already run.
 */
public class ProductDetailFragment extends OrmFragment {
  /**
   * Request codes passed to startActivityForResult and matched in onFragmentResult. This one is
   * shared by three launch paths: tapping an empty image, the new-image button and the
   * select-image button. In each case the result's "object" becomes the primary image.
   */
  private static final int ACTIVITY_REQUEST_PRIMARY_IMAGE=0;

  /**
   * Each selection request below needs its own distinct value, because onFragmentResult routes the
   * returned "object" to a product setter by this code alone.
   */
  private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_KIND=2;
  private static final int ACTIVITY_REQUEST_SELECT_PARENT=3;
  private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT=4;
  private static final int ACTIVITY_REQUEST_SELECT_PACKAGE_SET=5;
  private static final int ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT=6;
  private static final int ACTIVITY_REQUEST_SELECT_VOLUME_UNIT=7;
  private static final int ACTIVITY_REQUEST_SELECT_LENGTH_UNIT=8;
  private static final int ACTIVITY_REQUEST_SELECT_AREA_UNIT=9;

  /**
   * View references filled by findViewById in onViewCreated; they stay null until then. Names
   * prefixed et are bound text fields, sp spinners, cb check boxes, bn buttons, tv labels and ll
   * layout groups.
   */
  private OrmEditTextView<String> etSequenceNumber;
  private OrmEditTextView<String> etName;
  private OrmEditTextView<String> etDisplayName;
  private OrmEditTextView<String> etArticle;
  private AppCompatButton bnProductBarcodeList;
  private IconicsImageView ivPrimaryImage;
  private AppCompatButton bnPrimaryImageNew;
  private AppCompatButton bnPrimaryImageSelect;
  private AppCompatButton bnPrimaryImageClear;
  private OrmEditTextView<String> etDescription;
  private OrmEditTextView<OrmProductKind> etProductKind;
  private OrmSpinnerView<OrmProductType> spProductType;
  private OrmSpinnerView<OrmProductAccountingOption> spAccountingOption;
  private OrmSpinnerView<OrmUseFeatureOption> spUseFeatureOption;
  private AppCompatButton bnProductFeatureList;
  private OrmCheckBoxView cbUseSerialNumber;
  private AppCompatButton bnSerialNumberList;
  private OrmEditTextView<OrmProduct> etParent;
  private TextView tvVatRate;
  private OrmSpinnerView<OrmVatRate> spVatRate;
  private OrmEditTextView<OrmProductUnit> etProductUnit;
  private TextView tvUsePackageOption;
  private OrmSpinnerView<OrmUsePackageOption> spUsePackageOption;
  private TextView tvPackageSet;
  private OrmEditTextView<OrmProductUnitPackageSet> etPackageSet;
  private AppCompatButton bnProductUnitPackageList;

  /**
   * Four parallel measurement groups for weight, volume, length and area. Each group has a check
   * box for the use flag, a layout, a summary label, a decimal value field and a unit field. The
   * layout is shown only for goods with the flag set.
   */
  private OrmCheckBoxView cbUseWeight;
  private LinearLayout llWeight;
  private TextView tvWeight;
  private OrmEditTextView<OrmDecimal> etWeight;
  private OrmEditTextView<OrmProductUnit> etWeightUnit;
  private OrmCheckBoxView cbUseVolume;
  private LinearLayout llVolume;
  private TextView tvVolume;
  private OrmEditTextView<OrmDecimal> etVolume;
  private OrmEditTextView<OrmProductUnit> etVolumeUnit;
  private OrmCheckBoxView cbUseLength;
  private LinearLayout llLength;
  private TextView tvLength;
  private OrmEditTextView<OrmDecimal> etLength;
  private OrmEditTextView<OrmProductUnit> etLengthUnit;
  private OrmCheckBoxView cbUseArea;
  private LinearLayout llArea;
  private TextView tvArea;
  private OrmEditTextView<OrmDecimal> etArea;
  private OrmEditTextView<OrmProductUnit> etAreaUnit;

  /**
   * System columns shown read-only; refreshUiAvailability never lets them become focusable or
   * typeable, whatever the edit permission.
   */
  private OrmEditTextView<OrmModel.SyncState> etSyncState;
  private OrmEditTextView<Boolean> etDeleted;

  private OrmEditTextView<DateTime> etCreatedAt;
  private OrmEditTextView<DateTime> etUpdatedAt;
  private OrmEditTextView<OrmDecimal> etPriority;

  /**
   * Camera icon used whenever there is no primary image, and as Picasso's placeholder and error
   * image while a real image loads or fails.
   */
  private IconicsDrawable defaultImageDrawable;
  {
    // Built in an instance initializer from the platform context rather than the fragment's, so it
    // exists as soon as the fragment object is constructed, before any view or attachment. The
    // icon uses the accent colour with 25dp padding inside a 200dp square.
    defaultImageDrawable=new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(FontAwesome.Icon.faw_camera)
                                                                                    .color(
                                                                                        ContextCompat.getColor(
                                                                                            ElderenPlatform.instance()
                                                                                                          .getContext(),
                                                                                            R.color.accent))
                                                                                    .paddingDp(
                                                                                        25).sizeDp(200);
  }



  /**
   * Reads the value the parent stores under "object" and casts it to OrmProduct; every handler
   * calls this or captures its result, so they all act on the same instance.
   */
  public OrmProduct getProduct() {
    return (OrmProduct)getParentValue("object");
  }

  /**
   * Kept in the fragment's value store under "datePickerDialog" instead of a field; the setter
   * below writes the same key.
   */
  private SwitchDateTimeDialogFragment getDatePickerDialog() {
    return (SwitchDateTimeDialogFragment)getValue("datePickerDialog");
  }
  private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
    setValue("datePickerDialog",datePickerDialog);
  }



  /**
   * Only inflates the layout; all lookups and wiring wait for onViewCreated, where the view tree
   * is complete.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_product,container,false);
  }

  /**
   * Wires the whole form in one pass. Enabling and visibility are not set here but in onResume,
   * which runs afterwards, so the initial state comes from refreshUiAvailability.
   */
  @Override
  public void onViewCreated(final View view,@Nullable Bundle savedInstanceState) {
    super.onViewCreated(view,savedInstanceState);

    // The layout must hold views of these exact types under these ids; a mismatch fails with
    // ClassCastException at this point.
    etSequenceNumber=(OrmEditTextView<String>)view.findViewById(R.id.et_sequence_number);
    etName=(OrmEditTextView<String>)view.findViewById(R.id.et_name);
    etDisplayName=(OrmEditTextView<String>)view.findViewById(R.id.et_display_name);
    etArticle=(OrmEditTextView<String>)view.findViewById(R.id.et_article);
    bnProductBarcodeList=(AppCompatButton)view.findViewById(R.id.bn_product_barcode_list);
    ivPrimaryImage=(IconicsImageView)view.findViewById(R.id.iv_primary_image);
    bnPrimaryImageNew=(AppCompatButton)view.findViewById(R.id.bn_primary_image_new);
    bnPrimaryImageSelect=(AppCompatButton)view.findViewById(R.id.bn_primary_image_select);
    bnPrimaryImageClear=(AppCompatButton)view.findViewById(R.id.bn_primary_image_clear);
    etDescription=(OrmEditTextView<String>)view.findViewById(R.id.et_description);
    etProductKind=(OrmEditTextView<OrmProductKind>)view.findViewById(R.id.et_product_kind);
    spProductType=(OrmSpinnerView<OrmProductType>)view.findViewById(R.id.sp_product_type);
    spAccountingOption=(OrmSpinnerView<OrmProductAccountingOption>)view.findViewById(R.id.sp_accounting_option);
    spUseFeatureOption=(OrmSpinnerView<OrmUseFeatureOption>)view.findViewById(R.id.sp_use_feature_option);
    bnProductFeatureList=(AppCompatButton)view.findViewById(R.id.bn_product_feature_list);
    cbUseSerialNumber=(OrmCheckBoxView)view.findViewById(R.id.cb_use_serial_number);
    bnSerialNumberList=(AppCompatButton)view.findViewById(R.id.bn_serial_number_list);
    etParent=(OrmEditTextView<OrmProduct>)view.findViewById(R.id.et_parent);
    tvVatRate=(TextView)view.findViewById(R.id.tv_vat_rate);
    spVatRate=(OrmSpinnerView<OrmVatRate>)view.findViewById(R.id.sp_vat_rate);
    etProductUnit=(OrmEditTextView<OrmProductUnit>)view.findViewById(R.id.et_product_unit);
    tvUsePackageOption=(TextView)view.findViewById(R.id.tv_use_package_option);
    spUsePackageOption=(OrmSpinnerView<OrmUsePackageOption>)view.findViewById(R.id.sp_use_package_option);
    tvPackageSet=(TextView)view.findViewById(R.id.tv_package_set);
    etPackageSet=(OrmEditTextView<OrmProductUnitPackageSet>)view.findViewById(R.id.et_package_set);
    bnProductUnitPackageList=(AppCompatButton)view.findViewById(R.id.bn_product_unit_package_list);

    cbUseWeight=(OrmCheckBoxView)view.findViewById(R.id.cb_use_weight);
    llWeight=(LinearLayout)view.findViewById(R.id.ll_weight);
    tvWeight=(TextView)view.findViewById(R.id.tv_weight);
    etWeight=(OrmEditTextView<OrmDecimal>)view.findViewById(R.id.et_weight);
    etWeightUnit=(OrmEditTextView<OrmProductUnit>)view.findViewById(R.id.et_weight_unit);
    cbUseVolume=(OrmCheckBoxView)view.findViewById(R.id.cb_use_volume);
    llVolume=(LinearLayout)view.findViewById(R.id.ll_volume);
    tvVolume=(TextView)view.findViewById(R.id.tv_volume);
    etVolume=(OrmEditTextView<OrmDecimal>)view.findViewById(R.id.et_volume);
    etVolumeUnit=(OrmEditTextView<OrmProductUnit>)view.findViewById(R.id.et_volume_unit);
    cbUseLength=(OrmCheckBoxView)view.findViewById(R.id.cb_use_length);
    llLength=(LinearLayout)view.findViewById(R.id.ll_length);
    tvLength=(TextView)view.findViewById(R.id.tv_length);
    etLength=(OrmEditTextView<OrmDecimal>)view.findViewById(R.id.et_length);
    etLengthUnit=(OrmEditTextView<OrmProductUnit>)view.findViewById(R.id.et_length_unit);
    cbUseArea=(OrmCheckBoxView)view.findViewById(R.id.cb_use_area);
    llArea=(LinearLayout)view.findViewById(R.id.ll_area);
    tvArea=(TextView)view.findViewById(R.id.tv_area);
    etArea=(OrmEditTextView<OrmDecimal>)view.findViewById(R.id.et_area);
    etAreaUnit=(OrmEditTextView<OrmProductUnit>)view.findViewById(R.id.et_area_unit);

    etSyncState=(OrmEditTextView<OrmModel.SyncState>)view.findViewById(R.id.et_sync_state);
    etDeleted=(OrmEditTextView<Boolean>)view.findViewById(R.id.et_deleted);

    etCreatedAt=(OrmEditTextView<DateTime>)view.findViewById(R.id.et_created_at);
    etUpdatedAt=(OrmEditTextView<DateTime>)view.findViewById(R.id.et_updated_at);
    etPriority=(OrmEditTextView<OrmDecimal>)view.findViewById(R.id.et_priority);

    // Any SQLException from getDao or canEdit skips every remaining registration and listener,
    // leaving the rest of the form unbound; it is only printed.
    try {
      ProductDao dao = (ProductDao)ProjectHelper.instance().getDao(OrmProduct.class);
      final OrmProduct product = getProduct();
      // Computed once and captured by the click handlers below. A change of permission later
      // affects enabled state through onResume, but not these guards.
      final boolean canEdit = dao.canEdit(product);

      // No change callback and no formatter; the sequence number is display-only, since
      // refreshUiAvailability never gives it an input type.
      etSequenceNumber.register(new OrmModelObservable<OrmProduct,String>(product,"sequence_number"),null,null);
      etName.register(new OrmModelObservable<OrmProduct,String>(product,"name"),null,new OrmStringFormatter());
      etDisplayName.register(new OrmModelObservable<OrmProduct,String>(product,"display_name"),
                             null,new OrmStringFormatter());
      etArticle.register(new OrmModelObservable<OrmProduct,String>(product,"article"),null,
                         new OrmStringFormatter());

      // Opens the barcode list filtered to this product. When the product has unsaved changes, it
      // first asks to write them, because the list is keyed on the product passed in the bundle.
      bnProductBarcodeList.setOnClickListener(v -> {
        if (product.isDirty()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.msg_need_to_write_data);
          // Saving goes through the host activity. On success, performClick runs this same
          // listener again, and since the product is then expected to be clean it takes the else
          // branch and opens the list.
          builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
            try {
              getOrmActivity().save();
              bnProductBarcodeList.performClick();
            }
            catch(Exception e) {
              e.printStackTrace();

              final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
              errBuilder.setTitle(R.string.error);
              errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
              errBuilder.setNeutralButton(R.string.action_ok,null);
              errBuilder.show();
            }
          });
          builder.setNegativeButton(R.string.action_cancel,null);
          builder.show();
        } else {
          // List screens are opened through ContainerActivity. The bundle carries flags and the
          // name of the fragment class to host, and this list runs without pagination or
          // selection.
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"selection",false);
          BundleHelper.put(getActivity(),args,"product",product);
          BundleHelper.put(getActivity(),args,"fragmentClasses",ProductBarcodeListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
      });
      // Tapping the image opens the viewer if one is set. With no image, it creates a new file for
      // the product after the same save-first prompt.
      ivPrimaryImage.setOnClickListener(v -> {
        // No image yet: the dirty check comes first so the new file's owner is a stored product.
        // The retry after saving comes back through performClick on this view.
        if (product.getPrimaryImage()==null) {
          if (product.isDirty()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.msg_need_to_write_data);
            builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
              try {
                getOrmActivity().save();
                ivPrimaryImage.performClick();
              }
              catch(Exception e) {
                e.printStackTrace();

                final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
                errBuilder.setTitle(R.string.error);
                errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
                errBuilder.setNeutralButton(R.string.action_ok,null);
                errBuilder.show();
              }
            });
            builder.setNegativeButton(R.string.action_cancel,null);
            builder.show();
          } else {
            try {
              FileDao fileDao = (FileDao)ProjectHelper.instance().getDao(OrmFile.class);
              // Creation depends on the file DAO's permission; when it refuses, nothing happens
              // and no message is shown.
              if (fileDao.canCreate()) {
                OrmFile file = fileDao.newElement();
                file.setOwner(product);
                // New images are placed in the predefined "ProductImages" folder and owned by this
                // product, the same folder the select button lists from.
                file.setParent(fileDao.getPredefined("ProductImages"));
                final Bundle args = new Bundle();
                BundleHelper.put(null,args,"object",file);
                final Intent intent = new Intent(getContext(),FileActivity.class);
                intent.putExtras(args);
                // FileActivity edits the new file; when it returns RESULT_OK with an "object",
                // onFragmentResult sets that file as the primary image.
                startActivityForResult(intent,ACTIVITY_REQUEST_PRIMARY_IMAGE);
              }
            }
            catch(SQLException e) {
              e.printStackTrace();
            }
          }
        } else {
          // An image already exists, so it is shown full size with FileImageFragment and no result
          // is expected.
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"object",product.getPrimaryImage());
          BundleHelper.put(getActivity(),args,"fragmentClasses",FileImageFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
      });
      // Always creates a new file, even when an image is already set, so this is the way to
      // replace one. It repeats the save prompt and the folder and owner setup of the image tap.
      bnPrimaryImageNew.setOnClickListener(v -> {
        if (product.isDirty()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.msg_need_to_write_data);
          builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
            try {
              getOrmActivity().save();
              bnPrimaryImageNew.performClick();
            }
            catch(Exception e) {
              e.printStackTrace();

              final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
              errBuilder.setTitle(R.string.error);
              errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
              errBuilder.setNeutralButton(R.string.action_ok,null);
              errBuilder.show();
            }
          });
          builder.setNegativeButton(R.string.action_cancel,null);
          builder.show();
        } else {
          try {
            final FileDao fileDao = (FileDao)ProjectHelper.instance().getDao(OrmFile.class);
            final OrmFile file = fileDao.newElement();
            file.setOwner(product);
            file.setParent(fileDao.getPredefined("ProductImages"));
            final Bundle args = new Bundle();
            BundleHelper.put(null,args,"object",file);
            final Intent intent = new Intent(getContext(),FileActivity.class);
            intent.putExtras(args);
            startActivityForResult(intent,ACTIVITY_REQUEST_PRIMARY_IMAGE);
          }
          catch(SQLException e) {
            e.printStackTrace();
          }
        }
      });
      // Lets the user pick an existing file instead of creating one, guarded by canEdit as
      // captured in onViewCreated.
      bnPrimaryImageSelect.setOnClickListener(v -> {
        if (canEdit) {
          if (product.isDirty()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.msg_need_to_write_data);
            builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
              try {
                getOrmActivity().save();
                bnPrimaryImageSelect.performClick();
              }
              catch(Exception e) {
                e.printStackTrace();

                final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
                errBuilder.setTitle(R.string.error);
                errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
                errBuilder.setNeutralButton(R.string.action_ok,null);
                errBuilder.show();
              }
            });
            builder.setNegativeButton(R.string.action_cancel,null);
            builder.show();
          } else {
            try {
              final FileDao fileDao = (FileDao)ProjectHelper.instance().getDao(OrmFile.class);
              final Bundle args = new Bundle();
              BundleHelper.put(getActivity(),args,"pagination",false);
              // Selection mode makes the list return the chosen file. Owner and container narrow
              // it to this product's files in the "ProductImages" folder.
              BundleHelper.put(getActivity(),args,"selection",true);
              BundleHelper.put(getActivity(),args,"owner",product);
              BundleHelper.put(getActivity(),args,"container",fileDao.getPredefined("ProductImages"));
              BundleHelper.put(getActivity(),args,"fragmentClasses",FileListFragment.class.getName());
              final Intent intent = new Intent(getContext(),ContainerActivity.class);
              intent.putExtras(args);
              startActivityForResult(intent,ACTIVITY_REQUEST_PRIMARY_IMAGE);
            }
            catch(SQLException e) {
              e.printStackTrace();
            }
          }
        }
      });
      // Clearing only changes the in-memory product; it is written when the host saves. The
      // repaint goes back to the default camera drawable.
      bnPrimaryImageClear.setOnClickListener(v -> {
        if (canEdit) {
          product.setPrimaryImage(null);
          refreshPrimaryImage();
        }
      });
      etDescription.register(new OrmModelObservable<OrmProduct,String>(product,"description"),null,
                             new OrmStringFormatter());
      // Refreshes the feature count on each change of kind, since for the kind-based feature
      // options the count is taken over the kind's features.
      etProductKind.register(new OrmModelObservable<OrmProduct,OrmProductKind>(product,"kind"),
                             (e,n) -> refreshFeature(getProduct().getUseFeatureOption()),null);
      // Opens the product kind list in selection mode; the chosen kind comes back through
      // ACTIVITY_REQUEST_SELECT_PRODUCT_KIND.
      etProductKind.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"selection",true);
          BundleHelper.put(getActivity(),args,"fragmentClasses",ProductKindListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_PRODUCT_KIND);
        }
      });
      // A long press opens the chosen kind's own editor. Returning true marks the long press as
      // handled, so the selection list does not also open. With no kind set it still returns true
      // and does nothing.
      etProductKind.setOnLongClickListener(v -> {
        if (product.getKind()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getKind());
          final Intent intent = new Intent(getActivity(),ProductKindActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });
      // Spinners all follow one pattern. A list adapter is filled from every value of the enum,
      // then wrapped in a nothing-selected adapter so an unset value can show, and only then bound
      // to the product column.
      final OrmListSpinnerAdapter productTypeAdapter = new OrmListSpinnerAdapter<OrmProductType>(getActivity(),
                                                                                                 OrmProductType.class);
      productTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductType>>() {
        @Override
        public List<OrmProductType> select(List<OrmProductType> objectList) {
          // The incoming list is ignored; the choices are always the full enumeration for the
          // type.
          return OrmEnumeration.enumListByType(OrmProductType.class);
        }
      });
      productTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductType>());
      // reload returns a Completable. The binding is attached only in onComplete, so until loading
      // finishes the spinner shows nothing and edits to it are not wired.
      productTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          // setAdapter comes before register inside onComplete, so the binding meets an adapter
          // that already holds every choice. The callback re-applies type-dependent visibility
          // when the type changes.
          spProductType.setAdapter(
              new OrmNothingSelectedSpinnerAdapter(productTypeAdapter,getActivity(),OrmProductType.class));
          spProductType.register(new OrmModelObservable<OrmProduct,OrmProductType>(product,"type"),
                                 (e,n) -> refreshProductType(n),new OrmEnumerationFormatter<OrmProductType>());
        }

        // Load errors are ignored; the spinner then stays without an adapter or binding.
        @Override
        public void onError(Throwable e) {}
      });
      // Accounting option uses the same spinner pattern with no change callback, since nothing
      // else on the form depends on it.
      final OrmListSpinnerAdapter productAccountingOptionAdapter
          = new OrmListSpinnerAdapter<OrmProductAccountingOption>(getActivity(),OrmProductAccountingOption.class);
      productAccountingOptionAdapter.setSelectStatement(
          new OrmSelectStatement<List<OrmProductAccountingOption>>() {
            @Override
            public List<OrmProductAccountingOption> select(List<OrmProductAccountingOption> objectList) {
              return OrmEnumeration.enumListByType(OrmProductAccountingOption.class);
            }
          });
      productAccountingOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductAccountingOption>());
      productAccountingOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spAccountingOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(productAccountingOptionAdapter,
                                                                             getActivity(),
                                                                             OrmProductAccountingOption.class));
          spAccountingOption.register(
              new OrmModelObservable<OrmProduct,OrmProductAccountingOption>(product,"accounting_option"),null,
              new OrmEnumerationFormatter<OrmProductAccountingOption>());
        }

        @Override
        public void onError(Throwable e) {}
      });
      // Feature option spinner. Its callback recomputes the feature button's visibility and count
      // for the newly chosen option.
      final OrmListSpinnerAdapter useFeatureOptionAdapter
          = new OrmListSpinnerAdapter<OrmUseFeatureOption>(getActivity(),OrmUseFeatureOption.class);
      useFeatureOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmUseFeatureOption>>() {
        @Override
        public List<OrmUseFeatureOption> select(List<OrmUseFeatureOption> objectList) {
          return OrmEnumeration.enumListByType(OrmUseFeatureOption.class);
        }
      });
      useFeatureOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmUseFeatureOption>());
      useFeatureOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spUseFeatureOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(useFeatureOptionAdapter,getActivity(),
                                                                             OrmUseFeatureOption.class));
          spUseFeatureOption.register(
              new OrmModelObservable<OrmProduct,OrmUseFeatureOption>(product,"use_feature_option"),
              (e,n) -> refreshFeature(n),new OrmEnumerationFormatter<OrmUseFeatureOption>());
        }

        @Override
        public void onError(Throwable e) {}
      });
      // Opens the feature list for whichever catalog owns the features under the current option.
      // The save-first prompt comes before that.
      bnProductFeatureList.setOnClickListener(v -> {
        final OrmCatalog owner;
        if (product.isDirty()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.msg_need_to_write_data);
          builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
            try {
              getOrmActivity().save();
              bnProductFeatureList.performClick();
            }
            catch(Exception e) {
              e.printStackTrace();

              final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
              errBuilder.setTitle(R.string.error);
              errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
              errBuilder.setNeutralButton(R.string.action_ok,null);
              errBuilder.show();
            }
          });
          builder.setNegativeButton(R.string.action_cancel,null);
          builder.show();
        } else {
          // Features belong either to the product itself or to its kind
          final OrmUseFeatureOption useFeatureOption = product.getUseFeatureOption();
          if (useFeatureOption!=null) {
            // UseByAnotherKind is handled the same as UseByKind here: the owner is the product's
            // own kind, which may itself be null.
            if (useFeatureOption.equals(OrmUseFeatureOption.UseByProduct)) {
              owner = product;
            } else if (useFeatureOption.equals(OrmUseFeatureOption.UseByKind) ||
                       useFeatureOption.equals(OrmUseFeatureOption.UseByAnotherKind)) {
              owner = product.getKind();
            } else {
              owner = null;
            }
          } else {
            owner = null;
          }
          // The bundle is built even when owner is null, for example with NotUsed or no kind set.
          // refreshFeature normally hides the button in the NotUsed case.
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"selection",false);
          BundleHelper.put(getActivity(),args,"owner",owner);
          BundleHelper.put(getActivity(),args,"fragmentClasses",ProductFeatureListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
      });

      // Toggling the flag re-runs refreshSerialNumber, which shows or hides the list button and
      // updates its count.
      cbUseSerialNumber.register(new OrmModelObservable<OrmProduct,Boolean>(product,"use_serial_numbers"),
                                 (e,n) -> refreshSerialNumber(),null);
      bnSerialNumberList.setOnClickListener(v -> {
        if (product.isDirty()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.msg_need_to_write_data);
          builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
            try {
              getOrmActivity().save();
              bnSerialNumberList.performClick();
            }
            catch(Exception e) {
              e.printStackTrace();

              final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
              errBuilder.setTitle(R.string.error);
              errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
              errBuilder.setNeutralButton(R.string.action_ok,null);
              errBuilder.show();
            }
          });
          builder.setNegativeButton(R.string.action_cancel,null);
          builder.show();
        } else {
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"selection",false);
          // getProduct() returns the same instance as the captured product, so the list is owned
          // by the record being edited.
          BundleHelper.put(getActivity(),args,"owner",getProduct());
          BundleHelper.put(getActivity(),args,"fragmentClasses",SerialNumberListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
      });

      // The parent is bound through its "parent_id" relation column instead of a plain field; no
      // callback or formatter is attached.
      etParent.register(
          new OrmRelationObservable<OrmProduct,OrmProduct>(product,OrmProduct.class,"parent_id"),null,
          null);
      // Parent selection uses the catalog-group picker for OrmProduct, so only group entries are
      // offered. The pick returns through ACTIVITY_REQUEST_SELECT_PARENT.
      etParent.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"modelClass",OrmProduct.class.getName());
          final Intent intent = new Intent(getContext(),CatalogGroupSelectionListActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_PARENT);
        }
      });
      // Resolving the parent can hit the database and throw SQLException, which is printed. It
      // then leaves the long press as handled with nothing opened.
      etParent.setOnLongClickListener(v -> {
        try {
          OrmProduct parent = (OrmProduct)product.getParent();
          if (parent!=null) {
            OrmActivity ormActivity = getOrmActivity();
            if (ormActivity!=null) {
              // The soft keyboard is forced hidden before the group detail opens. getOrmActivity
              // may be null once the fragment has detached, hence the check.
              ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            final Bundle args = new Bundle();
            BundleHelper.put(getActivity(),args,"object",parent);
            final Intent intent = new Intent(getContext(),CatalogGroupDetailActivity.class);
            intent.putExtras(args);
            startActivity(intent);
          }
        }
        catch(SQLException e) {
          e.printStackTrace();
        }
        return true;
      });

      // VAT rate spinner with no callback; whether it is shown depends on the global VAT setting
      // checked in refreshProductType.
      final OrmListSpinnerAdapter vatRateAdapter = new OrmListSpinnerAdapter<OrmVatRate>(getActivity(),OrmVatRate.class);
      vatRateAdapter.setSelectStatement(new OrmSelectStatement<List<OrmVatRate>>() {
        @Override
        public List<OrmVatRate> select(List<OrmVatRate> objectList) {
          return OrmEnumeration.enumListByType(OrmVatRate.class);
        }
      });
      vatRateAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmVatRate>());
      vatRateAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spVatRate.setAdapter(new OrmNothingSelectedSpinnerAdapter(vatRateAdapter,getActivity(),OrmVatRate.class));
          spVatRate.register(new OrmModelObservable<OrmProduct,OrmVatRate>(product,"vat_rate"),null,
                             new OrmEnumerationFormatter<OrmVatRate>());
        }

        @Override
        public void onError(Throwable e) {}
      });
      // Base unit of the product. validate requires it for elements, and the four measurement
      // summaries print it.
      etProductUnit.register(new OrmModelObservable<OrmProduct,OrmProductUnit>(product,"unit"),null,null);
      // The unit list here is not filtered by unit type, unlike the weight, volume, length and
      // area pickers below.
      etProductUnit.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"pagination",false);
          BundleHelper.put(null,args,"selection",true);
          BundleHelper.put(null,args,"fragmentClasses",ProductBaseUnitListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT);
        }
      });
      etProductUnit.setOnLongClickListener(v -> {
        if (product.getUnit()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getUnit());
          final Intent intent = new Intent(getActivity(),ProductUnitActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // Use-package-option spinner. Its callback calls refreshPackage with the new option so the
      // package set field and package list button follow the choice.
      final OrmListSpinnerAdapter usePackageOptionAdapter
          = new OrmListSpinnerAdapter<OrmUsePackageOption>(getActivity(),
                                                           OrmUsePackageOption.class);
      usePackageOptionAdapter.setSelectStatement(new OrmSelectStatement<List<OrmUsePackageOption>>() {
        @Override
        public List<OrmUsePackageOption> select(List<OrmUsePackageOption> objectList) {
          return OrmEnumeration.enumListByType(OrmUsePackageOption.class);
        }
      });
      usePackageOptionAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmUsePackageOption>());
      usePackageOptionAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spUsePackageOption.setAdapter(new OrmNothingSelectedSpinnerAdapter(usePackageOptionAdapter,getActivity(),
                                                                             OrmUsePackageOption.class));
          // The option arrives as n, so refreshPackage sees the new value before or regardless of
          // whether the product already holds it.
          spUsePackageOption.register(
              new OrmModelObservable<OrmProduct,OrmUsePackageOption>(product,"use_package_option"),
              (e,n) -> refreshPackage(n),new OrmEnumerationFormatter<OrmUsePackageOption>());
        }

        @Override
        public void onError(Throwable e) {}
      });

      // Changing the package set re-runs refreshPackage, because under UseByPackageSet the package
      // count is taken over the chosen set.
      etPackageSet.register(new OrmModelObservable<OrmProduct,OrmProductUnitPackageSet>(product,"package_set"),
                            (e,n) -> refreshPackage(product.getUsePackageOption()),null);
      etPackageSet.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(getActivity(),args,"pagination",false);
          BundleHelper.put(getActivity(),args,"selection",true);
          BundleHelper.put(getActivity(),args,"fragmentClasses",PackageSetListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_PACKAGE_SET);
        }
      });
      etPackageSet.setOnLongClickListener(v -> {
        if (product.getPackageSet()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getPackageSet());
          final Intent intent = new Intent(getActivity(),PackageSetActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // Opens the package unit list for the owner chosen by the package option, after the
      // save-first prompt.
      bnProductUnitPackageList.setOnClickListener(v -> {
        final OrmCatalog owner;
        if (product.isDirty()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.msg_need_to_write_data);
          builder.setPositiveButton(R.string.action_ok,(dialogInterface,i) -> {
            try {
              getOrmActivity().save();
              bnProductUnitPackageList.performClick();
            }
            catch(Exception e) {
              e.printStackTrace();

              final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getOrmActivity(),R.style.DialogStyle);
              errBuilder.setTitle(R.string.error);
              errBuilder.setMessage(getString(R.string.format_error_while_writing,e.getLocalizedMessage()));
              errBuilder.setNeutralButton(R.string.action_ok,null);
              errBuilder.show();
            }
          });
          builder.setNegativeButton(R.string.action_cancel,null);
          builder.show();
        } else {
          // Package units belong either to the package set or to the product itself
          final OrmUsePackageOption usePackageOption = product.getUsePackageOption();
          if (usePackageOption!=null) {
            if (usePackageOption.equals(OrmUsePackageOption.UseByPackageSet)) {
              owner = product.getPackageSet();
            } else if (usePackageOption.equals(OrmUsePackageOption.UseByProduct)) {
              owner = product;
            } else {
              owner = null;
            }
            // Nothing opens when the option is NotUsed, or when UseByPackageSet is chosen with no
            // package set yet, because owner is then null.
            if (owner!=null) {
              final Bundle args = new Bundle();
              BundleHelper.put(getActivity(),args,"pagination",false);
              BundleHelper.put(getActivity(),args,"selection",false);
              BundleHelper.put(getActivity(),args,"owner",owner);
              BundleHelper.put(getActivity(),args,"fragmentClasses",ProductPackageUnitListFragment.class.getName());
              final Intent intent = new Intent(getContext(),ContainerActivity.class);
              intent.putExtras(args);
              startActivity(intent);
            }
          }
        }
      });

      // Each of the three weight bindings calls refreshWeight, so the summary label tracks changes
      // to the flag, the value and the unit. Only the flag's callback passes its new value n
      // directly.
      cbUseWeight.register(new OrmModelObservable<OrmProduct,Boolean>(product,"use_weight"),
                           (e,n) -> refreshWeight(n),null);
      // Value changes pass the product's current flag, which leaves the group's visibility
      // unchanged and only rewrites the summary.
      etWeight.register(new OrmModelObservable<OrmProduct,OrmDecimal>(product,"weight"),
                        (e,n) -> refreshWeight(product.isUseWeight()),new OrmDecimalFormatter());
      etWeightUnit.register(new OrmModelObservable<OrmProduct,OrmProductUnit>(product,"weight_unit"),
                            (e,n) -> refreshWeight(getProduct().isUseWeight()),null);
      // Weight unit picker: the base unit list in selection mode, restricted to weight units.
      etWeightUnit.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"pagination",false);
          BundleHelper.put(null,args,"selection",true);
          // unitTypeList takes an array, so a single type is wrapped in a one-element array; the
          // volume, length and area pickers pass their own type the same way.
          BundleHelper.put(null,args,"unitTypeList",new OrmProductUnitType[] {OrmProductUnitType.Weight});
          BundleHelper.put(null,args,"fragmentClasses",ProductBaseUnitListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT);
        }
      });
      // Long press opens the chosen weight unit's editor; the same arrangement repeats for volume,
      // length and area below.
      etWeightUnit.setOnLongClickListener(v -> {
        if (product.getWeightUnit()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getWeightUnit());
          final Intent intent = new Intent(getActivity(),ProductUnitActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // Volume group, wired like weight: three bindings feeding refreshVolume, a picker limited to
      // volume units, and a long press to the unit editor.
      cbUseVolume.register(new OrmModelObservable<OrmProduct,Boolean>(product,"use_volume"),
                           (e,n) -> refreshVolume(n),null);
      etVolume.register(new OrmModelObservable<OrmProduct,OrmDecimal>(product,"volume"),
                        (e,n) -> refreshVolume(product.isUseVolume()),new OrmDecimalFormatter());
      etVolumeUnit.register(new OrmModelObservable<OrmProduct,OrmProductUnit>(product,"volume_unit"),
                            (e,n) -> refreshVolume(getProduct().isUseVolume()),null);
      etVolumeUnit.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"pagination",false);
          BundleHelper.put(null,args,"selection",true);
          BundleHelper.put(null,args,"unitTypeList",new OrmProductUnitType[] {OrmProductUnitType.Volume});
          BundleHelper.put(null,args,"fragmentClasses",ProductBaseUnitListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_VOLUME_UNIT);
        }
      });
      etVolumeUnit.setOnLongClickListener(v -> {
        if (product.getVolumeUnit()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getVolumeUnit());
          final Intent intent = new Intent(getActivity(),ProductUnitActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // Length group, wired like weight, with refreshLength and a picker limited to length units.
      cbUseLength.register(new OrmModelObservable<OrmProduct,Boolean>(product,"use_length"),
                           (e,n) -> refreshLength(n),null);
      etLength.register(new OrmModelObservable<OrmProduct,OrmDecimal>(product,"length"),
                        (e,n) -> refreshLength(product.isUseLength()),new OrmDecimalFormatter());
      etLengthUnit.register(new OrmModelObservable<OrmProduct,OrmProductUnit>(product,"length_unit"),
                            (e,n) -> refreshLength(getProduct().isUseLength()),null);
      etLengthUnit.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"pagination",false);
          BundleHelper.put(null,args,"selection",true);
          BundleHelper.put(null,args,"unitTypeList",new OrmProductUnitType[] {OrmProductUnitType.Length});
          BundleHelper.put(null,args,"fragmentClasses",ProductBaseUnitListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_LENGTH_UNIT);
        }
      });
      etLengthUnit.setOnLongClickListener(v -> {
        if (product.getLengthUnit()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getLengthUnit());
          final Intent intent = new Intent(getActivity(),ProductUnitActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // Area group, wired like weight, with refreshArea and a picker limited to area units.
      cbUseArea.register(new OrmModelObservable<OrmProduct,Boolean>(product,"use_area"),
                         (e,n) -> refreshArea(n),null);
      etArea.register(new OrmModelObservable<OrmProduct,OrmDecimal>(product,"area"),
                      (e,n) -> refreshArea(product.isUseArea()),new OrmDecimalFormatter());
      etAreaUnit.register(new OrmModelObservable<OrmProduct,OrmProductUnit>(product,"area_unit"),
                          (e,n) -> refreshArea(getProduct().isUseArea()),null);
      etAreaUnit.setOnClickListener(v -> {
        if (canEdit) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"pagination",false);
          BundleHelper.put(null,args,"selection",true);
          BundleHelper.put(null,args,"unitTypeList",new OrmProductUnitType[] {OrmProductUnitType.Area});
          BundleHelper.put(null,args,"fragmentClasses",ProductBaseUnitListFragment.class.getName());
          final Intent intent = new Intent(getContext(),ContainerActivity.class);
          intent.putExtras(args);
          startActivityForResult(intent,ACTIVITY_REQUEST_SELECT_AREA_UNIT);
        }
      });
      etAreaUnit.setOnLongClickListener(v -> {
        if (product.getAreaUnit()!=null) {
          final Bundle args = new Bundle();
          BundleHelper.put(null,args,"object",product.getAreaUnit());
          final Intent intent = new Intent(getActivity(),ProductUnitActivity.class);
          intent.putExtras(args);
          startActivity(intent);
        }
        return true;
      });

      // System columns use dedicated formatters for sync state, the deleted flag and timestamps;
      // refreshUiAvailability keeps them read-only.
      etSyncState.register(new OrmModelObservable<OrmProduct,OrmModel.SyncState>(product,"sync_state"),null,
                           new OrmSyncStateFormatter());
      etDeleted.register(new OrmModelObservable<OrmProduct,Boolean>(product,"deleted"),null,
                         new OrmBooleanFormatter());

      etCreatedAt.register(new OrmModelObservable<OrmProduct,DateTime>(product,"created_at"),null,
                           new OrmDateTimeFormatter());
      etUpdatedAt.register(new OrmModelObservable<OrmProduct,DateTime>(product,"updated_at"),null,
                           new OrmDateTimeFormatter());

      // Priority is the one system-style field that becomes editable as a decimal when editing is
      // allowed.
      etPriority.register(new OrmModelObservable<OrmProduct,OrmDecimal>(product,"priority"),null,
                          new OrmDecimalFormatter());
    }
    catch(SQLException e) {
      // Only printed; the form stays partly wired, as noted at the start of the try block.
      e.printStackTrace();
    }
  }

  /**
   * Runs on first display and after every return from a launched screen. It therefore re-applies
   * enabled state and re-queries all counts, such as barcodes after the barcode list closes.
   */
  @Override
  public void onResume() {
    super.onResume();

    try {
      ProductDao dao = (ProductDao)ProjectHelper.instance().getDao(OrmProduct.class);
      // canEdit is cast to Boolean and unboxed here; unlike onViewCreated, this fresh value drives
      // enabled state each time.
      final boolean canEdit = ((Boolean)dao.canEdit(getProduct())).booleanValue();

      refreshUiAvailability(canEdit);
    }
    catch(SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called before saving. It needs a name, and for catalog elements (not groups) a base unit. For
   * example, name "Milk" with no unit on an ELEMENT fails with msg_unit_not_defined, while a group
   * with the same data passes.
   */
  @Override
  public OrmValueValidator.ValidationResult validate() {
    // Focus is dropped from whichever child holds it before the product is read; getView is null
    // when no view exists, and then this step is skipped.
    if (getView()!=null) {
      final View focusedView = getView().findFocus();
      if (focusedView!=null) {
        focusedView.clearFocus();
      }
    }

    final OrmProduct product = getProduct();
    // Both null and empty names fail with msg_name_not_defined. A name of spaces only is not empty
    // and passes this check.
    if (product.getName()!=null && !product.getName().isEmpty()) {
      // Only the ELEMENT type demands a unit, so groups can be saved without one.
      if (product.getElementType().equals(OrmCatalog.ElementType.ELEMENT) && product.getUnit()==null) {
        return OrmValueValidator.ValidationResult.newInstance(false,R.string.msg_unit_not_defined);
      }
      return OrmValueValidator.ValidationResult.newInstance(true,null);
    } else {
      return OrmValueValidator.ValidationResult.newInstance(false,R.string.msg_name_not_defined);
    }
  }

  /**
   * Sets enabled, focusable, clickable and input type on every control from one flag, and
   * interleaves the refresh methods. Type-level visibility is applied first and later calls narrow
   * it per option; moving a refresh above its dependency would leave controls visible that its
   * options should hide.
   */
  private void refreshUiAvailability(final boolean available) {
    final OrmProduct product = getProduct();

    // The sequence number ends up non-focusable, non-clickable and with no input type regardless
    // of the flag, because the later calls override the first setFocusable; only enabled follows
    // availability.
    etSequenceNumber.setEnabled(available);
    etSequenceNumber.setFocusable(available);
    etSequenceNumber.setInputType(InputType.TYPE_NULL);
    etSequenceNumber.setFocusable(false);
    etSequenceNumber.setClickable(false);
    etName.setEnabled(available);
    etName.setFocusable(available);
    // Text fields switch between plain text without suggestions and TYPE_NULL. TYPE_NULL stops the
    // keyboard from opening when the form is read-only.
    etName.setInputType(available ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
    etName.setFocusable(available);
    etName.setClickable(available);
    etDisplayName.setEnabled(available);
    etDisplayName.setFocusable(available);
    etDisplayName.setInputType(available ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
    etDisplayName.setFocusable(available);
    etDisplayName.setClickable(available);
    etArticle.setEnabled(available);
    etArticle.setFocusable(available);
    etArticle.setInputType(available ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
    etArticle.setFocusable(available);
    etArticle.setClickable(available);
    // The barcode count is re-queried on every availability change and resume, so the label
    // reflects edits made in the barcode list.
    refreshBarcode();
    // The image tap stays usable for viewing only when editing is allowed, because clickable
    // follows the same flag.
    ivPrimaryImage.setFocusable(available);
    ivPrimaryImage.setClickable(available);
    refreshPrimaryImage();
    bnPrimaryImageNew.setEnabled(available);
    bnPrimaryImageSelect.setEnabled(available);
    bnPrimaryImageClear.setEnabled(available);
    etDescription.setEnabled(available);
    etDescription.setInputType(!available ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    etDescription.setFocusable(available);
    etDescription.setClickable(available);
    etProductKind.setEnabled(available);
    etProductKind.setFocusable(available);
    etProductKind.setClickable(available);
    spProductType.setEnabled(available);
    spProductType.setFocusable(available);
    spProductType.setClickable(available);
    // refreshProductType shows serial, package and measurement controls by type alone.
    // refreshSerialNumber, refreshPackage and the measurement refreshes below run later and hide
    // parts again by their options.
    refreshProductType(product.getType());
    spAccountingOption.setEnabled(available);
    spAccountingOption.setFocusable(available);
    spAccountingOption.setClickable(available);
    spUseFeatureOption.setEnabled(available);
    spUseFeatureOption.setFocusable(available);
    spUseFeatureOption.setClickable(available);
    // Applies the feature button state for the stored option; the spinner callback does the same
    // on later changes.
    refreshFeature(product.getUseFeatureOption());
    cbUseSerialNumber.setEnabled(available);
    // Runs after refreshProductType so the serial list button's visibility also respects the use
    // flag.
    refreshSerialNumber();
    etParent.setEnabled(available);
    etParent.setFocusable(available);
    etParent.setClickable(available);
    spVatRate.setEnabled(available);
    spVatRate.setFocusable(available);
    spVatRate.setClickable(available);
    etProductUnit.setEnabled(available);
    etProductUnit.setFocusable(available);
    etProductUnit.setClickable(available);
    spUsePackageOption.setEnabled(available);
    spUsePackageOption.setFocusable(available);
    spUsePackageOption.setClickable(available);
    etPackageSet.setEnabled(available);
    etPackageSet.setFocusable(available);
    etPackageSet.setClickable(available);
    // Must follow refreshProductType, which shows the package set field for all goods; this
    // narrows it to the UseByPackageSet option.
    refreshPackage(product.getUsePackageOption());

    // Numeric fields accept decimals when editable. Each group ends with its refresh call so the
    // type-based visibility from refreshProductType is narrowed by the group's use flag.
    cbUseWeight.setEnabled(available);
    etWeight.setEnabled(available);
    etWeight.setInputType(available
                              ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                              : InputType.TYPE_NULL);
    etWeight.setFocusable(available);
    etWeight.setClickable(available);
    etWeightUnit.setEnabled(available);
    etWeightUnit.setFocusable(available);
    etWeightUnit.setClickable(available);
    // Weight layout visibility now also depends on the use flag, after refreshProductType showed
    // it for all goods.
    refreshWeight(product.isUseWeight());
    cbUseVolume.setEnabled(available);
    etVolume.setEnabled(available);
    etVolume.setInputType(available
                              ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                              : InputType.TYPE_NULL);
    etVolume.setFocusable(available);
    etVolume.setClickable(available);
    etVolumeUnit.setEnabled(available);
    etVolumeUnit.setFocusable(available);
    etVolumeUnit.setClickable(available);
    refreshVolume(product.isUseVolume());
    cbUseLength.setEnabled(available);
    etLength.setEnabled(available);
    etLength.setInputType(available
                              ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                              : InputType.TYPE_NULL);
    etLength.setFocusable(available);
    etLength.setClickable(available);
    etLengthUnit.setEnabled(available);
    etLengthUnit.setFocusable(available);
    etLengthUnit.setClickable(available);
    refreshLength(product.isUseLength());
    cbUseArea.setEnabled(available);
    etArea.setEnabled(available);
    etArea.setInputType(available
                            ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                            : InputType.TYPE_NULL);
    etArea.setFocusable(available);
    etArea.setClickable(available);
    etAreaUnit.setEnabled(available);
    etAreaUnit.setFocusable(available);
    etAreaUnit.setClickable(available);
    refreshArea(product.isUseArea());

    // Sync state, deleted, created and updated follow availability only for enabled; they are
    // always non-focusable, non-clickable and have no input type.
    etSyncState.setEnabled(available);
    etSyncState.setInputType(InputType.TYPE_NULL);
    etSyncState.setFocusable(false);
    etSyncState.setClickable(false);
    etDeleted.setEnabled(available);
    etDeleted.setInputType(InputType.TYPE_NULL);
    etDeleted.setFocusable(false);
    etDeleted.setClickable(false);

    etCreatedAt.setEnabled(available);
    etCreatedAt.setInputType(InputType.TYPE_NULL);
    etCreatedAt.setFocusable(false);
    etCreatedAt.setClickable(false);
    etUpdatedAt.setEnabled(available);
    etUpdatedAt.setInputType(InputType.TYPE_NULL);
    etUpdatedAt.setFocusable(false);
    etUpdatedAt.setClickable(false);
    // Priority is editable as a decimal when allowed, unlike the other system fields.
    etPriority.setEnabled(available);
    etPriority.setInputType(available ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                      : InputType.TYPE_NULL);
    etPriority.setFocusable(available);
    etPriority.setClickable(available);
  }

  /**
   * Counts barcode rows for this product and writes the number into the button label; the count
   * stays 0 when the DAO or query throws.
   */
  private void refreshBarcode() {
    long count=0l;
    try {
      QueryBuilder<OrmProductBarcode,UUID> queryBuilder
          = ((ProductBarcodeDao)ProjectHelper.instance().getDao(OrmProductBarcode.class)).queryBuilder();
      // The filter is a single equality on the "product" column against the current product
      // object.
      Where<OrmProductBarcode,UUID> where = queryBuilder.where();
      where.eq("product",getProduct());
      // countOf runs a COUNT query instead of loading rows, so only the number reaches the label.
      count = queryBuilder.countOf();
    }
    catch(SQLException e) {
      e.printStackTrace();
    }

    // The label format takes the count as its one argument, using the device locale; for example,
    // three stored barcodes give the format filled with 3.
    bnProductBarcodeList.setText(
        String.format(Locale.getDefault(),getString(R.string.format_barcode_list),count));
  }

  /**
   * Shows the default camera drawable when no image is set, otherwise loads the image's "large"
   * URI through Picasso.
   */
  private void refreshPrimaryImage() {
    final OrmProduct product = getProduct();
    final OrmFile primaryImage = product.getPrimaryImage();
    if (primaryImage==null) {
      ivPrimaryImage.setImageDrawable(defaultImageDrawable);
    } else {
      // The stable key is the image's string id followed by ":large", so Picasso caches by file id
      // and size instead of by URI. The tag is the platform context, grouping these requests under
      // that tag, and the default drawable covers loading and failure.
      ElderenPlatform.instance().getPicasso().load(primaryImage.getUri("large"))
                    .tag(ElderenPlatform.instance().getContext())
                    .stableKey(OrmHelper.extractStringId(product.getPrimaryImage()) + ":large")
                    .error(defaultImageDrawable).placeholder(defaultImageDrawable).into(ivPrimaryImage);
    }
  }

  /**
   * Sets visibility of type-dependent controls from one type value; callers pass either the stored
   * type or the spinner's new value.
   */
  private void refreshProductType(final OrmProductType type) {
    // A null type is treated as Goods, so a new product with no type chosen shows the full goods
    // layout.
    final OrmProductType productType = type==null ? OrmProductType.Goods : type;

    final boolean forGoods = productType.equals(OrmProductType.Goods);
    final boolean forGiftCard = productType.equals(OrmProductType.GiftCard);
    // The VAT row depends only on the global VAT setting, not on the product type.
    final boolean useVat = VatRateHelper.isUseVat();

    // Serial number controls are shown for goods and gift cards. Any other type hides them.
    cbUseSerialNumber.setVisibility(forGoods || forGiftCard ? View.VISIBLE : View.GONE);
    bnSerialNumberList.setVisibility(forGoods || forGiftCard ? View.VISIBLE : View.GONE);
    // tvVatRate and spVatRate are toggled together so the label never shows without its spinner.
    tvVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
    spVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
    // Package option, package set and package list are goods-only here; refreshPackage can hide
    // the set field and list again by option.
    tvUsePackageOption.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    spUsePackageOption.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    tvPackageSet.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    etPackageSet.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    bnProductUnitPackageList.setVisibility(forGoods ? View.VISIBLE : View.GONE);

    // Check boxes and layouts of all four measurement groups show for goods only; the per-group
    // refresh then hides a layout whose use flag is off.
    cbUseWeight.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    llWeight.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    cbUseVolume.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    llVolume.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    cbUseLength.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    llLength.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    cbUseArea.setVisibility(forGoods ? View.VISIBLE : View.GONE);
    llArea.setVisibility(forGoods ? View.VISIBLE : View.GONE);
  }

  /**
   * Hides and disables the feature button when features are off. Otherwise it finds the catalog
   * that owns the features under the option and writes that owner's feature count into the label.
   */
  private void refreshFeature(final OrmUseFeatureOption useFeatureOption) {
    // A null option and NotUsed are handled alike: the button is disabled and removed from layout.
    if (useFeatureOption==null) {
      bnProductFeatureList.setEnabled(false);
      bnProductFeatureList.setVisibility(View.GONE);
    } else if (useFeatureOption.equals(OrmUseFeatureOption.NotUsed)) {
      bnProductFeatureList.setEnabled(false);
      bnProductFeatureList.setVisibility(View.GONE);
    } else {
      final OrmCatalog owner;
      // Only the UseByProduct branch explicitly enables and shows the button.
      if (useFeatureOption.equals(OrmUseFeatureOption.UseByProduct)) {
        owner = getProduct();
        bnProductFeatureList.setEnabled(true);
        bnProductFeatureList.setVisibility(View.VISIBLE);
      } else if (useFeatureOption.equals(OrmUseFeatureOption.UseByKind) ||
                 useFeatureOption.equals(OrmUseFeatureOption.UseByAnotherKind)) {
        // Both kind-based options count the product's own kind's features, matching the owner
        // chosen by the feature list button.
        owner = getProduct().getKind();
      } else {
        owner = null;
      }

      // Stays 0 when there is no owner, for example a kind-based option with no kind set, or when
      // the query throws.
      long count=0l;
      if (owner!=null) {
        try {
          QueryBuilder<OrmProductFeature,UUID> queryBuilder
              = ((ProductFeatureDao)ProjectHelper.instance().getDao(OrmProductFeature.class)).queryBuilder();
          // Features are matched polymorphically: not deleted, owner_type equal to the owner's
          // simple class name, and owner_id equal to its id. A product and its kind therefore
          // count separately.
          Where<OrmProductFeature,UUID> where = queryBuilder.where();
          where.eq("deleted",false).and().eq("owner_type",owner.getClass().getSimpleName())
               .and().eq("owner_id",OrmHelper.extractId(owner));
          count=queryBuilder.countOf();
        }
        catch(SQLException e) {
          e.printStackTrace();
        }
      }

      // The label is rewritten even when the count is 0, so switching options never leaves a stale
      // number.
      bnProductFeatureList.setText(
          String.format(Locale.getDefault(),getString(R.string.format_feature_list),count));
    }
  }

  /**
   * Shows the serial number list button only for goods or gift cards with serial numbers switched
   * on, and then refreshes its count.
   */
  private void refreshSerialNumber() {
    final OrmProduct product = getProduct();
    // Null type counts as Goods, matching refreshProductType.
    final OrmProductType type = product.getType()==null ? OrmProductType.Goods : product.getType();

    final boolean forGoods = type.equals(OrmProductType.Goods);
    final boolean forGiftCard = type.equals(OrmProductType.GiftCard);

    // This overrides the type-only visibility set earlier in refreshProductType; the check box
    // itself is left as refreshProductType set it.
    bnSerialNumberList.setVisibility(
        (forGoods || forGiftCard) && product.isUseSerialNumbers() ? View.VISIBLE : View.GONE);

    // The count query runs only when the flag is set; with it off, the hidden button keeps its
    // previous label.
    if (product.isUseSerialNumbers()) {
      long count=0l;
      try {
        QueryBuilder<OrmSerialNumber,UUID> queryBuilder
            = ((SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class)).queryBuilder();
        // Same polymorphic owner match as for features: non-deleted rows whose owner_type is the
        // product's simple class name and owner_id its id.
        Where<OrmSerialNumber,UUID> where = queryBuilder.where();
        where.eq("deleted",false).and().eq("owner_type",product.getClass().getSimpleName()).and()
             .eq("owner_id",OrmHelper.extractId(product));
        count = queryBuilder.countOf();
      }
      catch(SQLException e) {
        e.printStackTrace();
      }

      // The count fills the serial number list format in the device locale; on a query error it is
      // 0.
      bnSerialNumberList.setText(
          String.format(Locale.getDefault(),getString(R.string.format_serial_number_list),count));
    }
  }

  /**
   * Shows or hides the package set field and package list button by option and type, then writes
   * the count of package units owned by the selected owner.
   */
  private void refreshPackage(final OrmUsePackageOption usePackageOption) {
    final OrmCatalog owner;

    // Null and NotUsed both hide the set field and disable and hide the list button; the label is
    // not rewritten in these cases.
    if (usePackageOption==null) {
      tvPackageSet.setVisibility(View.GONE);
      etPackageSet.setVisibility(View.GONE);
      bnProductUnitPackageList.setEnabled(false);
      bnProductUnitPackageList.setVisibility(View.GONE);
    } else if (usePackageOption.equals(OrmUsePackageOption.NotUsed)) {
      tvPackageSet.setVisibility(View.GONE);
      etPackageSet.setVisibility(View.GONE);
      bnProductUnitPackageList.setEnabled(false);
      bnProductUnitPackageList.setVisibility(View.GONE);
    } else {
      // Null type counts as Goods, so an untyped product gets the goods layout here too.
      final OrmProductType type = getProduct().getType();
      final boolean forGoods = (type==null ? OrmProductType.Goods : type).equals(OrmProductType.Goods);

      // With UseByPackageSet the units belong to the chosen set, which may still be null, giving a
      // count of 0. The set field shows only for goods.
      if (usePackageOption.equals(OrmUsePackageOption.UseByPackageSet)) {
        owner = getProduct().getPackageSet();
        tvPackageSet.setVisibility(forGoods ? View.VISIBLE : View.GONE);
        etPackageSet.setVisibility(forGoods ? View.VISIBLE : View.GONE);
      } else if (usePackageOption.equals(OrmUsePackageOption.UseByProduct)) {
        // With UseByProduct the units belong to the product itself, so the set field is hidden.
        owner = getProduct();
        tvPackageSet.setVisibility(View.GONE);
        etPackageSet.setVisibility(View.GONE);
      } else {
        owner = null;
      }
      // Enabled for every option other than NotUsed, but visible only for goods.
      bnProductUnitPackageList.setEnabled(true);
      bnProductUnitPackageList.setVisibility(forGoods ? View.VISIBLE : View.GONE);

      // Stays 0 when no owner is resolved or when the query throws.
      long count=0l;
      if (owner!=null) {
        try {
          QueryBuilder<OrmProductUnit,UUID> queryBuilder
              = ((ProductUnitDao)ProjectHelper.instance().getDao(OrmProductUnit.class)).queryBuilder();
          // Package units are product unit rows matched by owner type name and owner id, skipping
          // deleted ones.
          Where<OrmProductUnit,UUID> where = queryBuilder.where();
          where.eq("deleted",false).and().eq("owner_type",owner.getClass().getSimpleName())
               .and().eq("owner_id",OrmHelper.extractId(owner));
          count=queryBuilder.countOf();
        }
        catch(SQLException e) {
          e.printStackTrace();
        }
      }

      // The count fills the package list format in the device locale.
      bnProductUnitPackageList.setText(
          String.format(Locale.getDefault(),getString(R.string.format_package_list),count));
    }
  }

  /**
   * Shows the weight layout for goods with the flag set. It rewrites the summary from the base
   * unit, the rounded weight value and the weight unit; a missing unit prints the "unavailable"
   * string.
   */
  private void refreshWeight(final boolean useWeight) {
    final OrmProductType type = getProduct().getType();
    final boolean forGoods = (type==null ? OrmProductType.Goods : type).equals(OrmProductType.Goods);
    // The flag comes from the caller: the check box callback passes the new value, while the other
    // callers pass the product's stored flag.
    llWeight.setVisibility(forGoods && useWeight ? View.VISIBLE : View.GONE);
    // The format receives three arguments: base unit, rounded weight, weight unit. The label is
    // updated even while the layout is hidden, so it is current when shown.
    tvWeight.setText(getString(R.string.format_product_weight_unit,
                               StringHelper.toString(getProduct().getUnit(),R.string.unavailable),
                               NumberHelper.roundFormat(getProduct().getWeight()),
                               StringHelper.toString(getProduct().getWeightUnit(),R.string.unavailable)));
  }

  /**
   * Same as refreshWeight for volume: goods-only visibility gated by the flag, and a summary of
   * base unit, rounded volume and volume unit.
   */
  private void refreshVolume(final boolean useVolume) {
    final OrmProductType type = getProduct().getType();
    final boolean forGoods = (type==null ? OrmProductType.Goods : type).equals(OrmProductType.Goods);
    llVolume.setVisibility(forGoods && useVolume ? View.VISIBLE : View.GONE);
    tvVolume.setText(getString(R.string.format_product_volume_unit,
                               StringHelper.toString(getProduct().getUnit(),R.string.unavailable),
                               NumberHelper.roundFormat(getProduct().getVolume()),
                               StringHelper.toString(getProduct().getVolumeUnit(),R.string.unavailable)));
  }

  /**
   * Same as refreshWeight for length: visibility by type and flag, and a summary of base unit,
   * rounded length and length unit.
   */
  private void refreshLength(final boolean useLength) {
    final OrmProductType type = getProduct().getType();
    final boolean forGoods = (type==null ? OrmProductType.Goods : type).equals(OrmProductType.Goods);
    llLength.setVisibility(forGoods && useLength ? View.VISIBLE : View.GONE);
    tvLength.setText(getString(R.string.format_product_length_unit,
                               StringHelper.toString(getProduct().getUnit(),R.string.unavailable),
                               NumberHelper.roundFormat(getProduct().getLength()),
                               StringHelper.toString(getProduct().getLengthUnit(),R.string.unavailable)));
  }

  /**
   * Same as refreshWeight for area: visibility by type and flag, and a summary of base unit,
   * rounded area and area unit.
   */
  private void refreshArea(final boolean useArea) {
    final OrmProductType type = getProduct().getType();
    final boolean forGoods = (type==null ? OrmProductType.Goods : type).equals(OrmProductType.Goods);
    llArea.setVisibility(forGoods && useArea ? View.VISIBLE : View.GONE);
    tvArea.setText(getString(R.string.format_product_area_unit,
                             StringHelper.toString(getProduct().getUnit(),R.string.unavailable),
                             NumberHelper.roundFormat(getProduct().getArea()),
                             StringHelper.toString(getProduct().getAreaUnit(),R.string.unavailable)));
  }

  /**
   * Receives results of the screens launched for result and writes the returned "object" onto the
   * product. Every case ignores the result unless it is RESULT_OK and carries an "object" entry;
   * unknown request codes fall through the switch untouched.
   */
  @Override
  public void onFragmentResult(int requestCode,int resultCode,OrmMap<String,Object> data) {
    switch (requestCode) {
      case ACTIVITY_REQUEST_PRIMARY_IMAGE: {
        // The file comes from either the file editor or the file selection list, since both were
        // started with this request code.
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmFile file = (OrmFile)data.unsafeGet("object");
          // Only this case repaints directly, because the image view has no registered binding to
          // show the new value.
          getProduct().setPrimaryImage(file);
          refreshPrimaryImage();
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_PRODUCT_KIND: {
        // Setting the kind changes what the kind-based feature options count; the registered kind
        // callback is what triggers refreshFeature.
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductKind productKind = (OrmProductKind)data.unsafeGet("object");
          getProduct().setKind(productKind);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_PARENT: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          // The returned group becomes the product's parent through setParent on the in-memory
          // product, and is written when the host saves.
          final OrmProduct product = (OrmProduct)data.unsafeGet("object");
          getProduct().setParent(product);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT: {
        // The chosen base unit feeds validation and the four measurement summaries.
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnit productUnit = (OrmProductUnit)data.unsafeGet("object");
          getProduct().setUnit(productUnit);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_PACKAGE_SET: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnitPackageSet packageSet = (OrmProductUnitPackageSet)data.unsafeGet("object");
          getProduct().setPackageSet(packageSet);
        }
        break;
      }
      // The four measurement unit cases differ only in the setter; each returned unit is limited
      // to its type by the unitTypeList given when the picker was opened.
      case ACTIVITY_REQUEST_SELECT_WEIGHT_UNIT: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnit weightUnit = (OrmProductUnit)data.unsafeGet("object");
          getProduct().setWeightUnit(weightUnit);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_VOLUME_UNIT: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnit volumeUnit = (OrmProductUnit)data.unsafeGet("object");
          getProduct().setVolumeUnit(volumeUnit);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_LENGTH_UNIT: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnit lengthUnit = (OrmProductUnit)data.unsafeGet("object");
          getProduct().setLengthUnit(lengthUnit);
        }
        break;
      }
      case ACTIVITY_REQUEST_SELECT_AREA_UNIT: {
        if (resultCode==Activity.RESULT_OK && data.containsKey("object")) {
          final OrmProductUnit areaUnit = (OrmProductUnit)data.unsafeGet("object");
          getProduct().setAreaUnit(areaUnit);
        }
        break;
      }
    }
  }
}
