/*
 * Shows one serial-number record in an editable form and handles saving it, leaving with or
 * without saving, and the unsaved-changes prompt. The record is read under the "object" key, and
 * the form fragment is stored under "serialNumberFragment" so a recreated pager gets the same
 * instance back. Saving runs in a fixed order: the fragment's field checks, then the DAO's own
 * validation, then the write, the title refresh and a sync job. Each save path checks canEdit
 * first and shows any failure in an error dialog. On leaving, the result is either RESULT_OK with
 * the record in the extras or RESULT_CANCELED.
 */
package com.elderen.android.rmk.serialnumbers.serialnumber;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;

public class SerialNumberActivity extends OrmActivity implements SyncServiceCallbackListener
{
    // ****************************************** Members *************************************************************************************************************************************

    private OrmSerialNumber getSerialNumber()
    {
    	// May be null. onCreate checks for this before any view is built.
    	return (OrmSerialNumber)getValue("object");
    }

	private int getTabIndex()
	{
		// Falls back to the first tab when no index was stored. With only one page, this is in
		// practice always 0.
		return getValue("tabIndex", 0);
	}

	private SerialNumberDetailFragment getSerialNumberFragment()
	{
		// Null until the pager first asks for page 0. handleBackPressed and save call methods on
		// it without a null check.
		return (SerialNumberDetailFragment)getValue("serialNumberFragment");
	}

	private void setSerialNumberFragment(SerialNumberDetailFragment serialNumberFragment)
	{
		setValue("serialNumberFragment", serialNumberFragment);
	}

    // ************************************ Android overrides *********************************************************************************************************************************

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Without a record there is nothing to bind. The activity shows a toast and finishes, and
        // the return skips toolbar and pager setup.
        if(getSerialNumber() == null)
        {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            // The title is the record's text form, with the unavailable string as the second
            // argument. save repeats this so a renamed record updates the title.
            getSupportActionBar().setTitle(StringHelper.toString(getSerialNumber(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // The adapter has a single page, the detail form.
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @Override public int getItemCount()
            {
                return 1;
            }

            @Override public Fragment createFragment(int position)
            {
            	if(position == 0)
				{
					// Reusing the stored fragment keeps handleBackPressed and save pointed at the
					// form the user is actually editing.
					SerialNumberDetailFragment fragment = getSerialNumberFragment();
					if(fragment == null)
					{
						fragment = new SerialNumberDetailFragment();
						// Retaining the instance lets the same fragment object survive
						// configuration changes alongside the stored reference.
						fragment.setRetainInstance(true);
						setSerialNumberFragment(fragment);
					}
					return fragment;
				}
                // Unreachable while getItemCount returns 1.
                return null;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the page count (1), so the form page is kept alive rather than dropped
        // when off screen.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The layout may have no tab strip, and the mediator is only attached when it does.
        if(tabLayout != null)
        {
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String tabLabel = null;
                if(position == 0) tabLabel = getResources().getString(R.string.catalog_serial_number);
                // Only position 0 gets a label. Any other position would pass null with the
                // unavailable string.
                tab.setText(StringHelper.toString(tabLabel, R.string.unavailable));
            });
            tabLayoutMediator.attach();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.serial_number_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            // The toolbar's up arrow goes through the back dispatcher instead of calling finish.
            // This way it takes the same route as the system back key.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        if(id == R.id.action_make_writed)
        {
            // Focus is cleared first so an in-progress edit in the focused field reaches the
            // record before it is checked and saved.
            clearFocus();
            try
            {
                // The permission check comes before save. When editing is prohibited, a snackbar
                // is shown and the item is still reported as handled.
                if(!((SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class)).canEdit(getSerialNumber()))
                {
                    Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG);
                    snackbar.show();

                    return true;
                }
                save();

                Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG);
                snackbar.show();
            } catch(Exception e)
            {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }

        if(id == R.id.action_make_writed_and_exit)
        {
            clearFocus();
            try
            {
                if(!((SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class)).canEdit(getSerialNumber()))
                {
                    Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG);
                    snackbar.show();

                    return true;
                }
                save();
                // exit runs only after save returned normally. A failed save leaves the activity
                // open with the error dialog.
                exit();
            } catch(Exception e)
            {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }

            return true;
        }

        if(id == R.id.action_exit)
        {
            try
            {
                // exit only sets RESULT_OK with the current record and finishes, without saving,
                // so unsaved edits are discarded on this path.
                exit();
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ******************************************* Logic ***************************************************************************************************************************************

    @Override public void handleBackPressed()
    {
        // The fragment gets the first chance to consume back. If it returns true, nothing else
        // happens.
        if(getSerialNumberFragment().onBackPressed())
    		return;

        OrmSerialNumber serialNumber = getSerialNumber();
        // Only a dirty record triggers the three-way prompt. An unchanged record leaves straight
        // away as cancelled.
        if(serialNumber.isDirty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(serialNumber)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(serialNumber)));
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try
                {
                    // Same guard as the menu actions. When editing is prohibited, the snackbar is
                    // shown and the activity stays open.
                    if(!((SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class)).canEdit(serialNumber))
                    {
                        Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG);
                        snackbar.show();

                        return;
                    }
                    save();
                    exit();
                } catch(Exception e)
                {
                    e.printStackTrace();

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder2.setTitle(R.string.error);
                    builder2.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    builder2.setNeutralButton(R.string.action_ok, null);
                    builder2.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                // Discarding changes ends as RESULT_CANCELED with no extras, so the caller gets no
                // record back.
                setResult(RESULT_CANCELED);
                finish();
            });
            // The neutral button has no listener. The dialog closes and the user stays on the
            // form.
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Save.
     *
     * @throws SQLException the sql exception
     */
    @Override public void save() throws SQLException
    {
        // The form-level check (name and serial number present) runs before the DAO check. Its
        // failure is thrown outside the try, so the reason text reaches the caller unwrapped.
        OrmValueValidator.ValidationResult result = getSerialNumberFragment().validate();
        if(!result.isSuccess())
            throw new RuntimeException(result.getReason());

        try
        {
            OrmSerialNumber item = getSerialNumber();
            SerialNumberDao serialNumberDao = (SerialNumberDao)ProjectHelper.instance().getDao(OrmSerialNumber.class);
            result = serialNumberDao.validate(item);
            // This throw is inside the try, so the catch below wraps it again, reusing its
            // localized message as the new message. The caller's dialog still shows the same
            // reason text.
            if(!result.isSuccess())
                throw new RuntimeException(result.getReason());

            // One call covers both a new record and an existing one.
            serialNumberDao.createOrUpdate(item);
            if(getSupportActionBar() != null)
                getSupportActionBar().setTitle(StringHelper.toString(item, R.string.unavailable));
            // A sync job is scheduled only after a successful write. Any validation or SQL failure
            // skips it.
            SyncJob.schedule(item);
        } catch(SQLException e)
        {
            // SQLException passes through unchanged to match the declared throws clause. Every
            // other failure becomes a RuntimeException.
            throw e;
        } catch(Exception e)
        {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Exit.
     */
    @Override public void exit() throws SQLException
    {
        Bundle bundle = new Bundle();
        // The record goes back to the caller under the same "object" key this activity reads it
        // from.
        BundleHelper.put(null, bundle, "object", getSerialNumber());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
