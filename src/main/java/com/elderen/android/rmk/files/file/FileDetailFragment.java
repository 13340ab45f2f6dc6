/*
 * Shows and edits one file record that the host holds under the "object" key, binding each control
 * to a column of that record through observables and formatters. onViewCreated finds the views,
 * binds them, and wires taps that open the image viewer, the owner's screen, a parent picker or
 * the parent's detail screen. onResume then watches the record's local URI and applies edit
 * permission to every control. A parent chosen in the picker comes back through onFragmentResult
 * and is set on the record, and validate requires a non-empty name.
 */
package com.elderen.android.rmk.files.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.files.shared.FileImageFragment;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * The record comes from the parent's values, not from this fragment's own arguments, so every
 * method works on whatever the host currently holds under "object".
 */
public class FileDetailFragment extends OrmFragment {
    /**
     * Request code for the parent picker; onFragmentResult matches on it to know that a result
     * carries a chosen parent file.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;

    /**
     * The cast assumes the host stores an OrmFile under "object"; any other type throws
     * ClassCastException here.
     */
    public OrmFile getFile() {
        return (OrmFile) getParentValue("object");
    }

    /**
     * Camera icon in the accent colour, 200dp with 25dp padding. It serves as both the loading
     * placeholder and the error image. It is built from the platform context at field
     * initialisation, so it exists before the fragment is attached.
     */
    private IconicsDrawable defaultImageDrawable = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_camera)
            .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
            .paddingDp(25)
            .sizeDp(200);

    private IconicsImageView ivImage;

    /**
     * Each control's type parameter matches the value type of the column it is registered to in
     * onViewCreated, such as String for text columns and OrmDecimal for priority.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmCatalog> etOwner;
    private OrmEditTextView<String> etDescription;
    private OrmEditTextView<String> etResourceName;
    private OrmEditTextView<String> etFormat;
    private OrmEditTextView<OrmFile> etParent;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivImage = view.findViewById(R.id.iv_image);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etOwner = view.findViewById(R.id.et_owner);
        etDescription = view.findViewById(R.id.et_description);
        etResourceName = view.findViewById(R.id.et_resource_name);
        etFormat = view.findViewById(R.id.et_format);
        etParent = view.findViewById(R.id.et_parent);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        // The DAO lookup, canEdit and the registrations can throw SQLException. The catch only
        // logs it, so every registration and listener after the failing call is skipped and those
        // controls stay unbound.
        try {
            final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
            // Captured once; every lambda below keeps using this instance even if the host later
            // stores another object.
            final OrmFile currentFile = getFile();
            // This value gates only the parent picker. onResume evaluates canEdit again to enable
            // controls, so a permission change after creation affects availability but not this
            // gate.
            final boolean canEdit = dao.canEdit(currentFile);

            // Opens the generic container activity hosting FileImageFragment on the same record
            // with pagination off. onResume later sets the image's clickability from canEdit, so
            // taps only fire when editing is allowed.
            ivImage.setOnClickListener(v -> {
                final Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "pagination", false);
                BundleHelper.put(getActivity(), bundle, "object", currentFile);
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", FileImageFragment.class.getName());

                final Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            });

            // The observable ties the control to the named column of currentFile, and the third
            // argument is the formatter that renders the value; several columns here pass none.
            etSequenceNumber.register(new OrmModelObservable<>(currentFile, "sequence_number"), null, null);
            etName.register(new OrmModelObservable<>(currentFile, "name"), null, new OrmStringFormatter());

            etDisplayName.register(new OrmModelObservable<>(currentFile, "display_name"), null, new OrmStringFormatter());

            // The owner is resolved from a pair of columns, a type and an id, so it can be any
            // catalog model.
            etOwner.register(new OrmPolymorphicModelObservable<>(currentFile, "owner_type", "owner_id"), null, null);
            etOwner.setOnClickListener(v -> {
                try {
                    // getOwner can hit the database; its SQLException is caught inside the
                    // listener so a failed lookup only logs instead of crashing the tap.
                    final OrmCatalog owner = currentFile.getOwner();
                    if (owner != null) {
                        Intent intent = null;

                        // Only products and partners have a detail screen here; for an owner of
                        // any other catalog type the tap does nothing.
                        if (owner instanceof OrmProduct) {
                            intent = new Intent(getContext(), ProductActivity.class);
                        } else if (owner instanceof OrmPartner) {
                            intent = new Intent(getContext(), PartnerActivity.class);
                        }

                        if (intent != null) {
                            Bundle bundle = new Bundle();
                            BundleHelper.put(getActivity(), bundle, "object", owner);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        }
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            });

            etDescription.register(new OrmModelObservable<>(currentFile, "description"), null, new OrmStringFormatter());
            etResourceName.register(new OrmModelObservable<>(currentFile, "resource_name"), null, null);
            etFormat.register(new OrmModelObservable<>(currentFile, "format"), null, null);
            // Resolves parent_id to an OrmFile, so the control shows the parent file rather than
            // the raw id.
            etParent.register(new OrmRelationObservable<>(currentFile, OrmFile.class, "parent_id"), null, null);
            etParent.setOnClickListener(v -> {
                // Passing the model class name tells the shared selection list to list files; the
                // chosen file returns under this request code in onFragmentResult.
                if (canEdit) {
                    final Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "modelClass", OrmFile.class.getName());

                    final Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // A long press opens the parent's detail screen without checking canEdit, so read-only
            // users can still navigate to it.
            etParent.setOnLongClickListener(v -> {
                try {
                    // The cast assumes getParent yields an OrmFile; the parent is stored only from
                    // the picker in onFragmentResult.
                    final OrmFile parent = (OrmFile) currentFile.getParent();
                    if (parent != null) {
                        final OrmActivity activity = getOrmActivity();
                        if (activity != null) {
                            // Sets the host window to keep the soft keyboard hidden, so it does
                            // not reappear when this window regains focus after the parent screen
                            // closes.
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }

                        final Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", parent);

                        final Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                // Returning true consumes the long press, so the tap handler does not also open
                // the picker afterwards.
                return true;
            });

            etSyncState.register(new OrmModelObservable<>(currentFile, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(currentFile, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<>(currentFile, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(currentFile, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<>(currentFile, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the image whenever the file's local_uri changes, for example once a local copy
        // of the file becomes available.
        registerObserver(getFile(), new OrmKeyValueObserver<OrmFile, String>() {
            @Override
            public String getKey() {
                return "local_uri";
            }

            @Override
            public void onChange(OrmFile observable, String key, String oldValue, String newValue) {
                refreshPrimaryImage();
            }
        });

        // Permission is evaluated again on every resume, so a change made while another screen was
        // open takes effect here. The refresh also reloads the image.
        try {
            final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
            final boolean canEdit = dao.canEdit(getFile());

            refreshUiAvailability(canEdit);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears focus from whichever view holds it before reading the name. A failure returns the
     * message resource; success carries no message.
     */
    @Override
    public OrmValueValidator.ValidationResult validate() {
        if (getView() != null) {
            final View focus = getView().findFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }

        final OrmFile homeObject = getFile();
        // Rejects both null and "". A name of only spaces such as "  " has length 2, so isEmpty is
        // false and it passes.
        if (homeObject.getName() == null || homeObject.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Name, display name, description and priority accept typing only when canEdit is true and get
     * TYPE_NULL otherwise. Sequence number, resource name, format, sync state, deleted and both
     * timestamps always get TYPE_NULL and are neither focusable nor clickable, so they stay
     * display-only whatever canEdit is.
     */
    private void refreshUiAvailability(boolean canEdit) {
        ivImage.setFocusable(canEdit);
        ivImage.setClickable(canEdit);

        refreshPrimaryImage();

        etSequenceNumber.setEnabled(canEdit);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(canEdit);
        etName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(canEdit);
        etName.setClickable(canEdit);

        etDisplayName.setEnabled(canEdit);
        etDisplayName.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(canEdit);
        etDisplayName.setClickable(canEdit);

        // Owner and parent get no input type because they are used by tapping, not typing; the
        // parent tap handler also checks its own captured canEdit.
        etOwner.setEnabled(canEdit);
        etOwner.setFocusable(canEdit);
        etOwner.setClickable(canEdit);

        etDescription.setEnabled(canEdit);
        etDescription.setInputType(canEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDescription.setFocusable(canEdit);
        etDescription.setClickable(canEdit);

        etResourceName.setEnabled(canEdit);
        etResourceName.setInputType(InputType.TYPE_NULL);
        etResourceName.setFocusable(false);
        etResourceName.setClickable(false);

        etFormat.setEnabled(canEdit);
        etFormat.setInputType(InputType.TYPE_NULL);
        etFormat.setFocusable(false);
        etFormat.setClickable(false);

        etParent.setEnabled(canEdit);
        etParent.setFocusable(canEdit);
        etParent.setClickable(canEdit);

        etFormat.setEnabled(canEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(canEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(canEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(canEdit);
        // Number class with the decimal flag lets the keyboard enter values such as 2.5. Without
        // the signed flag it offers no minus sign.
        etPriority.setInputType(canEdit ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(canEdit);
        etPriority.setClickable(canEdit);
    }

    /**
     * Loads the "large" variant of the file through the platform's shared Picasso instance into
     * the image view.
     */
    private void refreshPrimaryImage() {
        final OrmFile homeObject = getFile();
        final Picasso picasso = ElderenPlatform.instance().getPicasso();
        final RequestCreator creator = picasso.load(homeObject.getUri("large"));
        // Tags the request with the application context, so requests can be paused or cancelled as
        // a group by that tag.
        creator.tag(ElderenPlatform.instance().getContext());
        // The stable key is the model's string id and the size, so Picasso caches the image under
        // them and not under the URI.
        creator.stableKey(OrmHelper.extractStringId(homeObject) + ":large");
        // Using the camera icon for both placeholder and error means a file without a loadable
        // image looks the same as one that is still loading.
        creator.error(defaultImageDrawable);
        creator.placeholder(defaultImageDrawable);
        // Picasso cancels any earlier request still pending for ivImage, so repeated calls from
        // onResume and the local_uri observer do not pile up.
        creator.into(ivImage);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> parameters) {
        // Applies the parent picked in the selection list
        if (requestCode == ACTIVITY_REQUEST_SELECT_PARENT) {
            // A cancelled picker, or a result without "object", leaves the parent unchanged.
            if (resultCode == Activity.RESULT_OK) {
                if (parameters.containsKey("object")) {
                    // unsafeGet with the cast assumes the picker returns an OrmFile under
                    // "object".
                    final OrmFile parentFile = (OrmFile) parameters.unsafeGet("object");
                    // Writes onto the same record instance the controls were bound to in
                    // onViewCreated.
                    getFile().setParent(parentFile);
                }
            }
        }
    }
}
