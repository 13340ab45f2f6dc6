/*
 * Edits one product barcode record, the object the parent holds under "object". It binds the
 * product, feature, unit, barcode, sync state and period fields to that record's properties. The
 * reference fields open selection lists in ContainerActivity, and onFragmentResult writes the
 * picked item back. onViewCreated wires the bindings and listeners once. onResume registers for
 * bus events and enables or disables the fields by the DAO's canEdit, and onPause unregisters, so
 * scans reach the fragment only while it is resumed. A scan from the camera or the scanner
 * equipment sets the barcode, or the GTIN for a marking code, and validate checks that a barcode
 * is present.
 */
package com.elderen.android.rmk.productbarcodes.productbarcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.productfeatures.productfeature.ProductFeatureActivity;
import com.elderen.android.rmk.productfeatures.productfeaturelist.ProductFeatureListFragment;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.productlist.ProductListFragment;
import com.elderen.android.rmk.productunits.productunit.ProductUnitActivity;
import com.elderen.android.rmk.productunits.productunitlist.ProductBaseUnitListFragment;
import com.elderen.android.rmk.productunits.productunitlist.ProductPackageUnitListFragment;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class ProductBarcodeDetailFragment extends OrmFragment
{
    /**
     * Request codes given to startActivityForResult and matched in onFragmentResult; each names
     * the reference field that the returned selection fills.
     */
    public static final int ACTIVITY_REQUEST_PRODUCT = 0;
    public static final int ACTIVITY_REQUEST_PRODUCT_FEATURE = 1;
    public static final int ACTIVITY_REQUEST_PRODUCT_UNIT = 2;

    /**
     * These views are assigned in onViewCreated; refreshUiAvailability and refreshFeature
     * dereference them, so those must only run after the view exists, as onResume guarantees.
     */
    private OrmEditTextView<OrmProduct> etProduct;
    private TextView tvProductFeature;
    private OrmEditTextView<OrmProductFeature> etProductFeature;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<String> etBarcode;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<DateTime> etPeriod;

    public OrmProductBarcode getProductBarcode()
    {
        // Looked up from the parent on every call rather than cached, so all bindings, listeners
        // and result handlers act on the same instance the parent holds.
        return (OrmProductBarcode) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_product_barcode, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The casts are raw, and generic type arguments are not checked at runtime, so the
        // declared field types only record the value type each view is expected to carry.
        etProduct = (OrmEditTextView) view.findViewById(R.id.et_product);
        tvProductFeature = (TextView) view.findViewById(R.id.tv_product_feature);
        etProductFeature = (OrmEditTextView) view.findViewById(R.id.et_product_feature);
        etProductUnit = (OrmEditTextView) view.findViewById(R.id.et_product_unit);
        etBarcode = (OrmEditTextView) view.findViewById(R.id.et_barcode);
        etSyncState = (OrmEditTextView) view.findViewById(R.id.et_sync_state);
        etPeriod = (OrmEditTextView) view.findViewById(R.id.et_period);

        try
        {
            // getDao and canEdit may throw SQLException, which is caught at the end of this
            // method. If that happens, none of the fields below are bound. canEdit is read once
            // here and captured by the click listeners, while refreshUiAvailability recomputes it
            // on every resume.
            final ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            final OrmProductBarcode productBarcode = getProductBarcode();
            final boolean canEdit = productBarcodeDao.canEdit(productBarcode);

            // A new product resets the feature and takes over the product's unit
            this.etProduct.register(new OrmModelObservable<>(productBarcode, "product"), (oldValue, newValue) -> {
                // The feature is cleared even when the product is cleared to null, but in that
                // case the unit keeps its previous value. refreshFeature runs last so the feature
                // row's visibility follows the new product.
                productBarcode.setFeature(null);
                if (newValue != null) {
                    productBarcode.setUnit(newValue.getUnit());
                }
                refreshFeature();
            }, null);

            // Opens the product list in selection mode without pagination. Clicks do nothing when
            // the record cannot be edited.
            this.etProduct.setOnClickListener(clickedView -> {
                if (canEdit) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "pagination", false);
                    BundleHelper.put(getActivity(), bundle, "selection", true);
                    BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    // Started through the fragment rather than the activity, so the request code
                    // comes back to this fragment.
                    ProductBarcodeDetailFragment.this.startActivityForResult(intent, ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT);
                }
            });

            this.etProduct.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // The long click opens the chosen product's own screen whether or not the
                    // record is editable. It returns true even when nothing is opened, which
                    // consumes the event so no click follows.
                    if (productBarcode.getProduct() != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", productBarcode.getProduct());

                        Intent intent = new Intent(getActivity(), ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    return true;
                }
            });

            // Bound without a change callback or formatter; only the product binding resets
            // dependent values.
            this.etProductFeature.register(new OrmModelObservable<>(productBarcode, "feature"), null, null);

            this.etProductFeature.setOnClickListener(clickedView -> {
                final OrmProduct product = productBarcode.getProduct();
                // A product is required because the feature list is scoped by an owner derived
                // from it.
                if (canEdit && product != null) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "pagination", false);
                    BundleHelper.put(getActivity(), bundle, "selection", true);

                    // The owner follows the product's option. UseByProduct lists the product's own
                    // features, while UseByKind and UseByAnotherKind both pass the product's kind.
                    // Any other option puts no owner in the bundle.
                    if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByProduct)) {
                        BundleHelper.put(getActivity(), bundle, "owner", product);
                    }
                    else if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByKind)) {
                        BundleHelper.put(getActivity(), bundle, "owner", product.getKind());
                    }
                    else if (product.getUseFeatureOption().equals(OrmUseFeatureOption.UseByAnotherKind)) {
                        BundleHelper.put(getActivity(), bundle, "owner", product.getKind());
                    }
                    BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductFeatureListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    ProductBarcodeDetailFragment.this.startActivityForResult(intent, ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT_FEATURE);
                }
            });

            this.etProductFeature.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (productBarcode.getFeature() != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", productBarcode.getFeature());

                        Intent intent = new Intent(getActivity(), ProductFeatureActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    return true;
                }
            });


            this.etProductUnit.register(new OrmModelObservable<>(productBarcode, "unit"), null, null);

            this.etProductUnit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final OrmProduct product = productBarcode.getProduct();
                    if (canEdit && product != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "pagination", false);
                        BundleHelper.put(getActivity(), bundle, "selection", true);

                        // A null or NotUsed package option shows base units with no owner.
                        // UseByPackageSet passes the product itself as owner, and UseByProduct
                        // passes the product's package set. The last two both open the package
                        // unit list.
                        if(product.getUsePackageOption() == null || product.getUsePackageOption().equals(OrmUsePackageOption.NotUsed)) {
                            BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                        }
                        else {
                            if(product.getUsePackageOption().equals(OrmUsePackageOption.UseByPackageSet)) {
                                BundleHelper.put(getActivity(), bundle, "owner", product);
                                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductPackageUnitListFragment.class.getName());
                            }
                            else if(product.getUsePackageOption().equals(OrmUsePackageOption.UseByProduct)) {
                                BundleHelper.put(getActivity(), bundle, "owner", product.getPackageSet());
                                BundleHelper.put(getActivity(), bundle, "fragmentClasses", ProductPackageUnitListFragment.class.getName());
                            }
                        }

                        Intent intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(bundle);
                        // The selected unit returns under ACTIVITY_REQUEST_PRODUCT_UNIT and
                        // replaces whatever unit the product change copied in earlier.
                        ProductBarcodeDetailFragment.this.startActivityForResult(intent, ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT_UNIT);
                    }
                }
            });

            this.etProductUnit.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // Opens the unit's own screen; like the other long clicks, it ignores canEdit
                    // and always consumes the event.
                    if (productBarcode.getUnit() != null) {
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", productBarcode.getUnit());

                        Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    return true;
                }
            });

            // The string formatter renders the value; the validator added next runs against each
            // new value proposed for this field.
            this.etBarcode.register(new OrmModelObservable<>(productBarcode, "barcode"), null, new OrmStringFormatter());
            // The barcode must be set and must not belong to another record
            this.etBarcode.getController().addValueValidator(new OrmValueValidator<String>()
            {
                @Override
                public ValidationResult validate(String newValue) throws Exception
                {
                    // Example: while editing record id 5 with value "123", when only record 5 has
                    // "123", the id exclusion leaves a count of 0 and the value is valid. For a
                    // new record nothing is excluded, so any stored row with "123" fails. Null or
                    // empty fails as not defined.
                    if (newValue != null && !newValue.isEmpty()) {
                        QueryBuilder qb = productBarcodeDao.queryBuilder();
                        Where where = qb.where();
                        where.eq("barcode", new SelectArg(newValue));
                        if (!productBarcode.isNew()) {
                            where.and().not().eq("id", productBarcode.getId());
                        }
                        // Each validation runs a count query against the barcode table, so its
                        // cost grows with how often the validator fires.
                        if (qb.countOf() > 0) {
                            return ValidationResult.newInstance(false, R.string.msg_barcode_not_unique);
                        }
                        else {
                            return ValidationResult.newInstance(true, null);
                        }
                    }
                    else {
                        return ValidationResult.newInstance(false, R.string.msg_barcode_not_defined);
                    }
                }
            });
            // Sync state and period are display fields; refreshUiAvailability makes them
            // non-focusable and non-clickable regardless of edit rights.
            this.etSyncState.register(new OrmModelObservable<>(productBarcode, "sync_state"), null, new OrmSyncStateFormatter());
            this.etPeriod.register(new OrmModelObservable<>(productBarcode, "period"), null, new OrmDateTimeFormatter());
        }
        catch (SQLException ex) {
            // Only the stack trace is recorded; the view stays on screen with whichever fields
            // were bound before the failure.
            ex.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate()
    {
        if (this.getView() != null) {
            // Focus is dropped before the record is read; the check below reads the model, not the
            // text view, so it sees only what the binding has stored.
            View focusedView = this.getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        OrmProductBarcode productBarcode = getProductBarcode();
        // Only presence is checked here; uniqueness is checked only by the barcode field's
        // validator, not repeated at this point.
        if (productBarcode.getBarcode() == null || productBarcode.getBarcode().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_barcode_not_defined);
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Called on every resume with the current canEdit result. When avail is false, the editable
     * fields become disabled, non-focusable and non-clickable.
     */
    private void refreshUiAvailability(boolean avail)
    {
        this.etProduct.setEnabled(avail);
        this.etProduct.setFocusable(avail);
        this.etProduct.setClickable(avail);

        this.etProductFeature.setEnabled(avail);
        this.etProductFeature.setFocusable(avail);
        this.etProductFeature.setClickable(avail);
        // Run here as well as on product change, so the feature row's visibility is also corrected
        // on every resume.
        refreshFeature();

        this.etProductUnit.setEnabled(avail);
        this.etProductUnit.setFocusable(avail);
        this.etProductUnit.setClickable(avail);

        this.etBarcode.setEnabled(avail);
        // NO_SUGGESTIONS keeps the keyboard from proposing corrections to barcode text; TYPE_NULL
        // opens no keyboard at all when editing is off.
        this.etBarcode.setInputType(avail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        this.etBarcode.setFocusable(avail);
        this.etBarcode.setClickable(avail);

        // Sync state and period only follow avail for their enabled look; input, focus and clicks
        // stay off in both cases.
        this.etSyncState.setEnabled(avail);
        this.etSyncState.setInputType(InputType.TYPE_NULL);
        this.etSyncState.setFocusable(false);
        this.etSyncState.setClickable(false);

        this.etPeriod.setEnabled(avail);
        this.etPeriod.setInputType(InputType.TYPE_NULL);
        this.etPeriod.setFocusable(false);
        this.etPeriod.setClickable(false);
    }

    private void refreshFeature()
    {
        // The label and the field share this visibility. GONE also removes their layout space, and
        // it is kept when there is no product, a null option, or NotUsed.
        int visibility = View.GONE;
        OrmProduct product = getProductBarcode().getProduct();
        if (product != null) {
            OrmUseFeatureOption option = product.getUseFeatureOption();
            if (option != null && !option.equals(OrmUseFeatureOption.NotUsed)) {
                visibility = View.VISIBLE;
            }
        }
        this.tvProductFeature.setVisibility(visibility);
        this.etProductFeature.setVisibility(visibility);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data)
    {
        // Each case applies the result only for RESULT_OK with an "object" entry, so a cancelled
        // selection leaves the record unchanged. Unknown request codes are ignored.
        switch (requestCode)
        {
            case ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT:
                if(resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmProduct product = (OrmProduct) data.unsafeGet("object");
                    getProductBarcode().setProduct(product);
                }
            break;

            case ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT_FEATURE:
                if(resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmProductFeature feature = (OrmProductFeature) data.unsafeGet("object");
                    getProductBarcode().setFeature(feature);
                }
            break;

            case ProductBarcodeDetailFragment.ACTIVITY_REQUEST_PRODUCT_UNIT:
                if (resultCode == Activity.RESULT_OK && data.containsKey("object")) {
                    OrmProductUnit unit = (OrmProductUnit) data.unsafeGet("object");
                    getProductBarcode().setUnit(unit);
                }
            break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so scanner events are
        // delivered only while this fragment is resumed, and a paused fragment never changes the
        // record.
        ElderenPlatform.instance().getEventBus().register(this);

        try {
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            // Edit rights are recomputed on each resume, so the field states reflect the record's
            // current state rather than the one at view creation.
            refreshUiAvailability(productBarcodeDao.canEdit(getProductBarcode()));
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Data received from the scanner equipment is handled like a camera scan.
     *
     * @param event Event
     */
    @Subscribe
    public void onCameraBarcodeScanned(final ScannerEquipment.OnDataReceived event)
    {
        // The equipment message is wrapped in OnCameraBarcodeScanned so both scan sources follow
        // one path. The overload is chosen by the argument's static type, so this is not a
        // recursive call.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Sets the scanned barcode, or the GTIN when the barcode is a marking code.
     *
     * @param event Event
     */
    @Subscribe
    public void onCameraBarcodeScanned(final OnCameraBarcodeScanned event)
    {
        try {
            ProductBarcodeDao productBarcodeDao = (ProductBarcodeDao) ProjectHelper.instance().getDao(OrmProductBarcode.class);
            // Checked before parsing, so a scan on a read-only record only shows a message and
            // changes nothing.
            if(!productBarcodeDao.canEdit(this.getProductBarcode())) {
                Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return;
            }

            final String barcode = event.getBarcode();
            // Null or empty scans are ignored without any message.
            if (barcode != null && !barcode.isEmpty()) {
                // A null parse result stores the raw text as the barcode. A product result
                // carrying a marking code sets only the GTIN. Every other result also stores the
                // raw text as the barcode.
                BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);
                if (parseResult == null) {
                    this.getProductBarcode().setBarcode(barcode);
                }
                else {
                    BarcodeHelper.ProductParseResult productParseResult = parseResult.getProductBarcodeParseResult();
                    if(productParseResult != null) {
                        MarkingCode markingCode = productParseResult.getMarkingCode();
                        if(markingCode != null) {
                            // The return skips the barcode assignment below, so a marking-code
                            // scan leaves the existing barcode value untouched.
                            this.getProductBarcode().setGtin(markingCode.getGtin());
                            return;
                        }
                    }
                    this.getProductBarcode().setBarcode(barcode);
                }
            }
        }
        catch (Exception ex) {
            // Any failure, from the DAO lookup or from parsing, is reported with one generic
            // unreadable-barcode message after the stack trace is logged.
            ex.printStackTrace();
            Utils.makeSnackBar(this.getCoordinatorLayout(), this.getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
}
