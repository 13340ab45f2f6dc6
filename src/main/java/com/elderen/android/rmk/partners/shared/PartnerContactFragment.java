/*
 * Shows and edits one contact entry of a partner in a dialog: the partner comes from the parent's
 * "object" value and the entry is picked from its contact list by the "position" argument set in
 * newInstance. Views bind to the entry's fields through model observables: owner (always
 * read-only), type, kind and the contact text. Kinds are filtered by the selected type, so
 * changing the type clears the text, reloads kinds when the chosen kind no longer fits, rebuilds
 * the toolbar menu and switches a phone mask on or off. The toolbar menu offers one action per
 * type (dial, map, email, browser) that passes the entry's text to another app through an intent.
 * The editable fields are enabled only when the partner DAO's canEdit allows it.
 */
package com.elderen.android.rmk.partners.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.watchers.MaskTextWatcher;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <h4 class="tag">Fragment for showing partner contact information.</h4>
 *
 */
public class PartnerContactFragment extends OrmDialogFragment {

    /**
     * Only the index is stored; the partner itself is looked up later from the parent's "object"
     * value.
     */
    public static PartnerContactFragment newInstance(int position) {
        final Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "position", position);

        final PartnerContactFragment fragment = new PartnerContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Get partner.
     */
    private OrmPartner getPartner() {
        return (OrmPartner) getParentValue("object");
    }

    /**
     * Get index of contact item.
     */
    private int getPosition() {
        // A missing argument yields -1, which getContactItem treats as no entry.
        return getValue("position", -1);
    }

