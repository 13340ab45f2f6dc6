/*
 * Serial-number form fragment: each control is bound to one column of the record, the owner field
 * opens the owner's own screen, and the fragment provides the field checks the activity runs
 * before saving. The record comes from the hosting activity's "object" value, so the activity and
 * the form edit the same object. Editability is recomputed on every resume from the DAO's canEdit:
 * name, display name, serial number, priority and owner follow it, while the other fields stay
 * read-only.
 */
package com.elderen.android.rmk.serialnumbers.serialnumber;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.rmk.R;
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

public class SerialNumberDetailFragment extends OrmFragment
{
    // ****************************************** Members *************************************************************************************************************************************

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmCatalog> etOwner;
    private OrmEditTextView<String> etSerialNumber;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    public OrmSerialNumber getSerialNumber()
    {
        // Reads the same "object" value the activity holds, so edits made through the controls
        // land on the record the activity saves.
        return (OrmSerialNumber)getParentValue("object");
    }

    // ************************************ Android overrides *********************************************************************************************************************************

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_serial_number, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etOwner = view.findViewById(R.id.et_owner);
        etSerialNumber = view.findViewById(R.id.et_serial_number);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        OrmSerialNumber item = getSerialNumber();
        // Each register call ties a control to one column of the record by column name. The second
        // argument is a change callback (used only for serial_number) and the third a display
        // formatter.
        etSequenceNumber.register(new OrmModelObservable<>(item, "sequence_number"), null, null);
        etName.register(new OrmModelObservable<>(item, "name"), null, new OrmStringFormatter());
        etDisplayName.register(new OrmModelObservable<>(item, "display_name"), null, new OrmStringFormatter());
        // The owner is stored as a type column plus an id column, so it is bound through a
        // polymorphic observable over both.
        etOwner.register(new OrmPolymorphicModelObservable<>(item, "owner_type", "owner_id"), null, null);
        etOwner.setOnClickListener(v -> {
            try
            {
                OrmCatalog owner = item.getOwner();
                if(owner != null)
                {
                    Intent intent = null;

                    // Only product owners open a screen. For any other owner type, intent stays
                    // null and the click does nothing.
                    if(owner instanceof OrmProduct)
                    {
                        intent = new Intent(getContext(), ProductActivity.class);
                    }

                    if(intent != null)
                    {
                        Bundle bundle = new Bundle();
                        // The owner goes to ProductActivity under the "object" key, the same key
                        // SerialNumberActivity reads its own record from.
                        BundleHelper.put(getActivity(), bundle, "object", owner);

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            } catch(SQLException e)
            {
                // Failures from getOwner are only printed, and the click then has no effect.
                e.printStackTrace();
            }
        });
        etSerialNumber.register(new OrmModelObservable<>(item, "serial_number"), (oldValue, newValue) -> {
            // Every serial number change is copied into the name. For example, entering "A123"
            // sets the name to "A123" as well, so name usually meets the check in validate once a
            // serial number is typed.
            item.setName(newValue);
        }, new OrmStringFormatter());
        etSyncState.register(new OrmModelObservable<>(item, "sync_state"), null, new OrmSyncStateFormatter());
        etDeleted.register(new OrmModelObservable<>(item, "deleted"), null, new OrmBooleanFormatter());
        etCreatedAt.register(new OrmModelObservable<>(item, "created_at"), null, new OrmDateTimeFormatter());
        etUpdatedAt.register(new OrmModelObservable<>(item, "updated_at"), null, new OrmDateTimeFormatter());
        etPriority.register(new OrmModelObservable<>(item, "priority"), null, new OrmDecimalFormatter());
    }

    @Override public void onResume()
    {
        super.onResume();

        OrmSerialNumber item = getSerialNumber();
        try
        {
            SerialNumberDao serialNumberDao = (SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class);
            // This runs on every resume, not only once. A change in edit permission while another
            // screen was on top is therefore picked up on return. If the DAO lookup fails, the
            // controls keep the state set by the last successful call.
            refreshUiAvailability(serialNumberDao.canEdit(item));
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    // ******************************************* Logic ***************************************************************************************************************************************

    @Override public OrmValueValidator.ValidationResult validate()
    {
        // Clear focus from any other field if any to be sure all updates will be done
        if(getView() != null)
        {
            View focus = getView().findFocus();
            if(focus != null) focus.clearFocus();
        }

        // Checks run in order and the first failure is returned. An empty name is reported before
        // an empty serial number. An empty string counts as missing, the same as null.
        OrmSerialNumber item = getSerialNumber();

        if(item.getName() == null || item.getName().isEmpty())
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);

        if(item.getSerialNumber() == null || item.getSerialNumber().isEmpty())
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_serial_number_not_defined);

        // Success carries no reason.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Sets each control's enabled, input, focus and click state. Fields that are never edited by
     * hand get TYPE_NULL and are made non-focusable and non-clickable whatever the flag. Even so,
     * their enabled state follows it, so they look disabled with the rest of the form.
     */
    private void refreshUiAvailability(boolean enabled)
    {
        etSequenceNumber.setEnabled(enabled);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(enabled);
        // Text fields get plain text input without suggestions when editable. TYPE_NULL turns off
        // the soft keyboard when they are not.
        etName.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(enabled);
        etName.setClickable(enabled);

        etDisplayName.setEnabled(enabled);
        etDisplayName.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(enabled);
        etDisplayName.setClickable(enabled);

        etOwner.setEnabled(enabled);
        // The owner has no input type change. It is picked by clicking, so only its clickable and
        // focusable state follow the flag.
        etOwner.setFocusable(enabled);
        etOwner.setClickable(enabled);

        etSerialNumber.setEnabled(enabled);
        etSerialNumber.setInputType(enabled ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etSerialNumber.setFocusable(enabled);
        etSerialNumber.setClickable(enabled);

        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(enabled);
        // Priority accepts decimal numbers when editable, matching its OrmDecimal binding and
        // decimal formatter.
        etPriority.setInputType(enabled ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_NULL);
        etPriority.setFocusable(enabled);
        etPriority.setClickable(enabled);
    }
}
