/*
 * Drives a dialog that issues a new loyalty card and can attach a partner whose details and
 * contacts are typed into the same form. Form state lives in the fragment's data holder under the
 * keys "loyaltyCard", "loyaltyCardKind" and "partner". onCreate seeds the card and a blank
 * partner, and refreshUi binds every field to those objects; it runs again whenever the partner is
 * cleared or replaced. The assign button validates the partner, its filled-in contacts and the
 * card on the main thread, then upserts them on an IO thread and returns the stored card to the
 * host activity. A partner picked in a separate selection screen arrives through onFragmentResult.
 */
package com.elderen.android.rmk.loyaltycards.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Collections2;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyCardController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PartnerController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ContactInformationController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.shared.PartnerSelectionFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.watchers.DateTextWatcher;
import com.elderen.android.sdk.shared.views.watchers.MaskTextWatcher;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Its only field is the request code. All form state is read and written through getValue and
 * setValue, so the spinner and partner-field observers, which watch the same data holder keys, see
 * each change.
 */
public class LoyaltyCardCreateDialog extends OrmDialogFragment {

    //region Constants
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PARTNER = 1;
    //endregion

    //region Creator
    public static LoyaltyCardCreateDialog newInstance() {
        // No arguments are passed, because the card and partner are built in onCreate instead.
        LoyaltyCardCreateDialog res = new LoyaltyCardCreateDialog();

        return res;
    }
    //endregion

    //region ComplexProperty
    private OrmPartner getPartner() {
        // Reads the "partner" entry of the data holder. The partner name field observes this same
        // key, so setPartner is what makes a newly picked partner appear there.
        return getValue("partner");
    }

    private void setPartner(OrmPartner partner) {
        setValue("partner", partner);
    }

    /**
     * The kind spinner registers against this same "loyaltyCardKind" key, so a spinner selection
     * lands here and a value set here shows in the spinner. It is null until the user picks a kind
     * or refreshUi preselects the only one.
     */
    private OrmLoyaltyCardKind getLoyatlyCardKind() {
        return getValue("loyaltyCardKind");
    }

    private void setLoyaltyCardKind(OrmLoyaltyCardKind loyatlyCardKind) {
        setValue("loyaltyCardKind", loyatlyCardKind);
    }

    /**
     * Set once in onCreate. refreshUi binds the card number field directly to this object.
     */
    private OrmLoyaltyCard getLoyatlyCard() {
        return getValue("loyaltyCard");
    }

    private void setLoyaltyCard(OrmLoyaltyCard loyatlyCard) {
        setValue("loyaltyCard", loyatlyCard);
    }
    //endregion

    //region Fragment resources
    private void clearPartner() {
        // Replaces the partner with a blank one that has a fresh random id and an empty contact
        // list, which refreshUi then fills with placeholder contacts. It is used at creation and
        // by the clear-partner toolbar action.
        OrmPartner partner;
        partner = new OrmPartner();
        partner.setId(UUID.randomUUID());
        // The list must exist before refreshUi runs, because refreshUi searches it and appends
        // contact entries to it.
        partner.setContactItemList(new OrmCollection<OrmContactInformation>());
        setPartner(partner);
    }
    //endregion

    //region Fragment events processing

    //region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates a fresh card with a random id and Valid status. Its kind and partner are
        // attached only when the assign button is pressed.
        OrmLoyaltyCard loyaltyCard = new OrmLoyaltyCard();
        loyaltyCard.setId(UUID.randomUUID());
        loyaltyCard.setStatus(OrmLoyaltyCardStatus.Valid);
        setLoyaltyCard(loyaltyCard);

