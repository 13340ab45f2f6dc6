/*
 * Shows and edits one movement-of-products document, taken from the parent's "object" value and
 * shared by every control, listener and result handler here. onViewCreated fills an empty
 * organization and recipient warehouse from the current employee when the document is editable. It
 * binds the text fields and a date picker to model fields, and loads the three catalog spinners
 * asynchronously, binding each only once its list has loaded. onResume enables or locks the
 * controls according to the DAO's canEdit. validate and the two warehouse spinner validators
 * reject a document whose sender and recipient warehouses are equal.
 */
package com.elderen.android.rmk.movementsofproducts.movementofproducts;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The fragment holds no document of its own; every read and write goes through
 * getMovementOfProducts, so the controls, the date picker and the fragment results all change the
 * same parent-owned object.
 */
public class MovementOfProductsDetailFragment extends OrmFragment {
    //region Константы (CONSTS)

    private static final int ACTIVITY_REQUEST_SELECT_ORGANIZATION = 0;

    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE_SENDER = 1;

    private static final int ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT = 2;

    //endregion

    //region Поля (Fields)

    private OrmEditTextView<DateTime> etPeriodAt;

    private OrmEditTextView<String> etSequenceNumber;

    private OrmSpinnerView<OrmOrganization> spOrganization;

    private OrmSpinnerView<OrmWarehouse> spWarehouseSender;

    private OrmSpinnerView<OrmWarehouse> spWarehouseRecipient;

    private OrmEditTextView<String> etNote;

    /**
     * The sync state, deleted, posted and timestamp fields below are display-only:
     * refreshUiAvailability makes them non-focusable whatever the edit state.
     */
    private OrmEditTextView<OrmModel.SyncState> etSyncState;

    private OrmEditTextView<Boolean > etDeleted;

    private OrmEditTextView<Boolean > etPosted;

    private OrmEditTextView<DateTime> etPostedAt;

    private OrmEditTextView<DateTime> etCreatedAt;

    private OrmEditTextView<DateTime> etUpdatedAt;

    //endregion

