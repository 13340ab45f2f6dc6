/*
 * Activity that edits one product unit, handed in through its value store under "object". onCreate
 * checks that the object is present, sets the title and hosts a single-page ViewPager2 whose page
 * is a detail fragment. That fragment is kept in the value store so later page creations, save and
 * back handling all reach the same instance. Menu actions save, meaning check canEdit, validate in
 * the fragment then in the DAO, call createOrUpdate and schedule a sync, and can also exit,
 * returning the object with RESULT_OK. Back goes to the fragment first, then asks about unsaved
 * changes if the object is dirty.
 */
package com.elderen.android.rmk.productunits.productunit;

import android.app.Activity;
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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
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

public class ProductUnitActivity extends OrmActivity implements SyncServiceCallbackListener {
  /**
   * May be null; onCreate finishes the activity in that case, and every later method dereferences
   * the result.
   */
  private OrmProductUnit getProductUnit() {
    return getValue("object");
  }

  /**
   * Page to open first, 0 when none was stored.
   */
  private int getTabIndex() {
    return getValue("tabIndex", 0);
  }

  /**
   * save and handleBackPressed call this without a null check, so they rely on page 0 having been
   * created.
   */
  private ProductUnitDetailFragment getProductUnitFragment() {
    return getValue("productUnitFragment");
  }

  private void setProductUnitFragment(ProductUnitDetailFragment fragment) {
    setValue("productUnitFragment", fragment);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_form);

    // With nothing to edit, the activity closes; the return stops the rest of setup from touching
    // the null object.
    if (getProductUnit() == null) {
      Toast.makeText(ProductUnitActivity.this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    if (getSupportActionBar() != null) {
      // The fallback for an unnamed object is format_new applied to the canonical name.
      getSupportActionBar().setTitle(StringHelper.toString(getProductUnit(), getString(R.string.format_new, getProductUnit().getCanonicalName())));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }

    ViewPager2 viewPager = findViewById(R.id.view_pager);
    viewPager.setAdapter(new FragmentStateAdapter(this) {
      @NonNull
      @Override
      public Fragment createFragment(int position) {
        switch (position) {
          case 0:
            ProductUnitDetailFragment fragment = getProductUnitFragment();

            // The stored fragment is reused if present. It is retained across configuration
            // changes and stored so save and back handling act on the instance the user edited.
            if (fragment == null) {
              fragment = new ProductUnitDetailFragment();
              fragment.setRetainInstance(true);

              setProductUnitFragment(fragment);
            }

            return fragment;
        }

        // Unreachable while getItemCount returns 1.
        return null;
      }

      @Override
      public int getItemCount() {
        return 1;
      }
    });

    viewPager.setCurrentItem(getTabIndex());
    // The offscreen limit equals the page count, so every page stays alive; here that is the
    // single detail page.
    viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

    TabLayout tabLayout = findViewById(R.id.tab_layout);

    // The layout may lack a tab strip, in which case the pager runs without tabs.
    if (tabLayout != null) {
      new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
        String title = null;

        switch (position) {
          case 0:
            title = getProductUnit().getCanonicalName();
            break;
        }

        // A null title shows as the unavailable string.
        tab.setText(StringHelper.toString(title, R.string.unavailable));
      }).attach();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.product_unit_detail, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      // Up navigation goes through the back dispatcher, the same path as a system back press.
      getOnBackPressedDispatcher().onBackPressed();
      return true;
    } else if (id == R.id.action_make_writed) {
      clearFocus();

      try {
        // When editing is forbidden, only a snackbar appears, nothing is written, and the item
        // still counts as handled.
        if (!ProjectHelper.instance().<ProductUnitDao, OrmProductUnit>getDao(OrmProductUnit.class).canEdit(getProductUnit())) {
          Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
          return true;
        }

        save();
        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
      } catch (Exception ex) {
        ex.printStackTrace();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.error);
        builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
        builder.setNeutralButton(R.string.action_ok, null);
        builder.show();
      }

      return true;
    } else if (id == R.id.action_make_writed_and_exit) {
      clearFocus();

      try {
        if (!ProjectHelper.instance().<ProductUnitDao, OrmProductUnit>getDao(OrmProductUnit.class).canEdit(getProductUnit())) {
          Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
          return true;
        }

        save();
        // exit runs only if save returned without throwing.
        exit();
      } catch (Exception ex) {
        ex.printStackTrace();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.error);
        builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
        builder.setNeutralButton(R.string.action_ok, null);
        builder.show();
      }

      return true;
    } else if (id == R.id.action_exit) {
      try {
        // Leaves without saving, yet exit still returns the object with RESULT_OK. Failures are
        // only printed.
        exit();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void handleBackPressed() {
    // The fragment gets the first chance; true means it consumed the back press.
    if (getProductUnitFragment().onBackPressed()) {
      return;
    }

    OrmProductUnit ormProductUnit = getProductUnit();

    // A dirty object gets three choices: Save (check, save, then exit), Don't save
    // (RESULT_CANCELED and finish) and Cancel (dialog closes, activity stays).
    if (ormProductUnit.isDirty()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
      builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(ormProductUnit)));
      builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(ormProductUnit)));
      builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
        try {
          // If editing is forbidden, the dialog closes but the activity remains, with its changes
          // still unsaved.
          if (!ProjectHelper.instance().<ProductUnitDao, OrmProductUnit>getDao(OrmProductUnit.class).canEdit(ormProductUnit)) {
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
            return;
          }

          save();
          exit();
        } catch (Exception e) {
          e.printStackTrace();

          AlertDialog.Builder error = new AlertDialog.Builder(ProductUnitActivity.this, R.style.DialogStyle);
          error.setTitle(R.string.error);
          error.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
          error.setNeutralButton(R.string.action_ok, null);
          error.show();
        }
      });
      builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
        setResult(Activity.RESULT_CANCELED);
        finish();
      });
      builder.setNeutralButton(R.string.action_cancel, null);
      builder.show();
    } else {
      // Nothing changed, so the caller gets RESULT_CANCELED with no data.
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public void save() throws SQLException {
    // Two validation stages run before any write: the fragment's form first, then the DAO. Either
    // failure throws its reason as a RuntimeException.
    OrmValueValidator.ValidationResult result = getProductUnitFragment().validate();

    if (!result.isSuccess()) {
      throw new RuntimeException(result.getReason());
    }

    try {
      OrmProductUnit ormProductUnit = getProductUnit();

      ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

      result = productUnitDao.validate(ormProductUnit);

      if (!result.isSuccess()) {
        // This exception is caught by the generic handler below and rethrown wrapped, with the
        // same message.
        throw new RuntimeException(result.getReason());
      }

      // Persists only after both checks pass. The title refresh and sync scheduling follow, so
      // they always see the stored object.
      productUnitDao.createOrUpdate(ormProductUnit);

      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(StringHelper.toString(ormProductUnit, R.string.unavailable));
      }

      SyncJob.schedule(ormProductUnit);
    } catch (SQLException ex) {
      // Database errors keep their type for callers. Anything else, including failed validation
      // and failures from the title refresh or sync scheduling, becomes a RuntimeException
      // carrying the original message and cause.
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  public void exit() throws SQLException {
    Bundle bundle = new Bundle();
    // The caller receives the edited object back under the same "object" key the activity reads it
    // from.
    BundleHelper.put(null, bundle, "object", getProductUnit());

    Intent intent = new Intent();
    intent.putExtras(bundle);

    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