        // Seeds the partner after the card so that refreshUi, run from onViewCreated, finds both
        // values present.
        clearPartner();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_check_loyalty_card_info, container, false);
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog().getWindow() != null) {
            // Lets the dialog window shrink when the soft keyboard opens, so the lower form fields
            // stay reachable.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        Toolbar tb;
        tb = view.findViewById(R.id.toolbar);
        tb.setNavigationIcon(R.drawable.ic_action_close);
        // The close icon dismisses the dialog without running any of the writes done by the assign
        // button.
        tb.setNavigationOnClickListener(view1 -> getDialog().dismiss());

        MenuItem mi;
        // Item id 2 is the value the click listener below matches to recognise this clear-partner
        // action.
        mi = tb.getMenu().add(Menu.NONE, 2, 0, null);
        mi.setIcon(new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_user_times)
                .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
                .actionBar());
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        tb.setOnMenuItemClickListener(item -> {
            clearFocus();
            if (item.getItemId() == 2) {
                // Dropping the partner and rerunning refreshUi rebinds every partner field to the
                // new blank object, so the partner part of the form empties.
                clearPartner();

                refreshUi();

                return true;
            }
            return false;
        });

        OrmEditTextView tv;

        tv = view.findViewById(R.id.et_birthdate);
        // Both text watchers are attached once per view creation, not in refreshUi, so repeated
        // refreshes do not add them again.
        tv.addTextChangedListener(new DateTextWatcher());

        tv = view.findViewById(R.id.et_phone);
        // Shapes phone input against the given mask as the user types.
        tv.addTextChangedListener(new MaskTextWatcher("+# ### ### ## ##"));

        Button bn;
        bn = view.findViewById(R.id.bn_assign);
        bn.setOnClickListener(view1 -> {
            clearFocus();

            try {
                // These DAOs are used only for validation here. The writes later go through
                // controllers on the background thread.
                LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao)ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
                PartnerDao partnerDao = (PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class);
                ContactInformationDao contactInformationDao = (ContactInformationDao)ProjectHelper.instance().getDao(OrmContactInformation.class);

                // The kind comes from the spinner binding. If no kind has been chosen, the
                // isPersonalized call throws, and the catch at the end of this listener prints the
                // trace.
                OrmLoyaltyCardKind loyaltyCardKind = getLoyatlyCardKind();
                OrmLoyaltyCard loyaltyCard = getLoyatlyCard();
                loyaltyCard.setOwner(loyaltyCardKind);
                // Only personalized kinds carry a partner. Other kinds get the partner cleared, so
                // partner details typed in earlier are not attached to the card.
                if (loyaltyCardKind.isPersonalized()) {
                    OrmPartner partner = getPartner();

                    // Validation stops at the first failure and shows its reason as a toast.
                    // Nothing is written unless the partner, every contact that will be saved and
                    // the card all pass.
                    OrmValueValidator.ValidationResult validationResult = partnerDao.validate(partner);
                    if (!validationResult.isSuccess()) {
                        Toast.makeText(getActivity(), validationResult.getReason(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only contacts with a non-empty, changed view are checked. The placeholders
                    // from refreshUi start with an empty view, so a field the user left blank,
                    // such as email, is neither validated nor saved. The save step uses the same
                    // filter, so both stages handle the same set.
                    for (OrmContactInformation contactInformation : new OrmCollection<>(Collections2.filter(partner.getContactItemList(), contactInformation -> contactInformation.getView() != null && !contactInformation.getView().isEmpty() && contactInformation.isDirty()))) {
                        validationResult = contactInformationDao.validate(contactInformation);
                        if (!validationResult.isSuccess()) {
                            Toast.makeText(getActivity(), validationResult.getReason(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }


                    loyaltyCard.setPartner(partner);
                } else {
                    loyaltyCard.setPartner(null);
                }
                // The card is validated after its owner kind and partner are set, so its rules see
                // both.
                OrmValueValidator.ValidationResult validationResult = loyaltyCardDao.validate(loyaltyCard);
                if (!validationResult.isSuccess()) {
                    Toast.makeText(getActivity(), validationResult.getReason(), Toast.LENGTH_LONG).show();
                    return;
                }

                // The database writes run inside a Completable on an IO thread. The progress
                // dialog and result handling stay on the main thread.
                Completable.<Void>create(emitter -> {
                    try {
                        ProjectHelper helper = ProjectHelper.instance();

                        // The partner is upserted first, then its contacts, then the card, so the
                        // partner the card refers to has been written by the time the card is
                        // stored.
                        if (loyaltyCardKind.isPersonalized()) {
                            OrmPartner partner = loyaltyCard.getPartner();
                            // An unchanged partner, such as one picked from the selection screen
                            // and left unedited, is not rewritten.
                            if (partner.isDirty()) {
                                PartnerController partnerController = (PartnerController)helper.getController(OrmPartner.class);
                                partnerController.bulkUpsert(Collections.singletonList(partner));
                            }

                            // Only contacts the user filled in are upserted. When there are none,
                            // the contact controller is not called at all.
                            OrmCollection<OrmContactInformation> result = new OrmCollection<>(Collections2.filter(partner.getContactItemList(), contactInformation -> contactInformation.getView() != null && !contactInformation.getView().isEmpty() && contactInformation.isDirty()));
                            if (!result.isEmpty()) {
                                ContactInformationController contactInformationController = (ContactInformationController)helper.getController(OrmContactInformation.class);
                                contactInformationController.bulkUpsert(result);
                            }
                        }

                        LoyaltyCardController loyaltyCardController = (LoyaltyCardController)helper.getController(OrmLoyaltyCard.class);
                        loyaltyCardController.bulkUpsert(Collections.singletonList(loyaltyCard));
                        // Reloads the card from the database after the upsert, so the object
                        // handed back to the host reflects what was stored.
                        loyaltyCardDao.refresh(loyaltyCard);

                        emitter.onComplete();
                    } catch (Exception ex) {
                        // Any failure in the writes goes to onError below, which shows it in an
                        // alert.
                        ex.printStackTrace();
                        emitter.onError(ex);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            // The progress dialog appears when the work is subscribed. doFinally
                            // removes it after either completion or error.
                            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(R.string.msg_creating_loyalty_card, R.string.msg_please_wait_a_bit);
                            showDialog(dialogFragment);
                        })
                        .doFinally(this::dismissDialog)
                        .subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                // If the host activity is already gone when the background work
                                // ends, the result is dropped.
                                OrmActivity activity = getOrmActivity();
                                if (activity != null) {
                                    Bundle res = new Bundle();
                                    // The saved card goes back to the caller under the "object"
                                    // key. The host activity is then finished with RESULT_OK,
                                    // which closes this dialog along with it.
                                    BundleHelper.put(null, res, "object", loyaltyCard);

                                    Intent it = new Intent();
                                    it.putExtras(res);

                                    activity.setResult(Activity.RESULT_OK, it);
                                    activity.finish();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An alert is shown only into an activity that exists and is
                                // neither paused nor finishing. Otherwise the error is just
                                // printed.
                                if (getOrmActivity() == null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                                    e.printStackTrace();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // This is the first binding of the form; getView is already set by the time onViewCreated
        // runs.
        refreshUi();
    }
    //endregion

    //region Private methods
    private void refreshUi() {
        // Rebuilds the form from the current card, kind and partner, reattaching adapters and
        // observers each time. It is rerun after the partner object is swapped so that every field
        // points at the new instance.
        OrmLoyaltyCard loyaltyCard = getLoyatlyCard();
        OrmPartner partner = getPartner();

        View view = getView();
        // Without a view, nothing is bound, and the method only reads state.
        if (view != null) {
            Toolbar tb;
            tb = view.findViewById(R.id.toolbar);
            tb.setTitle(R.string.msg_check_loyalty_card_info_new);

            Button bn;
            bn = view.findViewById(R.id.bn_assign);
            // Chooses the button label according to whether the partner has an id.
            if (partner.getId() == null) {
                bn.setText(R.string.create_assign);
            } else {
                bn.setText(R.string.assign);
            }

            OrmSpinnerView sv;
            OrmEditTextView tv;

            final OrmSpinnerView<OrmLoyaltyCardKind> loyaltyCardKindSpinner = view.findViewById(R.id.sp_loyalty_card_kind);

            OrmEditTextView tvLoyaltyCardNumber = view.findViewById(R.id.et_loyalty_card_number);

            final TextView tvPartner = view.findViewById(R.id.tv_partner);
            final OrmEditTextView tvPartnerName = view.findViewById(R.id.et_partner);
            final LinearLayout llPartnerInfo = view.findViewById(R.id.ll_partner_info);

            tv = view.findViewById(R.id.et_name);

            OrmEditTextView tvBirthDate = view.findViewById(R.id.et_birthdate);
            sv = view.findViewById(R.id.sp_gender);
            OrmEditTextView tvPhone = view.findViewById(R.id.et_phone);
            OrmEditTextView tvEmail = view.findViewById(R.id.et_email);
            OrmEditTextView tvAddress = view.findViewById(R.id.et_address);
            // Refers to the same spinner as loyaltyCardKindSpinner. It is kept as a second final
            // reference for use inside the reload callback.
            final OrmSpinnerView<OrmLoyaltyCardKind> spLoyaltyCardKind = loyaltyCardKindSpinner;
            final OrmEditTextView tvOther = view.findViewById(R.id.et_other);

            OrmListSpinnerAdapter<OrmLoyaltyCardKind> loyaltyCardKindAdapter;
            loyaltyCardKindAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmLoyaltyCardKind.class);
            // The spinner lists kinds that are not deleted and whose element_type is ELEMENT,
            // sorted by search_name ascending.
            loyaltyCardKindAdapter.setSelectStatement(new OrmSelectStatement<List<OrmLoyaltyCardKind>>() {
                @Override
                public List<OrmLoyaltyCardKind> select(List<OrmLoyaltyCardKind> source) throws Exception {
                    LoyaltyCardKindDao dao = (LoyaltyCardKindDao)ProjectHelper.instance().getDao(OrmLoyaltyCardKind.class);
                    QueryBuilder<OrmLoyaltyCardKind, UUID> queryBuilder = dao.queryBuilder();
                    queryBuilder.orderBy("search_name", true);

                    Where<OrmLoyaltyCardKind, UUID> where = queryBuilder.where();
                    where.eq("deleted", false);
                    where.and();
                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    return queryBuilder.query();
                }
            });
            try {
                // Runs only when no kind has been chosen yet, so a user's earlier selection
                // survives later refreshes.
                if (getLoyatlyCardKind() == null) {
                    LoyaltyCardKindDao dao = (LoyaltyCardKindDao) ProjectHelper.instance().getDao(OrmLoyaltyCardKind.class);
                    QueryBuilder<OrmLoyaltyCardKind, UUID> queryBuilder = dao.queryBuilder();
                    queryBuilder.orderBy("search_name", true);

                    Where<OrmLoyaltyCardKind, UUID> where = queryBuilder.where();
                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    List<OrmLoyaltyCardKind> resultSet = queryBuilder.query();
                    // For example, a result of exactly one kind makes it the default. An empty
                    // result or one with two or more kinds leaves the value null, and the user
                    // must pick.
                    if (resultSet.size() == 1) {
                        setLoyaltyCardKind(resultSet.get(0));
                    }
                }
            } catch (SQLException e) {
                // A query failure only loses the preselection; the spinner list below still loads.
                e.printStackTrace();
            }
            loyaltyCardKindAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmLoyaltyCardKind>());
            // The adapter is set and the binding made only after the kinds have loaded.
            loyaltyCardKindAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spLoyaltyCardKind.setAdapter(new OrmNothingSelectedSpinnerAdapter(loyaltyCardKindAdapter, getActivity(), OrmLoyaltyCardKind.class));

                    // Binds the spinner to the "loyaltyCardKind" entry. Each change toggles the
                    // partner section: it is shown for personalized kinds and hidden for null or
                    // non-personalized ones.
                    spLoyaltyCardKind.register(new OrmMapObservable<OrmLoyaltyCardKind>(getDataHolder(), "loyaltyCardKind"), (property, newValue) -> {
                        if (newValue != null && newValue.isPersonalized()) {
                            tvPartner.setVisibility(View.VISIBLE);
                            tvPartnerName.setVisibility(View.VISIBLE);
                            llPartnerInfo.setVisibility(View.VISIBLE);
                        } else {
                            tvPartner.setVisibility(View.GONE);
                            tvPartnerName.setVisibility(View.GONE);
                            llPartnerInfo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Card number edits write straight into the card's "card_number" field through the
            // string formatter.
            tvLoyaltyCardNumber.register(new OrmModelObservable<>(loyaltyCard, "card_number"), null, new OrmStringFormatter());

            // Shows the partner currently held under the "partner" key in the data holder.
            tvPartnerName.register(new OrmMapObservable<OrmPartner>(getDataHolder(), "partner"), null, null);
            // A tap opens the partner selection list, without pagination, inside a container
            // activity. The chosen partner comes back through onFragmentResult under
            // FRAGMENT_REQUEST_CHECK_PICK_PARTNER.
            tvPartnerName.setOnClickListener(view1 -> {
                Bundle res = new Bundle();
                BundleHelper.put(getActivity(), res, "pagination", false);
                BundleHelper.put(getActivity(), res, "title", getString(R.string.msg_select_partner));
                BundleHelper.put(getActivity(), res, "fragmentClasses", PartnerSelectionFragment.class.getName());

                Intent it = new Intent(getContext(), ContainerActivity.class);
                it.putExtras(res);
                startActivityForResult(it, FRAGMENT_REQUEST_CHECK_PICK_PARTNER);
            });
            // A long press opens the partner captured when this refresh ran. Each later refresh
            // replaces this listener with one that holds the current partner.
            tvPartnerName.setOnLongClickListener(view12 -> {
                Bundle res = new Bundle();
                BundleHelper.put(getActivity(), res, "object", partner);

                Intent it = new Intent(getContext(), PartnerActivity.class);
                it.putExtras(res);
                startActivity(it);

                return true;
            });

            // Splits the entered full name into first, last and middle name parts
            tv.register(new OrmModelObservable<>(partner, "name"), (OrmValueObserver<String>) (p, newValue) -> {
                // For example, "Anna Maria Smith" sets first name Anna, last name Maria and middle
                // name Smith, while "Anna" sets first name Anna and clears the last and middle
                // names. Words beyond the third are ignored, and a null or empty value leaves all
                // three parts unchanged.
                if (newValue != null && !newValue.isEmpty()) {
                    String[] names = newValue.split("\\s+");
                    if (names.length > 0) {
                        // Writes go to getPartner() at the moment of the change. It is the same
                        // object the field observes until the partner is replaced and the form
                        // refreshed.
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

            // Gender choices come from the OrmGender enumeration rather than from a database
            // query.
            OrmListSpinnerAdapter<OrmGender> genderAdapter;
            genderAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmGender.class);
            genderAdapter.setSelectStatement(new OrmSelectStatement<List<OrmGender>>() {
                @Override
                public List<OrmGender> select(List<OrmGender> source) {
                    return OrmEnumeration.enumListByType(OrmGender.class);
                }
            });
            genderAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmGender>());
            genderAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                    sv.setAdapter(new OrmNothingSelectedSpinnerAdapter(genderAdapter, getActivity(), OrmGender.class));

                    // Binds the chosen gender to the partner's "gender" field once the list has
                    // loaded.
                    sv.register(new OrmModelObservable<>(partner, "gender"), null, null);
                }
            });

            // Stores the birth date in the partner's "birth_date" field through the date
            // formatter. The DateTextWatcher added in onViewCreated shapes the typed text.
            tvBirthDate.register(new OrmModelObservable<>(partner, "birth_date"), null, new OrmDateFormatter());

            try {
                ContactInformationDao contactInformationDao = (ContactInformationDao)ProjectHelper.instance().getDao(OrmContactInformation.class);
                ContactKindDao contactKindDao = (ContactKindDao)ProjectHelper.instance().getDao(OrmContactKind.class);

                OrmContactKind contactKind;
                OrmContactInformation contactInformation;

                // All four contact fields follow the same steps. Each looks up the predefined kind
                // and finds the partner's existing entry of that type and kind; if there is none,
                // it creates one with an empty view and adds it to the partner's list. The field
                // is then bound to the entry's "view", so a picked partner's stored contact
                // appears and is edited in place.
                contactKind = contactKindDao.getPredefined("Phone");
                contactInformation = contactInformationDao.findContactInformation(getPartner().getContactItemList(), OrmContactType.Phone, contactKind);
                if (contactInformation == null) {
                    contactInformation = new OrmContactInformation();
                    contactInformation.setOwner(partner);
                    contactInformation.setType(OrmContactType.Phone);
                    contactInformation.setKind(contactKind);
                    // The empty view marks the placeholder as unfilled, so the save filter skips
                    // it unless the user types something.
                    contactInformation.setView("");
                    // Adding the placeholder to the list lets the next refresh of the same partner
                    // find it, instead of creating a second entry of that type.
                    getPartner().getContactItemList().add(contactInformation);
                }
                tvPhone.register(new OrmModelObservable<>(contactInformation, "view"), null, new OrmStringFormatter());

                contactKind = contactKindDao.getPredefined("Email");
                contactInformation = contactInformationDao.findContactInformation(getPartner().getContactItemList(), OrmContactType.Email, contactKind);
                if (contactInformation == null) {
                    contactInformation = new OrmContactInformation();
                    contactInformation.setOwner(partner);
                    contactInformation.setType(OrmContactType.Email);
                    contactInformation.setKind(contactKind);
                    contactInformation.setView("");
                    getPartner().getContactItemList().add(contactInformation);
                }
                tvEmail.register(new OrmModelObservable<>(contactInformation, "view"), null, new OrmStringFormatter());

                contactKind = contactKindDao.getPredefined("Address");
                contactInformation = contactInformationDao.findContactInformation(getPartner().getContactItemList(), OrmContactType.Address, contactKind);
                if (contactInformation == null) {
                    contactInformation = new OrmContactInformation();
                    contactInformation.setOwner(partner);
                    contactInformation.setType(OrmContactType.Address);
                    contactInformation.setKind(contactKind);
                    contactInformation.setView("");
                    getPartner().getContactItemList().add(contactInformation);
                }
                tvAddress.register(new OrmModelObservable<>(contactInformation, "view"), null, new OrmStringFormatter());

                contactKind = contactKindDao.getPredefined("Other");
                contactInformation = contactInformationDao.findContactInformation(getPartner().getContactItemList(), OrmContactType.Other, contactKind);
                if (contactInformation == null) {
                    contactInformation = new OrmContactInformation();
                    contactInformation.setOwner(partner);
                    contactInformation.setType(OrmContactType.Other);
                    contactInformation.setKind(contactKind);
                    contactInformation.setView("");
                    getPartner().getContactItemList().add(contactInformation);
                }
                tvOther.register(new OrmModelObservable<>(contactInformation, "view"), null, new OrmStringFormatter());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Sets the partner section's visibility right away from the current kind, because the
            // spinner observer that also toggles it runs only after the asynchronous kind load.
            OrmLoyaltyCardKind loyatlyCardKind = getLoyatlyCardKind();
            if (loyatlyCardKind != null && loyatlyCardKind.isPersonalized()) {
                tvPartner.setVisibility(View.VISIBLE);
                tvPartnerName.setVisibility(View.VISIBLE);
                llPartnerInfo.setVisibility(View.VISIBLE);
            } else {
                tvPartner.setVisibility(View.GONE);
                tvPartnerName.setVisibility(View.GONE);
                llPartnerInfo.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        // Only an OK result is read as a selection. Any other result is checked for an "exception"
        // entry to report.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_CHECK_PICK_PARTNER: {
                    // The selection screen returns the partner under "object". An OK result
                    // without one shows a snackbar and keeps the current partner.
                    final OrmPartner partner = data.unsafeGet("object");
                    if (partner == null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, Snackbar.LENGTH_LONG).show();
                    } else {
                        // Swapping the partner and refreshing rebinds every partner field and
                        // contact placeholder to the picked partner.
                        setPartner(partner);

                        refreshUi();
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // A non-OK result without an "exception" entry is ignored. An error is shown in an
            // alert only while the activity exists and is neither paused nor finishing, matching
            // the save error handling.
            Throwable error = data.unsafeGet("exception");
            if (error != null) {
                if (getOrmActivity() == null || getOrmActivity().isPaused() || getOrmActivity().isFinishing()) {
                    error.printStackTrace();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(error));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        }
    }
    //endregion
    //endregion
}