    //region Параметры (Getter/Setter)

    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        // The picker is kept in the fragment's value store under "datePickerDialog", so later
        // clicks reuse the same dialog instead of building a new one.
        return (SwitchDateTimeDialogFragment) getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment dialog) {
        setValue("datePickerDialog", dialog);
    }

    private OrmMovementOfProducts getMovementOfProducts() {
        // The cast assumes the parent stored an OrmMovementOfProducts under "object"; any other
        // type there throws ClassCastException.
        return (OrmMovementOfProducts) getParentValue("object");
    }

    //endregion

    //region Создание и Жизненный цикл (Create And Lifecycle)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_movement_of_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Инициализируем контролы
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        // Each id must exist in fragment_movement_of_products, or the field stays null and the
        // first register or setEnabled call on it throws.
        etPeriodAt = view.findViewById(R.id.et_period_at);
        spOrganization = view.findViewById(R.id.sp_organization);
        spWarehouseSender = view.findViewById(R.id.sp_warehouse_sender);
        spWarehouseRecipient = view.findViewById(R.id.sp_warehouse_recipient);
        etNote = view.findViewById(R.id.et_note);
        etSyncState  = view.findViewById(R.id.et_sync_state);
        etDeleted  = view.findViewById(R.id.et_deleted);
        etPosted  = view.findViewById(R.id.et_posted);
        etPostedAt  = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        try {
            ProjectHelper helper = ProjectHelper.instance();

            MovementOfProductsDao dao = (MovementOfProductsDao)helper.getDao(OrmMovementOfProducts.class);
            final OrganizationDao organizationDao  = (OrganizationDao)helper.getDao(OrmOrganization.class);

            // fetchEmployee may return null, which the defaulting block below guards against.
            OrmEmployee employee = ((EmployeeDao)helper.getDao(OrmEmployee.class)).fetchEmployee();

            final OrmMovementOfProducts movementOfProducts = getMovementOfProducts();

            // Read only once here to decide on defaulting; onResume asks canEdit again to set
            // control availability.
            boolean editable = dao.canEdit(movementOfProducts);

            // Если документ можно редактировать
            if (editable) {
                // То заполним пустые реквизиты данными текущего сотрудника
                if (movementOfProducts.getOrganization() == null && employee != null) {
                    // Defaults are applied only to null fields, so a value already on the document
                    // is never replaced; the sender warehouse is never defaulted.
                    movementOfProducts.setOrganization(employee.getOrganization());
                }

                if (movementOfProducts.getWarehouseRecipient() == null && employee != null) {
                    // The recipient defaults to the employee's own warehouse, so goods are by
                    // default moved into it.
                    movementOfProducts.setWarehouseRecipient(employee.getWarehouse());
                }
            }

            // Номер документа
            etSequenceNumber.register(new OrmModelObservable<>(movementOfProducts, "sequence_number"), null, null);

            // Дата документа
            etPeriodAt.register(new OrmModelObservable<>(movementOfProducts, "period_at"), null, new OrmDateTimeFormatter());
            etPeriodAt.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dateTimeFragment = getDatePickerDialog();
                // A picker saved by an earlier click is reused; a new one is built only on the
                // first click.
                if (dateTimeFragment == null) {
                    dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }

                dateTimeFragment.startAtCalendarView();
                DateTime periodAt = movementOfProducts.getPeriodAt();
                // The dialog opens on the document's current period, or on the present moment when
                // the period is still null.
                dateTimeFragment.setDefaultDateTime((periodAt != null ? periodAt : DateTime.now()).toDate());
                dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK writes the chosen date, Cancel leaves the period untouched, and the
                        // neutral (clear) button sets it to null.
                        movementOfProducts.setPeriodAt(new DateTime(date));
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        movementOfProducts.setPeriodAt(null);
                    }
                });
                setDatePickerDialog(dateTimeFragment);
                // Shown through the child fragment manager so the dialog belongs to this fragment
                // rather than to the activity.
                dateTimeFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Организация
            final OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            // Lists only organizations not marked deleted, sorted by search_name ascending.
            organizationAdapter.setSelectStatement(list -> {
                QueryBuilder<OrmOrganization, UUID> builder = organizationDao.queryBuilder();
                builder.where().eq("deleted", false);
                builder.orderBy("search_name", true);
                return builder.query();
            });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            // reload runs the select statement and completes later; the spinner receives its
            // adapter and model binding only in onComplete, so the spinner is not bound before its
            // list exists.
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter,
                            getActivity(), OrmOrganization.class));
                    // Registered after setAdapter, so the binding is made against a spinner that
                    // already holds the loaded list.
                    spOrganization.register(new OrmModelObservable<>(movementOfProducts, "organization"), null, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Склад отправитель
            final OrmListSpinnerAdapter<OrmWarehouse> warehouseSenderAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseSenderAdapter.setSelectStatement(list -> {
                QueryBuilder<OrmWarehouse, UUID> builder = ((WarehouseDao) ProjectHelper.instance()
                        .getDao(OrmWarehouse.class)).queryBuilder();
                builder.orderBy("search_name", true);
                // Sender choices are limited to warehouses that are not deleted and whose
                // element_type is ELEMENT; orderBy before where still applies to the built query.
                builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                return builder.query();
            });
            warehouseSenderAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            warehouseSenderAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouseSender.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseSenderAdapter,
                            getActivity(), OrmWarehouse.class));
                    spWarehouseSender.register(new OrmModelObservable<>(movementOfProducts, "warehouse_sender"), null, null);
                    // Rejects a sender equal to the current recipient. Objects.equal counts two
                    // nulls as equal, so with no recipient chosen a null sender also fails with
                    // the same message.
                    spWarehouseSender.getController().addValueValidator(new CatalogValidator<OrmWarehouse>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(final OrmWarehouse value) throws Exception {
                            if (Objects.equal(value, movementOfProducts.getWarehouseRecipient())) {
                                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_movement_of_products_cant_same_warehouse);
                            }
                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Склад получатель
            final OrmListSpinnerAdapter<OrmWarehouse> warehouseRecipientAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseRecipientAdapter.setSelectStatement(list -> {
                QueryBuilder<OrmWarehouse, UUID> builder = ((WarehouseDao) ProjectHelper.instance()
                        .getDao(OrmWarehouse.class)).queryBuilder();
                builder.orderBy("search_name", true);
                // Unlike the sender list, this query filters only on element_type, so warehouses
                // marked deleted still appear as recipient choices.
                builder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                return builder.query();
            });
            warehouseRecipientAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            warehouseRecipientAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouseRecipient.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseRecipientAdapter,
                            getActivity(), OrmWarehouse.class));
                    spWarehouseRecipient.register(new OrmModelObservable<>(movementOfProducts, "warehouse_recipient"), null, null);
                    // Mirrors the sender check from the other side: a recipient equal to the
                    // current sender, including null against null, is rejected.
                    spWarehouseRecipient.getController().addValueValidator(new CatalogValidator<OrmWarehouse>() {
                        @Override
                        public OrmValueValidator.ValidationResult validate(final OrmWarehouse value) throws Exception {
                            if (Objects.equal(value, movementOfProducts.getWarehouseSender())) {
                                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_movement_of_products_cant_same_warehouse);
                            }
                            return OrmValueValidator.ValidationResult.newInstance(true, null);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Примечание
            etNote.register(new OrmModelObservable<>(movementOfProducts, "note"), null, new OrmStringFormatter());
            // Признак синхронизации
            etSyncState.register(new OrmModelObservable<>(movementOfProducts, "sync_state"), null, new OrmSyncStateFormatter());
            // The flag and timestamp fields are bound with formatters that turn their Boolean and
            // DateTime values into display text.
            etDeleted.register(new OrmModelObservable<>(movementOfProducts, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(movementOfProducts, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(movementOfProducts, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(movementOfProducts, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(movementOfProducts, "updated_at"), null, new OrmDateTimeFormatter());

        } catch (SQLException err) {
            // A SQLException from any getDao or canEdit call skips everything after it, so
            // controls not yet registered stay unbound for this view.
            err.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the controls follow the document's current editability each
        // time the fragment returns to the foreground.
        super.onResume();
        try {
            // The cast assumes getDao returns a MovementOfProductsDao for OrmMovementOfProducts,
            // as in onViewCreated.
            refreshUiAvailability(((MovementOfProductsDao)ProjectHelper.instance().getDao(OrmMovementOfProducts.class)).canEdit(getMovementOfProducts()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // getView() is null before the view is created and after it is destroyed, so focus is
        // cleared only while a view exists.
        if (getView() != null) {
            View currentFocus = getView().findFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }

        // Checks the document itself rather than a control, so equal warehouses are rejected
        // however they were set. For example, sender and recipient both null are equal and fail.
        if (Objects.equal(getMovementOfProducts().getWarehouseSender(), getMovementOfProducts().getWarehouseRecipient())) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_movement_of_products_cant_same_warehouse);
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Only the enabled flag follows the argument on every control; sequence number and the system
     * fields stay non-focusable and non-clickable even when enabled is true.
     */
    private void refreshUiAvailability(boolean enabled) {

        // Настройка доступности контролов формы
        etSequenceNumber.setEnabled(enabled);
        // TYPE_NULL opens no soft keyboard, so the sequence number can never be typed into.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        // Period has no input type change here; clickable following enabled is what stops the
        // picker from opening on a locked document.
        etPeriodAt.setEnabled(enabled);
        etPeriodAt.setFocusable(enabled);
        etPeriodAt.setClickable(enabled);

        // The spinners lose focusability and clicks when locked, so their selection cannot change.
        spOrganization.setEnabled(enabled);
        spOrganization.setFocusable(enabled);
        spOrganization.setClickable(enabled);

        spWarehouseSender.setEnabled(enabled);
        spWarehouseSender.setFocusable(enabled);
        spWarehouseSender.setClickable(enabled);

        spWarehouseRecipient.setEnabled(enabled);
        spWarehouseRecipient.setFocusable(enabled);
        spWarehouseRecipient.setClickable(enabled);

        etNote.setEnabled(enabled);
        // When editable the note takes plain text without suggestions; when locked TYPE_NULL
        // blocks keyboard input.
        etNote.setInputType(enabled? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etNote.setFocusable(enabled);
        etNote.setClickable(enabled);

        // The system fields follow the same pattern: enabled tracks the argument, while input,
        // focus and clicks are always off.
        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etPosted.setEnabled(enabled);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);

        etPostedAt.setEnabled(enabled);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);

        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    //endregion

    //region Обработчики (Listeners)

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> result) {
        // Only the three request codes above are handled; any other code falls through the switch
        // and changes nothing.
        switch (requestCode) {
            case ACTIVITY_REQUEST_SELECT_ORGANIZATION:
                // The document changes only when the result is RESULT_OK and carries an "object"
                // entry; a cancelled selection leaves the field as it was.
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmOrganization organization = (OrmOrganization) result.unsafeGet("object");
                    getMovementOfProducts().setOrganization(organization);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE_SENDER:
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmWarehouse warehouseSender = (OrmWarehouse) result.unsafeGet("object");
                    // A warehouse set here goes straight onto the document; validate still rejects
                    // it if it equals the recipient.
                    getMovementOfProducts().setWarehouseSender(warehouseSender);
                }
                break;
            case ACTIVITY_REQUEST_SELECT_WAREHOUSE_RECIPIENT:
                if (resultCode == Activity.RESULT_OK && result.containsKey("object")) {
                    OrmWarehouse warehouseRecipient = (OrmWarehouse) result.unsafeGet("object");
                    // Same pattern as the sender case; validate compares it against the sender
                    // later.
                    getMovementOfProducts().setWarehouseRecipient(warehouseRecipient);
                }
                break;
        }
    }

    //endregion
}