    /**
     * Get contact item from specified index.
     */
    private OrmContactInformation getContactItem() {
        // Returns null when the position is negative or the parent holds no partner; otherwise the
        // entry at that index of the partner's contact list.
        final int position = getPosition();
        if (position < 0) {
            return null;
        }
        final OrmPartner partner = getPartner();
        if (partner != null) {
            return partner.getContactItemList().get(position);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_partner_contact_item, container, false);
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Get views.
        final OrmEditTextView etPartner = root.findViewById(R.id.et_partner);
        final OrmSpinnerView spContactType = root.findViewById(R.id.sp_contact_type);
        final OrmSpinnerView spContactKind = root.findViewById(R.id.sp_contact_kind);
        final OrmEditTextView etContactView = root.findViewById(R.id.et_contact_view);

        // Adjust dialog soft input mode.
        final OrmActivity activity = getOrmActivity();
        if (activity != null) {
            // Keeps the soft keyboard hidden when the dialog opens; the mode is applied to the
            // host activity's window.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Get selected contact item.
        final OrmContactInformation contactInformation = getContactItem();
        // Without a contact entry the dialog stays unbound: no toolbar setup, no field bindings
        // and no enabled-state changes.
        if (contactInformation == null) {
            return;
        }

        // Customize actions bar.
        final Toolbar tbToolbar = root.findViewById(R.id.toolbar);
        tbToolbar.setTitle(R.string.register_contact_information);
        tbToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // The back arrow dismisses the fragment, and a tap on the toolbar body dismisses the
        // dialog too.
        tbToolbar.setNavigationOnClickListener(v -> dismiss());
        tbToolbar.setOnClickListener(v -> getDialog().dismiss());

        //Add action button.
        inflateOptionMenu(tbToolbar);

        // A SQLException from the DAO lookup used for canEdit is only printed, which skips the
        // setEnabled calls at the end of this block.
        try {
            // Masked text watcher.
            final MaskTextWatcher phoneMaskTextWatcher = new MaskTextWatcher("+# ### ### ## ##");

            // Register model observers on views.
            etPartner.register(new OrmPolymorphicModelObservable(contactInformation, "owner_type", "owner_id"), null, null);

            // Contact type spinner adapter.
            final OrmListSpinnerAdapter contactTypeAdapter = new OrmListSpinnerAdapter<OrmContactType>(getActivity(), OrmContactType.class);
            contactTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmContactType>>() {
                @Override
                public List<OrmContactType> select(List<OrmContactType> baseList) {
                    // The incoming base list is ignored; the spinner always offers every
                    // OrmContactType value.
                    final List<OrmContactType> list = OrmEnumeration.enumListByType(OrmContactType.class);
                    return list;
                }
            });
            contactTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmContactType>());
            // The adapter and the "type" binding are attached only after the reload completes;
            // onError is empty, so a failed load leaves the spinner without an adapter.
            contactTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Set spinner adapter.
                    spContactType.setAdapter(new OrmNothingSelectedSpinnerAdapter(contactTypeAdapter, getActivity(), OrmContactType.class));
                    // Register model observer on spinner view.
                    spContactType.register(new OrmModelObservable(contactInformation, "type"), (oldValue, newValue) -> {
                        // Clear value.
                        contactInformation.setView("");

                        // Get current selected contact type.
                        final OrmContactType contactType = (OrmContactType) spContactType.getValue();
                        // Kinds reload only when none is chosen or the chosen kind belongs to
                        // another type. For example, with a Phone kind selected and the type
                        // switched to Email, the kind list is reloaded for Email; re-selecting the
                        // same type keeps the kind.
                        final OrmContactKind contactKind = (OrmContactKind) spContactKind.getValue();
                        if (contactKind == null || !contactKind.getType().equals(contactType)) {
                            // Reload contact kind spinner.
                            spContactKind.refresh().subscribe(new DisposableReloadObserver());
                        }

                        // Rebuilds the menu so the action icon matches the newly selected type.
                        inflateOptionMenu(tbToolbar);

                        // If contact type is phone then add listener that apply phone mask to text view.
                        if (contactType != null && contactType.equals(OrmContactType.Phone)) {
                            // Removing before adding means re-selecting Phone never attaches the
                            // mask watcher twice.
                            etContactView.removeTextChangedListener(phoneMaskTextWatcher);
                            etContactView.addTextChangedListener(phoneMaskTextWatcher);
                        } else {
                            etContactView.removeTextChangedListener(phoneMaskTextWatcher);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });

            // Contact kind spinner adapter.
            final OrmListSpinnerAdapter contactKindAdapter = new OrmListSpinnerAdapter<OrmContactKind>(getActivity(), OrmContactKind.class);
            contactKindAdapter.setSelectStatement(new OrmSelectStatement<List<OrmContactKind>>() {
                @Override
                public List<OrmContactKind> select(List<OrmContactKind> baseList) throws Exception {
                    // Get current selected contact type.
                    final OrmContactType contactType = (OrmContactType) spContactType.getValue();
                    // Until a type is chosen, the kind spinner offers nothing.
                    if (contactType == null) {
                        return new ArrayList<>();
                    }

                    // Create query on contact kinds.
                    final QueryBuilder builder =
                            ProjectHelper.instance()
                                    .getDao(OrmContactKind.class)
                                    .queryBuilder();
                    builder.orderBy("search_name", true).query();

                    // Set selection conditions belongs to current contact type.
                    builder.where().eq("deleted", false).and().eq("type", contactType);
                    // Execute query.
                    final List list = builder.query();
                    // A null query result becomes an empty list, so the adapter never receives
                    // null.
                    return list != null ? list : new ArrayList<>();
                }
            });
            contactKindAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmContactKind>());
            // The kind spinner is bound to the "kind" field only after its first load; load errors
            // are swallowed as for the type spinner.
            contactKindAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Set spinner adapter.
                    spContactKind.setAdapter(new OrmNothingSelectedSpinnerAdapter(contactKindAdapter, getActivity(), OrmContactKind.class));
                    // Register model observer on spinner view.
                    spContactKind.register(new OrmModelObservable(contactInformation, "kind"), null, null);
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });

            // Register model observer on text view.
            etContactView.register(new OrmModelObservable(contactInformation, "view"), null, new OrmStringFormatter());

            // Attaches the mask at start for an entry that is already a phone; the type callback
            // handles later changes.
            if (contactInformation.getType() != null && contactInformation.getType().equals(OrmContactType.Phone)) {
                etContactView.addTextChangedListener(phoneMaskTextWatcher);
            }

            // Editing is allowed only when the partner may be edited.
            final boolean enabled = ((PartnerDao) ProjectHelper.instance()
                    .getDao(OrmPartner.class)).canEdit(getPartner());
            // The owner field is always read-only; the other three follow canEdit for the current
            // partner.
            etPartner.setEnabled(false);
            spContactKind.setEnabled(enabled);
            spContactType.setEnabled(enabled);
            etContactView.setEnabled(enabled);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Request focus to fragment's root view.
        root.requestFocus();
    }

    /**
     * Inflate menu with action, that depends on current selected contact type.
     */
    private void inflateOptionMenu(Toolbar toolbar) {
        // The menu depends on the entry's stored type, not on the spinner directly; with no entry
        // the existing menu is left unchanged.
        final OrmContactInformation contactItem = getContactItem();
        if (contactItem == null) {
            return;
        }

        // Clear menu.
        toolbar.getMenu().clear();
        // Get type value.
        final OrmContactType contactType = contactItem.getType();
        if (contactType != null) {
            //Add action button.
            if (contactType.equals(OrmContactType.Phone)) {
                // Item ids 1 to 4 select the matching case in the click listener below; titles are
                // null, so only the icon is shown.
                MenuItem actionCall = toolbar.getMenu().add(0, 1, 0, null);
                actionCall.setIcon(R.drawable.ic_action_call);
                actionCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (contactType.equals(OrmContactType.Address)) {
                MenuItem actionMap = toolbar.getMenu().add(0, 2, 0, null);
                actionMap.setIcon(R.drawable.ic_action_location);
                actionMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (contactType.equals(OrmContactType.Email)) {
                MenuItem actionEmail = toolbar.getMenu().add(0, 3, 0, null);
                actionEmail.setIcon(R.drawable.ic_action_email);
                actionEmail.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (contactType.equals(OrmContactType.Web)) {
                MenuItem actionPhone = toolbar.getMenu().add(0, 4, 0, null);
                actionPhone.setIcon(R.drawable.ic_action_open_in_browser);
                actionPhone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Set click listener on menu.
        toolbar.setOnMenuItemClickListener(item -> {
            clearFocus();

            // Handle navigation home.
            switch (item.getItemId()) {
                // Home is handled before the empty-text check, so dismissing works even when no
                // contact text is set.
                case android.R.id.home: {
                    dismiss();
                    return true;
                }
            }

            // Get contact view.
            final String contactView = contactItem.getView();
            // Every action needs the contact text; when it is null or empty a toast is shown and
            // the click is reported as unhandled.
            if ((contactView == null) || contactView.isEmpty()) {
                Toast.makeText(getActivity(), R.string.msg_contact_view_not_defined, Toast.LENGTH_LONG).show();
                return false;
            }

            // Create intent.
            try {
                switch (item.getItemId()) {
                    case 1: {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactView));
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                        return true;
                    }
                    case 2: {
                        // Builds a geo URI whose query is the address text, asking a map app to
                        // search for that address.
                        String uri = "geo:0,0?q=" + contactView;
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(mapIntent);
                        return true;
                    }
                    case 3: {
                        // Uri.fromParts builds a mailto URI with the text as the address; the
                        // chooser lets the user pick an email app.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", contactView, null));
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.action_email)));
                        return true;
                    }
                    case 4: {
                        String url = contactView;
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                        return true;
                    }
                }
            } catch (ActivityNotFoundException e) {
                // No app can handle the intent: the trace is printed, a toast shown, and the click
                // reported as unhandled.
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.msg_activity_not_found, Toast.LENGTH_LONG).show();
                return false;
            }
            // Any other item id is reported as unhandled.
            return false;
        });
    }
}
