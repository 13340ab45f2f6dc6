/*
 * A dialog that collects a partner's name, gender, birth date and one value per contact kind, then
 * validates and saves them and hands the partner back to the hosting activity. One partner object
 * is shared through the fragment's value store under the key "partner": clearPartner creates it
 * with an empty contact list, refreshUi binds every input view to it and its contacts, and the
 * assign button's listener reads the same object back. On confirm, the partner is validated, then
 * every filled and changed contact. Dirty records are written and queued for sync, the activity's
 * result is set, and the activity finishes.
 */
package com.elderen.android.rmk.partners.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.PatternsCompat;
import androidx.core.view.ViewCompat;

import com.google.common.collect.Collections2;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.watchers.DateTextWatcher;
import com.elderen.android.sdk.shared.views.watchers.MaskTextWatcher;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PartnerCreateDialog extends OrmDialogFragment {

    public static PartnerCreateDialog newInstance() {

        return new PartnerCreateDialog();
    }

    /**
     * The partner lives in the base fragment's value store, not in a field, so getPartner and
     * setPartner must agree on the key "partner".
     */
    private OrmPartner getPartner() { return (OrmPartner) getValue("partner");
    }

    private void setPartner(OrmPartner partner) { setValue("partner", partner);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // At this point getView() is still null, so the refreshUi call inside clearPartner binds
        // nothing. Binding happens when onViewCreated calls refreshUi.
        clearPartner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_check_partner_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window can be null, so it is checked first. Adjust-resize shrinks the dialog when
        // the keyboard opens instead of covering the lower contact rows.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        OrmEditTextView etBirthDate = view.findViewById(R.id.et_birthdate);
        etBirthDate.addTextChangedListener(new DateTextWatcher());

        Button bnAssign = view.findViewById(R.id.bn_assign);
        bnAssign.setOnClickListener(v -> {

            clearFocus();
            try {

                PartnerDao partnerDao = (PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class);
                ContactInformationDao contactDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);

                OrmPartner partner = getPartner();

                // The partner is validated before any contact. On failure the reason is shown as a
                // toast and the listener returns, so nothing is saved and the dialog stays open.
                ValidationResult validationResult = partnerDao.validate(partner);
                if (!validationResult.isSuccess()) {

                    Toast.makeText(getActivity(), validationResult.getReason(), Toast.LENGTH_LONG).show();
                    return;
                }

                // only filled contacts that were changed get validated and saved
                List<OrmContactInformation> contactList = new OrmCollection<>(Collections2.filter(partner.getContactItemList()
                        , input -> input.getView() != null && !input.getView().isEmpty() && input.isDirty()));
                // Every selected contact is validated before any write, so one invalid contact
                // aborts the whole save. Empty placeholder rows from refreshUi never reach this
                // loop because the filter above drops them.
                for (OrmContactInformation contact : contactList) {

                    validationResult = contactDao.validate(contact);
                    if (!validationResult.isSuccess()) {

                        Toast.makeText(getActivity(), validationResult.getReason(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                List<OrmModel> models = new ArrayList<>();
                // The partner is written only when dirty. The models list gathers exactly what was
                // written, so sync covers only those records.
                if (partner.isDirty()) {

                    partnerDao.createOrUpdate(partner);
                    models.add(partner);
                }

                if (!contactList.isEmpty()) {

                    // The owner is set again just before saving, so each saved contact points at
                    // the partner that was created or updated above.
                    for (OrmContactInformation contact: contactList)
                        contact.setOwner(partner);

                    contactDao.createOrUpdate(contactList);
                    models.addAll(contactList);
                }

                if (!models.isEmpty()) {

                    // Scheduling is skipped when nothing was written, e.g. when an existing
                    // partner is confirmed without edits.
                    SyncJob.schedule(models.toArray(new OrmModel[models.size()]));
                }

                OrmActivity activity = getOrmActivity();
                if (activity != null) {

                    Bundle bundle = new Bundle();
                    // The caller receives the partner under the key "object" with RESULT_OK. The
                    // hosting activity is finished, not only the dialog.
                    BundleHelper.put(null, bundle, "object", getPartner());

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
            catch (Exception e) {

                // Any exception from the DAOs, sync scheduling or result handling is only printed.
                // Control then reaches the dismiss below, and if the failure came before setResult
                // the activity gets no result.
                e.printStackTrace();
            }

            // The dialog is dismissed after a successful save or a caught exception, but not after
            // a validation failure, since those paths return early.
            getDialog().dismiss();
        });

        refreshUi();
    }

    private void clearPartner() {
        // The contact list must be a real empty collection, because refreshUi searches it and
        // appends placeholder contacts to it.
        OrmPartner partner = new OrmPartner();
        partner.setContactItemList(new OrmCollection<>());

        setPartner(partner);
        refreshUi();
    }

    private void refreshUi() {

        OrmPartner partner = getPartner();

        View view = getView();
        if (view != null) {

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            // The title is chosen by isNew while the button text is chosen by a null id. For the
            // blank partner made by clearPartner, both pick the "new" and "create" variants.
            if (getPartner().isNew())
                toolbar.setTitle(R.string.msg_check_partner_info_new);
            else
                toolbar.setTitle(R.string.msg_check_partner_info_exist);

            Button bnAssign = view.findViewById(R.id.bn_assign);
            if (partner.getId() == null)
                bnAssign.setText(R.string.create_assign);
            else
                bnAssign.setText(R.string.assign);

            OrmEditTextView etName = view.findViewById(R.id.et_name);
            OrmEditTextView etBirthDate = view.findViewById(R.id.et_birthdate);

            OrmSpinnerView spGender = view.findViewById(R.id.sp_gender);

            // the full name is split by whitespace into first, last and middle name
            etName.register(new OrmModelObservable<>(partner, "name"), (OrmValueObserver<String>) (oldValue, newValue) -> {
                // Null or empty input leaves the three name parts unchanged. For "A B C" the parts
                // are first "A", last "B", middle "C". For "A B" the middle name becomes null, and
                // words past the third are ignored. Leading whitespace yields an empty first
                // token, so " A" gives first "" and last "A".
                if (newValue != null && !newValue.isEmpty()) {

                    String[] array = newValue.split("\\s+");
                    if (array.length > 0)
                        getPartner().setFirstName(array[0]);
                    else
                        getPartner().setFirstName(null);

                    if (array.length > 1)
                        getPartner().setLastName(array[1]);
                    else
                        getPartner().setLastName(null);

                    if (array.length > 2)
                        getPartner().setMiddleName(array[2]);
                    else
                        getPartner().setMiddleName(null);
                }
            }, new OrmStringFormatter());

            OrmListSpinnerAdapter genderSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmGender.class);
            genderSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmGender>>() {
                @Override
                public List<OrmGender> select(List<OrmGender> list) {
                    // The incoming list is ignored. The spinner always offers every OrmGender
                    // value returned by enumListByType.
                    return OrmEnumeration.enumListByType(OrmGender.class);
                }
            });
            genderSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The adapter and the gender binding are attached only after the reload completes. On
            // error nothing is attached, so the spinner stays without an adapter or binding.
            genderSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {

                    spGender.setAdapter(new OrmNothingSelectedSpinnerAdapter(genderSpinnerAdapter, getActivity(), OrmGender.class));
                    spGender.register(new OrmModelObservable<>(partner, "gender"), null, null);
                }

                @Override public void onError(Throwable throwable) { }
            });

            etBirthDate.register(new OrmModelObservable<>(partner, "birth_date")
                    , null, new OrmDateFormatter());

            try {

                LinearLayout container = view.findViewById(R.id.container);

                // The arithmetic removes count children starting at index 5. With 9 children,
                // count is 3 and indices 5 to 7 go, leaving 6; with 6 or fewer children nothing is
                // removed.
                int count = container.getChildCount() - 6;
                if (count > 0)
                    container.removeViews(5, count);

                ContactInformationDao contactDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);
                ContactKindDao contactKindDao = (ContactKindDao) ProjectHelper.instance().getDao(OrmContactKind.class);

                QueryBuilder<OrmContactKind, UUID> builder = contactKindDao.queryBuilder();
                // Only non-deleted kinds of element type are listed, ordered by priority and then
                // by search_name. That query order is the order in which the rows are added.
                builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                builder.orderBy("priority", true);
                builder.orderBy("search_name", true);

                List<OrmContactKind> contactKindList = builder.query();
                for (OrmContactKind kind : contactKindList) {

                    // An existing contact for this type and kind is looked up in the partner's own
                    // list. When none is found, a placeholder with an empty value is appended so
                    // the row has something to bind to. It is saved later only if the user fills
                    // it in.
                    OrmContactInformation contact = contactDao.findContactInformation(getPartner().getContactItemList(), kind.getType(), kind);
                    if (contact == null) {

                        contact = new OrmContactInformation();
                        contact.setOwner(partner);
                        contact.setType(kind.getType());
                        contact.setKind(kind);
                        contact.setView("");

                        getPartner().getContactItemList().add(contact);
                    }

                    View contactView = getLayoutInflater().inflate(R.layout.view_contact_information_text, null);

                    OrmTextView tvTitle = contactView.findViewById(R.id.tv_title);
                    // Every inflated row carries the same layout ids, so fresh ids keep the title
                    // and value views of different rows distinct within the container.
                    tvTitle.setId(ViewCompat.generateViewId());
                    // Required kinds get " *" after their display text, so a required kind shown
                    // as "X" is titled "X *".
                    tvTitle.setText(String.format(Locale.getDefault(), kind.isRequired() ? "%s *" : "%s", StringHelper.toString(kind)));

                    OrmEditTextView etValue = contactView.findViewById(R.id.et_value);
                    etValue.setId(ViewCompat.generateViewId());
                    etValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    etValue.register(new OrmModelObservable<>(contact, "view"), null, new OrmStringFormatter());

                    container.addView(contactView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100.0f));

                    OrmContactType type = kind.getType();
                    if (type != null) {

                        // Phone rows get an input mask, and email rows get a validator; other
                        // types get neither.
                        if (type.equals(OrmContactType.Phone))
                            etValue.addTextChangedListener(new MaskTextWatcher("+# ### ### ## ##"));
                        else if (type.equals(OrmContactType.Email)) {

                            etValue.getController().addValueValidator(new OrmValueValidator<String>() {
                                @Override
                                public ValidationResult validate(String value) {

                                    // A null value passes. Any non-null value must match the whole
                                    // email pattern, so an empty string is reported as invalid by
                                    // this validator.
                                    if (value != null)
                                        if (!PatternsCompat.EMAIL_ADDRESS.matcher(value).matches())
                                            return ValidationResult.newInstance(false, R.string.msg_invalid_email);

                                    return ValidationResult.newInstance(true, null);
                                }
                            });
                        }
                    }
                }
            }
            catch (SQLException e) {

                // A failed contact-kind query is only printed. Rows already added stay in the
                // container, and the name, gender and birth date bindings above remain in place.
                e.printStackTrace();
            }
        }
    }
}
