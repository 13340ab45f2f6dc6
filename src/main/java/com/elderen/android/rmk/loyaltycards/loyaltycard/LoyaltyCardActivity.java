/*
 * Edits a loyalty card, held in the activity's value store under "object", across two ViewPager2
 * tabs: a card form and a report list. The Save and Save-and-exit menu items and the
 * unsaved-changes prompt all call process. process validates both fragments and then the DAO,
 * writes the card only when it is dirty, schedules a sync of what it wrote, and sets saved.
 * Callers call exit only when saved is true, and exit returns the card with RESULT_OK. Every other
 * way out returns RESULT_CANCELED. Both fragments are kept in the value store, so the adapter,
 * Back handling and process all reach the same instances.
 */
package com.elderen.android.rmk.loyaltycards.loyaltycard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.loyaltycards.shared.LoyaltyCardReportFragment;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardActivity extends OrmActivity {
	/**
	 * Set to false at the start of each process call and to true only when process gets past every
	 * validation. A failed validation returns normally without an exception, so callers read this
	 * flag to decide whether to leave.
	 */
	private boolean saved;

	private LoyaltyCardFragment getLoyaltyCardFragment() {
		return (LoyaltyCardFragment) this.getValue("loyaltyCardFragment");
	}

	private void setLoyaltyCardFragment(final LoyaltyCardFragment value) {
		this.setValue("loyaltyCardFragment", value);
	}

	private LoyaltyCardReportFragment getLoyaltyCardActionListFragment() {
		return (LoyaltyCardReportFragment) this.getValue("loyaltyCardActionListFragment");
	}

	private void setLoyaltyCardActionListFragment(final LoyaltyCardReportFragment value) {
		this.setValue("loyaltyCardActionListFragment", value);
	}

	/**
	 * Falls back to 0, the card-form tab, when no "tabIndex" is stored.
	 */
	private int getTabIndex() {
		return this.getValue("tabIndex", Integer.valueOf(0)).intValue();
	}

	private OrmLoyaltyCard getLoyaltyCard() {
		return (OrmLoyaltyCard) this.getValue("object");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_form);
		
		// Without a card there is nothing to edit, so the activity shows a message and finishes
		// before building any UI. The return stops the toolbar and pager setup from running.
		if (this.getLoyaltyCard() == null) {
			Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		
		// toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// action bar
		if (this.getSupportActionBar()!=null) {
			this.getSupportActionBar().setTitle(StringHelper.toString(this.getLoyaltyCard(), R.string.unavailable));
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setHomeButtonEnabled(true);
		}
		
		// view pager
		final ViewPager2 viewPager = findViewById(R.id.view_pager);
        // createFragment reuses the fragment already in the value store and creates and stores one
        // only on the first request. Later calls from Back handling and process therefore get the
        // instance the pager is showing. setRetainInstance(true) keeps each fragment across
        // configuration changes. The default branch is never reached while getItemCount returns 2,
        // because ViewPager2 only asks for positions below the item count.
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        LoyaltyCardFragment fragment = getLoyaltyCardFragment();
                        if (fragment == null) {
                            fragment = new LoyaltyCardFragment();
                            fragment.setRetainInstance(true);
                            setLoyaltyCardFragment(fragment);
                        }
                        return fragment;

                    case 1:
                        LoyaltyCardReportFragment reportFragment = getLoyaltyCardActionListFragment();
                        if (reportFragment == null) {
                            reportFragment = new LoyaltyCardReportFragment();
                            reportFragment.setRetainInstance(true);
                            setLoyaltyCardActionListFragment(reportFragment);
                        }
                        return reportFragment;

                    default:
                        return null;
                }
            }
        };
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(this.getTabIndex());
		// Setting the offscreen limit to the item count (2) keeps both pages loaded, so the report
		// fragment is created and stored even if its tab is never opened. handleBackPressed and
		// process call both fragments without a null check.
		viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
		
		// tab layout
		final TabLayout tabLayout = findViewById(R.id.tab_layout);
		if (tabLayout != null) {
			// Titles follow the same positions as createFragment: 0 is the card and 1 is the
			// reports. Any other position passes a null title to StringHelper, with the
			// unavailable string as its fallback.
			TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.catalog_loyalty_card);
                        break;
                    case 1:
                        title = getResources().getString(R.string.action_report_plural);
                        break;
                    default:
                        title = null;
                        break;
                }
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            });
			tabLayoutMediator.attach();
		}
	}
	
	// options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loyalty_card_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//команды действия
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit cancels without saving. Save writes the card but stays on screen. Save-and-exit
		// leaves only if the save succeeded. Home goes through Back handling. For both save items,
		// an SQLException is reported as a save error and any other exception as an unknown error,
		// both in a snackbar.
		int itemId = item.getItemId();
	    if (itemId == R.id.exit) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
	    }
		
		else
		    if (itemId == R.id.save) {
			    try { this.process(); }
			
			    catch (SQLException e) {
				    e.printStackTrace();
				    Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
			    }
			    
			    catch (Exception e) {
				    e.printStackTrace();
					Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_unknown_error_try_again, Snackbar.LENGTH_LONG).show();
			    }
			    
			    return true;
		    }
		
		    else
		        if (itemId == R.id.save_and_exit) {
			        try {
			            this.process();
	                    // process also returns normally when validation fails, so it is the saved
	                    // flag, not the absence of an exception, that decides whether to leave.
	                    if (this.saved) this.exit();
		            }
					
		            catch (SQLException e) {
			            e.printStackTrace();
						Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
		            }
		                    
		            catch (Exception e) {
			            e.printStackTrace();
						Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_unknown_error_try_again, Snackbar.LENGTH_LONG).show();
		            }
		                    
	                return true;
		        }
		
		    else
		        if (itemId == android.R.id.home) {
			        // Sends Up through the back dispatcher, so it is handled the same way as the
			        // system Back button.
			        this.getOnBackPressedDispatcher().onBackPressed();
			        return true;
		        }
		
		return super.onOptionsItemSelected(item);
	}
	
	//системная кнопка Назад
	@Override
	public void handleBackPressed() {
        // Each fragment gets the first chance to consume Back; the report fragment is asked only
        // when the card fragment returns false. Both fragments must already exist here.
        if (this.getLoyaltyCardFragment().onBackPressed() || this.getLoyaltyCardActionListFragment().onBackPressed()) {
            return;
		}

        OrmLoyaltyCard loyaltyCard = this.getLoyaltyCard();
		// A dirty card brings up a three-button dialog. Save exits only when process succeeds,
		// Don't-save finishes with RESULT_CANCELED, and Cancel has a null listener, so it only
		// closes the dialog. A clean card closes at once with RESULT_CANCELED.
		if (loyaltyCard.isDirty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
			builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(loyaltyCard)));
			builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(loyaltyCard)));
			builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    process();
                    if (saved) exit();
                }

                catch (SQLException e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_error_error_save_changes, Snackbar.LENGTH_LONG).show();
                }

                catch (Exception e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_unknown_error_try_again, Snackbar.LENGTH_LONG).show();
                }
            });
			builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
			builder.setNeutralButton(R.string.action_cancel, null);
			builder.show();
		}

		else {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
	}
	
    @Override
    public void process() throws SQLException {
		// Validation runs in order: card fragment, report fragment, then the DAO. The first
		// failure shows its reason in a snackbar that stays until dismissed, and returns before
		// anything is written, leaving saved false.
		this.saved = false;
		OrmValueValidator.ValidationResult result = this.getLoyaltyCardFragment().validate();
		if (!result.isSuccess()) {
			Utils.makeSnackBar(this.getCoordinatorLayout(), result.getReason(), Snackbar.LENGTH_INDEFINITE).show();
			return;
		}

		result = this.getLoyaltyCardActionListFragment().validate();
		if (!result.isSuccess()) {
			Utils.makeSnackBar(this.getCoordinatorLayout(), result.getReason(), Snackbar.LENGTH_INDEFINITE).show();
			return;
		}
			
		try {
		    final LoyaltyCardDao dao = (LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
		    final OrmLoyaltyCard loyaltyCard = getLoyaltyCard();

		    result = dao.validate(loyaltyCard);
		    if (!result.isSuccess()) {
				Utils.makeSnackBar(this.getCoordinatorLayout(), result.getReason(), Snackbar.LENGTH_INDEFINITE).show();
				return;
			}

		    // Only a dirty card is written and queued. A clean card still counts as saved even
		    // though nothing was written, and SyncJob is called only when the list holds
		    // something.
		    final List<OrmModel> models = new ArrayList<>();
		
		    // loyalty card
		    if (loyaltyCard.isDirty()) {
				dao.createOrUpdate(loyaltyCard);
			    models.add(loyaltyCard);
			}
		
		    // sync models
			if (!models.isEmpty()) SyncJob.schedule(models.toArray(new OrmModel[models.size()]));
			this.saved = true;
		}
		    
		catch (SQLException e) {
		    // SQLException is rethrown unchanged so that callers show the save-error message. Any
		    // other exception is wrapped in a RuntimeException, which callers report as an unknown
		    // error.
		    throw e;
		}
		    
		catch (Exception e) {
		    throw new RuntimeException(e);
		}
	}
	
	@Override
	public void exit() {
		Bundle bundle = new Bundle();
		// Puts the card back under "object" for the caller. Here BundleHelper.put gets a null
		// context, whereas the fiscal operation fragment passes its activity.
		BundleHelper.put(null, bundle, "object", this.getLoyaltyCard());
		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		
		this.setResult(RESULT_OK, returnIntent);
		this.finish();
	}
}
