/*
 * Shows the partner's contact-information items as a three-column table and keeps the table in
 * step with that list. The adapter's select statement returns the partner's live contact list,
 * taken from the activity's "object" value, so each reload reflects additions and removals made
 * here or in the item dialog. onResume attaches a field observer that refreshes one row and a list
 * observer that attaches or detaches that field observer as items come and go. Adding, clicking
 * and deleting all edit the partner's list directly, and the activity's save() calls validate()
 * before writing.
 */
package com.elderen.android.rmk.partners.partner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.shared.PartnerContactFragment;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class PartnerContactListFragment extends OrmGridFragment<OrmContactInformation> {

    public OrmPartner getPartner() {
        // Reads the parent activity's value store, so this is the same partner object the activity
        // saves.
        return (OrmPartner) getParentValue("object");
    }
    
    private OrmKeyValueObserver<OrmContactInformation, Object> contactItemFieldObserver = new OrmKeyValueObserver<OrmContactInformation, Object>() {
        @Override
        public void onChange(OrmContactInformation observable, String key, Object oldValue, Object newValue) {
            // Refreshes only the row holding the changed item; the adapter's position is cast to
            // int for the notify call.
            getAdapter().notifyItemChanged((int)getAdapter().getItemPosition(observable));
        }
    };

    private ObservableList.ListObserver<OrmContactInformation> contactItemListObserver = new ObservableList.ListObserver<OrmContactInformation>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmContactInformation>> changeList) {
            for (ObservableList.Change<OrmContactInformation> change : changeList) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmContactInformation>> changeList) {
            for (ObservableList.Change<OrmContactInformation> change : changeList) {
                // New items get the field observer so their later edits refresh their row; a full
                // reload follows because an insert shifts the positions.
                registerObserver(change.value, contactItemFieldObserver);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmContactInformation>> changeList) {
            for (ObservableList.Change<OrmContactInformation> change : changeList) {
                // Removed items stop reporting field changes before their rows are dropped; a
                // reload then realigns the remaining rows.
                unregisterObserver(change.value, contactItemFieldObserver);

                getAdapter().notifyItemRemoved(change.index);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Columns 0, 1 and 2 show type, kind and view text, each using the unavailable string as
        // its fallback.
        OrmListRecyclerAdapter<OrmContactInformation> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmContactInformation.class);
        adapter.setViewFactory(new TableViewFactory<OrmContactInformation>() {
            @Override
            public String getColumnValue(Context context, OrmContactInformation object, int column) {
                switch (column) {
                    case 0 -> {
                        return StringHelper.toString(object.getType(), R.string.unavailable);
                    }
                    case 1 -> {
                        return StringHelper.toString(object.getKind(), R.string.unavailable);
                    }
                    case 2 -> {
                        return StringHelper.toString(object.getView(), R.string.unavailable);
                    }
                    default -> {
                        return null;
                    }
                }
            }

            @Override
            public int getColumnCount() {
                return 3;
            }
        });
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmContactInformation>() {
            @Override
            public void onClick(OrmContactInformation object, View view, int position) {
                // The row position is used as the item's index in the partner's contact list,
                // which holds because sorting is off and the select statement returns that list as
                // it is.
                PartnerContactFragment userEmailFragment = PartnerContactFragment.newInstance(position);
                showDialog(userEmailFragment);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmContactInformation>>() {
            @Override
            public List<OrmContactInformation> select(List<OrmContactInformation> list) {
                // The incoming list is ignored, so the table always mirrors the partner's current
                // contacts.
                return getPartner().getContactItemList();
            }
        });
        adapter.setSortingStatement(new OrmListSortStatement<OrmContactInformation>() {
            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0 -> { return getString(R.string.enum_contact_type); }
                    case 1 -> { return getString(R.string.catalog_contact_kind); }
                    case 2 -> { return getString(R.string.field_view); }
                    default -> { return null; }
                }
            }

            @Override
            public List<OrmContactInformation> sort(List<OrmContactInformation> list) {
                // Returns the list in its own order; together with the disabled sorting, this
                // keeps each row position equal to the list index used by the dialogs.
                return list;
            }
        });

        adapter.getSortingStatement().setEnabled(false);

        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_account_card_details)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.register_contact_information_plural));
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });
        // Deleting removes the selected items from the partner's list itself; the list observer's
        // onRemove then updates the table.
        setActionModeAdapter(new DeleteActionAdapter(() -> getPartner().getContactItemList().removeAll(getSelectedItems())));

        addAction(new OrmAction() {
            @Override
            public void onActionClicked() {
                // A new item gets a random UUID and the partner as owner before it is added.
                // Adding it fires onInsert, and indexOf finds its position for the dialog that
                // opens.
                OrmContactInformation contactInformation = new OrmContactInformation();
                contactInformation.setId(UUID.randomUUID());
                contactInformation.setOwner(getPartner());
                getPartner().getContactItemList().add(contactInformation);

                PartnerContactFragment userEmailFragment = PartnerContactFragment.newInstance(getPartner().getContactItemList().indexOf(contactInformation));
                showDialog(userEmailFragment);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The card grid goes inside the table layout's content container and takes the fragment's
        // enabled state.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);

        View detailView_gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        detailView_gridView.setEnabled(isEnabled());
        ((ViewGroup)rootView.findViewById(R.id.content_container)).addView(detailView_gridView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are attached on every resume; the casts choose the overloads that take the
        // list itself and the list as an Observable.
        registerObserver((List) getPartner().getContactItemList(), (Object) contactItemFieldObserver);
        registerObserver((Observable) getPartner().getContactItemList(), (Object) contactItemListObserver);
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Drops focus from the focused field before validation runs.
        if (getView() != null) {
            View focusedView = getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        try {
            ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);
            // Unlike save(), this checks every item, including clean items and ones with empty
            // view text, and returns the first failure. An exception is only printed, and the
            // result then reports success.
            for (OrmContactInformation contactInformation : getPartner().getContactItemList()) {
                OrmValueValidator.ValidationResult validationResult = contactInformationDao.validate(contactInformation);
                if (!validationResult.isSuccess()) {
                    return validationResult;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

}
