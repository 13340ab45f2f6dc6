/*
 * Shows and edits one partner record, read from the parent through getParentValue("object"), by
 * binding each field view to a named property of that partner. onViewCreated looks up the views
 * and registers observables, change callbacks and formatters. It also wires the gender spinner,
 * the birth-date picker and the parent picker. onResume asks the partner DAO whether the record
 * may be edited and switches every control on or off to match. validate checks that a name is set,
 * and onFragmentResult stores the parent chosen in the selection screen that a click on the parent
 * field opened.
 */
package com.elderen.android.rmk.partners.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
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
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_NULL;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
import static android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

public class PartnerDetailFragment extends OrmFragment {

    /**
     * Request code passed to startActivityForResult by the parent field's click handler and
     * compared with the tag in onFragmentResult; both places must use this same value.
     */
    private final static int ACTIVITY_REQUEST_SELECT_PARENT = 0;
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<String> etFirstName;
    private OrmEditTextView<String> etLastName;
    private OrmEditTextView<String> etMiddleName;
    private OrmSpinnerView<OrmGender> spGender;
    private OrmEditTextView<DateTime> etBirthdate;
    private OrmEditTextView<OrmPartner> etParent;
    private OrmEditTextView<String> etItn;
    private OrmEditTextView<String> etIec;
    private OrmCheckBoxView cbClient;
    private OrmCheckBoxView cbSupplier;
    private OrmCheckBoxView cbOtherRelations;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Reads the partner on every call rather than caching it, which is why the name callback calls
     * getPartner() instead of using a captured reference.
     */
    public OrmPartner getPartner() {
        return (OrmPartner) getParentValue("object");
    }

