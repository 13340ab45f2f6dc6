/*
 * Edits one partner record and its contact-information rows in two tabs, then validates, writes
 * and syncs the changes. onCreate reads the partner from the activity's value store under "object"
 * and builds a two-page ViewPager2 whose fragments are created on first request and kept in that
 * same store, so save() and handleBackPressed() can reach them. The write menu actions and the
 * save button of the back-press dialog each check PartnerDao.canEdit, call save(), and go on only
 * when the saved flag is true. exit() hands the partner back to the caller with RESULT_OK.
 */
package com.elderen.android.rmk.partners.partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.common.collect.Collections2;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PartnerActivity extends OrmActivity implements SyncServiceCallbackListener {

    // True when the last save() passed every validation and reached the write step.
    private boolean saved;

    private OrmPartner getPartner() {
        // onCreate finishes the activity when this is null, so every later caller treats the
        // partner as present.
        return (OrmPartner) getValue("object");
    }

    private int getTabIndex() {
        // Page shown first; 0, the partner detail page, when no "tabIndex" value was passed.
        return getValue("tabIndex", 0);
    }

    private PartnerDetailFragment getPartnerDetailFragment() {
        // Held in the value store rather than a field so the pager adapter and save() reach the
        // same instance.
        return (PartnerDetailFragment) getValue("partnerDetailFragment");
    }

    private void setPartnerDetailFragment(PartnerDetailFragment value) {
        setValue("partnerDetailFragment", value);
    }

    private PartnerContactListFragment getPartnerContactListFragment() {
        return (PartnerContactListFragment) getValue("partnerContactListFragment");
    }

    private void setPartnerContactListFragment(PartnerContactListFragment value) {
        setValue("partnerContactListFragment", value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Nothing can be shown or saved without a partner, so the activity closes before any view
        // is built.
        if (getPartner() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The second argument is the fallback text, built from the format_new string and the
            // partner's canonical name.
            getSupportActionBar().setTitle(StringHelper.toString(getPartner(), getString(R.string.format_new, getPartner().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the detail page and 1 the contact list; an instance already in the
                // value store is reused, so the fragment save() validates is the one on screen.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        PartnerDetailFragment partnerDetailFragment = getPartnerDetailFragment();
                        if (partnerDetailFragment == null) {
                            partnerDetailFragment = new PartnerDetailFragment();
                            partnerDetailFragment.setRetainInstance(true);
                            setPartnerDetailFragment(partnerDetailFragment);
                        }
                        fragment = partnerDetailFragment;
                        break;
                    case 1:
                        PartnerContactListFragment partnerContactListFragment = getPartnerContactListFragment();
                        if (partnerContactListFragment == null) {
                            partnerContactListFragment = new PartnerContactListFragment();
                            partnerContactListFragment.setRetainInstance(true);
                            setPartnerContactListFragment(partnerContactListFragment);
                        }
                        fragment = partnerContactListFragment;
                        break;
                }
                return fragment;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        viewPager2.setCurrentItem(getTabIndex());
        // With the limit at the page count (2), both pages are created at once even if the user
        // never opens the contact tab. save() and handleBackPressed() call into both fragments and
        // would otherwise meet a null contact-list fragment.
        viewPager2.setOffscreenPageLimit(viewPager2.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Titles follow the page positions; a position without a case leaves the title null,
            // and the unavailable string is passed as its fallback.
            new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_partner);
                        break;
                    case 1:
                        title = getResources().getString(R.string.register_contact_information_plural);
                        break;
                }
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.partner_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else if (menuItemId == R.id.action_make_writed) {
            // Drops focus from any field being edited before the edit check and the save run.
            clearFocus();
            try {
                // A refused edit stops here with a message, and nothing is validated or written.
                if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(getPartner())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                // save() has already shown the reason for a failed validation, so only the success
                // message is skipped.
                if (!saved) return true;
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                dialogBuilder.show();
            }
            return true;
        } else if (menuItemId == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(getPartner())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                if (!saved) return true;
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                dialogBuilder.show();
            }
            return true;
        } else if (menuItemId == R.id.action_exit) {
            // Leaves without saving but still returns RESULT_OK and the partner through exit();
            // errors are only printed.
            try {
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void handleBackPressed() {
        // Each fragment may consume the back press first; because of the short-circuit, the
        // contact list is asked only when the detail page declined.
        if (getPartnerDetailFragment().onBackPressed() || getPartnerContactListFragment().onBackPressed()) return;
        OrmPartner partner = getPartner();
        // Changes are pending when the partner or any one of its contact items is dirty; the loop
        // stops at the first dirty item.
        boolean isDirty = partner.isDirty();
        if (!isDirty) {
            for (OrmContactInformation contactInformation : partner.getContactItemList()) {
                if (contactInformation.isDirty()) {
                    isDirty = true;
                    break;
                }
            }
        }
        if (isDirty) {
            // Three outcomes: save repeats the write-and-exit flow, don't save closes with
            // RESULT_CANCELED, and cancel (null listener) only dismisses the dialog.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
            dialogBuilder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(partner)));
            dialogBuilder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(partner)));
            dialogBuilder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    if (!((PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class)).canEdit(getPartner())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    save();
                    if (!saved) return;
                    exit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this, R.style.DialogStyle);
                    dialogBuilder2.setTitle(R.string.error);
                    dialogBuilder2.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    dialogBuilder2.setNeutralButton(R.string.action_ok, null);
                    dialogBuilder2.show();
                }
            });
            dialogBuilder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            dialogBuilder.setNeutralButton(R.string.action_cancel, null);
            dialogBuilder.show();
        } else {
            // Nothing changed, so the activity closes without a result object.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Save Activity
     */
    @Override
    public void save() throws SQLException {
        // Validation runs in four steps, each stopping at the first failure with an indefinite
        // snackbar: the detail fragment, the contact-list fragment, PartnerDao for the partner,
        // and ContactInformationDao for the filtered contacts.
        saved = false;
        OrmValueValidator.ValidationResult validationResult = getPartnerDetailFragment().validate();
        if (!validationResult.isSuccess()) {
            Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        validationResult = getPartnerContactListFragment().validate();
        if (!validationResult.isSuccess()) {
            Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        try {
            PartnerDao partnerDao = (PartnerDao)ProjectHelper.instance().getDao(OrmPartner.class);
            ContactInformationDao contactInformationDao = (ContactInformationDao)ProjectHelper.instance().getDao(OrmContactInformation.class);

            OrmPartner partner = getPartner();
            validationResult = partnerDao.validate(partner);
            if (!validationResult.isSuccess()) {
                Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            // Only contacts that have view text and are dirty are checked and written. Of three
            // items (a new one with empty view, an unchanged one and an edited one), only the
            // edited one passes.
            List<OrmContactInformation> contactInformationItemList = new OrmCollection<>(Collections2.filter(partner.getContactItemList(), contactInformation -> contactInformation.getView() != null && !contactInformation.getView().isEmpty() && contactInformation.isDirty()));
            for (OrmContactInformation contactInformation : contactInformationItemList) {
                validationResult = contactInformationDao.validate(contactInformation);
                if (!validationResult.isSuccess()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
                    return;
                }
            }

            // Collects every object written here so that one sync job covers all of them.
            List<OrmModel> modelList = new ArrayList<>();
            if (partner.isDirty()) {
                // The partner is written only when it is dirty, so a save that changed only
                // contacts leaves its row untouched.
                partnerDao.createOrUpdate(partner);
                modelList.add(partner);
            }
            if (!contactInformationItemList.isEmpty()) {
                List<OrmContactInformation> contactItemList = new ArrayList<>();
                for (OrmContactInformation item : contactInformationItemList) {
                    // Only items still dirty at this point go into the single batch createOrUpdate
                    // call.
                    if (item.isDirty()) contactItemList.add(item);
                }
                if (!contactItemList.isEmpty()) {
                    contactInformationDao.createOrUpdate(contactItemList);
                    modelList.addAll(contactItemList);
                }
            }

            // When nothing was dirty, no write or sync happens, yet saved still becomes true, so
            // callers go on to exit or report success.
            if (!modelList.isEmpty()) {
                SyncJob.schedule(modelList.toArray(new OrmModel[modelList.size()]));
            }
            saved = true;
        } catch (SQLException ex) {
            // SQLException passes through unchanged; any other exception is wrapped in a
            // RuntimeException, which every caller's catch (Exception) also handles.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Exit Activity
     */
    @Override
    public void exit() throws SQLException {
        // Puts the edited partner back under "object" in the result extras, the same key onCreate
        // reads it from.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getPartner());
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
