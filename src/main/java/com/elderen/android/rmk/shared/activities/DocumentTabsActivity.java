/*
 * Shows a document given by a subclass, which also supplies the tab titles, the tab fragments and
 * the menu. onCreate closes the screen when there is no document; otherwise it titles the toolbar
 * and builds a ViewPager2 with one tab per title. Fragments are created once per position and
 * cached in the activity values, so the pager, save() and back handling share the same instances.
 * The write items check the DAO's canEdit, then save() validates the first tab and the DAO, writes
 * only a dirty document and schedules its sync. Back lets each tab's fragment consume it before
 * the screen closes with RESULT_CANCELED.
 */
package com.elderen.android.rmk.shared.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.sql.SQLException;

/**
 * A document in tabs, the first of which holds its details: written from the menu when its DAO
 * lets it be edited, handed back by exit().
 *
 * @param <T> the document type
 */
public abstract class DocumentTabsActivity<T extends OrmDocument> extends OrmActivity {

    /**
     * Set by every save() and read by the menu handler right after it, because a failed validation
     * is reported through this flag and not by an exception.
     */
    private boolean saveFailed;

    /**
     * May return null; onCreate then shows a message and finishes.
     */
    protected abstract T getDocument();

    /**
     * One string resource per tab; the array length is the tab count, and back handling iterates
     * over it.
     */
    protected abstract int[] getTabTitles();

    /**
     * save() validates the fragment at position 0.
     */
    protected abstract OrmFragment createTabFragment(int position);

    protected abstract int getMenuResource();

    /** Hands the document back with RESULT_OK. */
    @Override
    public abstract void exit();

    /** Called after the layout is set, before the document is read. */
    protected void prepareDocument() {
    }

    /**
     * The tab the pager opens on, read from the activity values under "tabIndex", 0 when absent.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    /**
     * The tab's fragment, kept in the activity values so that save() reaches the one shown.
     */
    private OrmFragment getFragment(int position) {
        // Keys are "fragment:" plus the position, e.g. "fragment:1" for the second tab.
        OrmFragment fragment = getValue("fragment:" + position);
        if (fragment == null) {
            fragment = createTabFragment(position);
            fragment.setRetainInstance(true);
            setValue("fragment:" + position, fragment);
        }
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private ModelDao<T> getDocumentDao() throws SQLException {
        // The DAO is looked up by the document's runtime class, so a subclass document gets its
        // own DAO.
        return ProjectHelper.instance().getDao((Class<T>) getDocument().getClass());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Runs before the null check, so a subclass can obtain its document here.
        prepareDocument();
        if (getDocument() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            // Returning stops the rest of the setup, which reads the document.
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getDocument(), getString(R.string.format_new, getDocument().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        int[] tabTitles = getTabTitles();
        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Hands the pager the cached instance rather than a new one.
                return getFragment(position);
            }

            @Override
            public int getItemCount() {
                // The titles are read once here; the tab count does not change for the life of the
                // screen.
                return tabTitles.length;
            }
        });
        viewPager2.setCurrentItem(getTabIndex());
        // Keeping as many offscreen pages as there are tabs keeps every tab's page created while
        // another is shown, e.g. all 3 of 3 tabs.
        viewPager2.setOffscreenPageLimit(tabTitles.length);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Each tab's label is the title resource at its position.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> tab.setText(tabTitles[position])).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResource(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (menuItemId == R.id.action_make_writed || menuItemId == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                // A document the DAO refuses to let be edited gets a message and is not validated
                // or written.
                if (!getDocumentDao().canEdit(getDocument())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                save();
                // save() has already shown the failing reason, so the screen stays as it is.
                if (saveFailed)
                    return true;
                // Write-and-exit leaves through exit(); a plain write stays and confirms with a
                // message.
                if (menuItemId == R.id.action_make_writed_and_exit)
                    exit();
                else
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                // Any exception from the DAO lookup, the edit check, save() or exit() ends here as
                // an error dialog carrying its message, and the screen stays open.
                ex.printStackTrace();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                dialogBuilder.show();
            }
            return true;
        } else if (menuItemId == R.id.action_exit) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // Tabs are asked in order and the first fragment returning true consumes the press;
        // getFragment creates any tab fragment not yet made.
        for (int i = 0; i < getTabTitles().length; i++) {
            if (getFragment(i).onBackPressed())
                return;
        }
        // Nothing is written on this path, and the caller gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Writes the document when it changed, after its details and its DAO accept it.
     */
    @Override
    public void save() throws SQLException {
        // The details fragment is checked first and the DAO only if it passes, so the message
        // shows the first failing reason.
        OrmValueValidator.ValidationResult validationResult = getFragment(0).validate();
        ModelDao<T> dao = getDocumentDao();
        if (validationResult.isSuccess())
            validationResult = dao.validate(getDocument());
        saveFailed = !validationResult.isSuccess();
        if (saveFailed) {
            // An indefinite snackbar stays until dismissed, so the reason remains visible while
            // the user corrects the document.
            Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        // An unchanged document is neither written nor scheduled for sync, and saveFailed stays
        // false, so the menu still reports a successful write.
        if (getDocument().isDirty()) {
            dao.createOrUpdate(getDocument());
            SyncJob.schedule(getDocument());
        }
    }
}