    /**
     * The picker dialog is kept in the fragment's value store under "datePickerDialog", so later
     * clicks on the birth-date field reuse the same instance.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false), because the fragment framework adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_partner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field is null until this lookup runs; onResume's refreshUiAvailability
        // dereferences them and relies on onViewCreated having run first.
        super.onViewCreated(view, savedInstanceState);
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etFirstName = view.findViewById(R.id.et_first_name);
        etLastName = view.findViewById(R.id.et_last_name);
        etMiddleName = view.findViewById(R.id.et_middle_name);
        spGender = view.findViewById(R.id.sp_gender);
        etBirthdate = view.findViewById(R.id.et_birthdate);
        etParent = view.findViewById(R.id.et_parent);
        etItn = view.findViewById(R.id.et_itn);
        etIec = view.findViewById(R.id.et_iec);
        cbClient = view.findViewById(R.id.cb_client);
        cbSupplier = view.findViewById(R.id.cb_supplier);
        cbOtherRelations = view.findViewById(R.id.cb_other_relations);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);
        // Getting the DAO and calling canEdit can throw SQLException; if that happens, all
        // bindings after the failing call are skipped and only a stack trace is printed.
        try {
            PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
            final OrmPartner partner = getPartner();
            // Edit permission is taken once here and captured by the parent click handler, while
            // onResume recomputes it separately for enabling the controls.
            final boolean canUpdate = dao.canEdit(partner);

            // register takes the observable for a partner property, an optional callback receiving
            // (oldValue, newValue) on change, and an optional formatter; the sequence number uses
            // neither.
            etSequenceNumber.register(new OrmModelObservable<OrmPartner, String>(partner, "sequence_number"), null, null);
            etName.register(new OrmModelObservable<OrmPartner, String>(partner, "name"), (oldValue, newValue) -> {
                // Split the full name into first, last and middle name parts
                if (newValue != null && !newValue.isEmpty()) {
                    // Splits on runs of whitespace and maps the first three tokens to first, last
                    // and middle name in that order; "Alpha Beta" gives first "Alpha", last
                    // "Beta", middle null, and a fourth token is ignored. A null or empty name
                    // leaves the three parts untouched.
                    final String[] names = newValue.split("\\s+");
                    // A name made only of whitespace splits to an empty array, so all three parts
                    // become null. A leading space gives an empty first token, so " Alpha" sets
                    // first name to "" and last name to "Alpha".
                    if (names.length > 0) {
                        getPartner().setFirstName(names[0]);
                    } else {
                        getPartner().setFirstName(null);
                    }
                    if (names.length > 1) {
                        getPartner().setLastName(names[1]);
                    } else {
                        getPartner().setLastName(null);
                    }
                    if (names.length > 2) {
                        getPartner().setMiddleName(names[2]);
                    } else {
                        getPartner().setMiddleName(null);
                    }
                }
            }, new OrmStringFormatter());
            etDisplayName.register(new OrmModelObservable<OrmPartner, String>(partner, "display_name"), null, new OrmStringFormatter());
            etFirstName.register(new OrmModelObservable<OrmPartner, String>(partner, "first_name"), null, new OrmStringFormatter());
            etLastName.register(new OrmModelObservable<OrmPartner, String>(partner, "last_name"), null, new OrmStringFormatter());
            etMiddleName.register(new OrmModelObservable<OrmPartner, String>(partner, "middle_name"), null, new OrmStringFormatter());

            // The select statement ignores the source list and always returns the full list of
            // gender enumeration values.
            final OrmListSpinnerAdapter<OrmGender> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmGender.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmGender>>() {
                @Override
                public List<OrmGender> select(List<OrmGender> source) {
                    return OrmEnumeration.enumListByType(OrmGender.class);
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // reload completes asynchronously; the spinner gets its adapter and is bound to
            // "gender" only in onComplete, so the binding never sees an empty item list. On error
            // nothing is done and the spinner stays without adapter or binding.
            adapter.reload()
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            spGender.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmGender.class));
                            spGender.register(new OrmModelObservable<OrmPartner, OrmGender>(partner, "gender"), null, null);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
            etBirthdate.register(new OrmModelObservable<OrmPartner, DateTime>(partner, "birth_date"), null, new OrmDateTimeFormatter());
            // This handler has no edit check of its own; when editing is not allowed,
            // refreshUiAvailability turns the field's enabled and clickable off instead.
            etBirthdate.setOnClickListener((v) -> {
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                // The dialog is created only on the first click, with localized title and button
                // texts and the device's default language.
                if (dialog == null) {
                    dialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                }
                dialog.startAtCalendarView();
                // The picker opens on the partner's current birth date, or on the current time
                // when none is set.
                DateTime dt = partner.getBirthdate();
                if (dt == null) {
                    dt = DateTime.now();
                }
                dialog.setDefaultDateTime(dt.toDate());
                // The listener is set again on each open. Positive stores the chosen date, neutral
                // (the clear button) sets the birth date to null, and negative leaves it
                // unchanged.
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        partner.setBirthdate(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        partner.setBirthdate(null);
                    }
                });
                // Stores the dialog before showing it, so the next click finds it through
                // getDatePickerDialog.
                setDatePickerDialog(dialog);
                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });
            // Binds through the "parent_id" relation to another OrmPartner, so the field shows the
            // related partner rather than the raw key.
            etParent.register(new OrmRelationObservable<OrmPartner, OrmPartner>(partner, OrmPartner.class, "parent_id"), null, null);
            // Opens the selection list with the model class name in the bundle. The chosen partner
            // returns through onFragmentResult under ACTIVITY_REQUEST_SELECT_PARENT.
            etParent.setOnClickListener((v) -> {
                if (canUpdate) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "modelClass",
                            OrmPartner.class.getName());
                    Intent intent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // A long press opens the current parent's own detail screen, hiding the soft keyboard
            // first. It returns true even when there is no parent, which consumes the gesture so
            // the click handler does not also fire.
            etParent.setOnLongClickListener((v) -> {
                try {
                    // Resolving the parent relation can throw SQLException; it is only printed,
                    // and the press is still consumed.
                    OrmPartner model = partner.getParent();
                    if (model != null) {
                        OrmActivity activity = getOrmActivity();
                        if (activity != null) {
                            activity.getWindow().setSoftInputMode(
                                    SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            );
                        }
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", model);
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return true;
            });
            etItn.register(new OrmModelObservable<OrmPartner, String>(partner, "itn"), null, new OrmStringFormatter());
            etIec.register(new OrmModelObservable<OrmPartner, String>(partner, "iec"), null, new OrmStringFormatter());
            // The three flags use the inferred generic form; refreshUiAvailability toggles only
            // their enabled state.
            cbClient.register(new OrmModelObservable<>(partner, "client"), null, null);
            cbSupplier.register(new OrmModelObservable<>(partner, "supplier"), null, null);
            cbOtherRelations.register(new OrmModelObservable<>(partner, "other_relations"), null, null);
            // Bookkeeping fields are bound through formatters for display; refreshUiAvailability
            // makes them non-focusable and gives them no input type, so they cannot be typed into.
            etSyncState.register(new OrmModelObservable<OrmPartner, OrmModel.SyncState>(partner, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<OrmPartner, Boolean>(partner, "deleted"), null, new OrmBooleanFormatter());
            etCreatedAt.register(new OrmModelObservable<OrmPartner, DateTime>(partner, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<OrmPartner, DateTime>(partner, "updated_at"), null, new OrmDateTimeFormatter());
            etPriority.register(new OrmModelObservable<OrmPartner, OrmDecimal>(partner, "priority"), null, new OrmDecimalFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Permission is re-evaluated on every resume, so returning from another screen applies the
        // current canEdit result to all controls.
        super.onResume();
        try {
            // An SQLException here skips refreshUiAvailability, leaving the controls in whatever
            // state they had before.
            PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
            final OrmPartner partner = getPartner();
            refreshUiAvailability(dao.canEdit(partner));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is cleared before the partner is read, so the check runs only after the field
        // being edited has lost focus.
        if (getView() != null) {
            View focusedView = getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        final OrmPartner partner = getPartner();
        // Only a null or empty name fails. A name of spaces passes, because isEmpty does not trim.
        if (partner.getName() == null || partner.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Most editable fields follow the flag for enabled, input type, focusable and clickable.
     * Sequence number, sync state, deleted, created and updated follow it only for enabled and are
     * always non-focusable and non-clickable with TYPE_NULL input.
     */
    private void refreshUiAvailability(boolean enabled) {
        etSequenceNumber.setEnabled(enabled);
        etSequenceNumber.setInputType(TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        etName.setEnabled(enabled);
        // When enabled the name gets only the no-suggestions flag and scrolls horizontally. When
        // disabled it gets a multi-line text type with horizontal scrolling off, so a long name
        // wraps.
        etName.setInputType(enabled ? TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etName.setHorizontallyScrolling(enabled);
        etName.setFocusable(enabled);
        etName.setClickable(enabled);
        etDisplayName.setEnabled(enabled);
        etDisplayName.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etDisplayName.setFocusable(enabled);
        etDisplayName.setClickable(enabled);
        etFirstName.setEnabled(enabled);
        etFirstName.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etFirstName.setFocusable(enabled);
        etFirstName.setClickable(enabled);
        etLastName.setEnabled(enabled);
        etLastName.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etLastName.setFocusable(enabled);
        etLastName.setClickable(enabled);
        etMiddleName.setEnabled(enabled);
        etMiddleName.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etMiddleName.setFocusable(enabled);
        etMiddleName.setClickable(enabled);
        // The spinner and the parent field set no input type, only enabled, focusable and
        // clickable.
        spGender.setEnabled(enabled);
        spGender.setFocusable(enabled);
        spGender.setClickable(enabled);
        etBirthdate.setEnabled(enabled);
        etBirthdate.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etBirthdate.setFocusable(enabled);
        etBirthdate.setClickable(enabled);
        etParent.setEnabled(enabled);
        etParent.setFocusable(enabled);
        etParent.setClickable(enabled);
        etItn.setEnabled(enabled);
        etItn.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etItn.setFocusable(enabled);
        etItn.setClickable(enabled);
        etIec.setEnabled(enabled);
        etIec.setInputType(enabled ? TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS : TYPE_NULL);
        etIec.setFocusable(enabled);
        etIec.setClickable(enabled);
        // Checkboxes only follow the enabled flag.
        cbClient.setEnabled(enabled);
        cbSupplier.setEnabled(enabled);
        cbOtherRelations.setEnabled(enabled);
        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
        etPriority.setEnabled(enabled);
        // When enabled, priority gets a numeric keyboard that allows a decimal point.
        etPriority.setInputType(enabled ? TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL : TYPE_NULL);
        etPriority.setFocusable(enabled);
        etPriority.setClickable(enabled);
    }

    @Override
    public void onFragmentResult(int tag, int resultCode, OrmMap<String, Object> results) {
        // Only the parent selection request is handled. It needs RESULT_OK and an "object" entry;
        // a cancelled or empty result leaves the parent unchanged.
        if (tag == ACTIVITY_REQUEST_SELECT_PARENT) {
            if (resultCode == Activity.RESULT_OK && results.containsKey("object")) {
                // The value under "object" is cast to OrmPartner with no type check and set as the
                // partner's parent.
                OrmPartner model = (OrmPartner) results.unsafeGet("object");
                getPartner().setParent(model);
            }
        }
    }
}
