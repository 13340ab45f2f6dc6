/*
 * Sets up the application-options preference screen, stored in the current account's own
 * preferences file, and links dependent settings so that turning a switch off disables the options
 * that rely on it. onCreatePreferences picks the file and loads the XML, or finishes the activity
 * when there is no account. onCreate then wires listeners. Most of them only toggle dependents,
 * but the whitespace-trimming switch starts a background pass that rewrites the search name of
 * every catalog row behind a progress dialog, and enabling pending-check sync schedules matching
 * checks. onCreateView nests the list inside a table layout, and onResume sets the action bar
 * title.
 */
package com.elderen.android.rmk.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.utils.SafeRunnable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PreferenceAppOptionsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences file name must be set before addPreferencesFromResource, so defaults and
        // stored values are read from and written to the file named after the account's database.
        OrmAccount account = ProjectHelper.instance().getAccount();
        if (account != null) {
            PreferenceManager preferenceManager = getPreferenceManager();
            preferenceManager.setSharedPreferencesName(account.getDatabaseFilename());

            addPreferencesFromResource(R.xml.pref_app_options);
        } else {
            // Without an account no screen is added, and onCreate returns early when it finds no
            // preference screen.
            Activity activity = getActivity();
            if(activity != null) activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragmentCompat calls onCreatePreferences from super.onCreate, so a null screen
        // here means the account was missing and the activity is finishing. Every findPreference
        // below relies on the XML having been loaded.
        if (getPreferenceScreen() == null) return;

        Preference preference;

        final Preference showOverallProductInStock = findPreference("ShowOverallProductInStock");
        // Each dependent preference is first enabled from the stored value of its controlling
        // switch, then kept in step by that switch's change listener. The listener casts the new
        // value to boolean and returns true so the change is kept.
        showOverallProductInStock.setEnabled(OrmPreferences.AllowProductInStock.get());
        preference = findPreference("AllowProductInStock");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            showOverallProductInStock.setEnabled((boolean) o);
            return true;
        });

        final Preference performCashRegisterCollectionCash = findPreference("PerformCashRegisterCollectionCash");
        performCashRegisterCollectionCash.setEnabled(OrmPreferences.ControlCashRegisterCash.get());
        preference = findPreference("ControlCashRegisterCash");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            performCashRegisterCollectionCash.setEnabled((boolean) o);
            return true;
        });

        // AllowFreePrice controls two dependents, and both follow the same new value.
        final Preference allowContinuesFreePrice = findPreference("AllowContinuesFreePrice");
        allowContinuesFreePrice.setEnabled(OrmPreferences.AllowFreePrice.get());

        final Preference defaultUnknownProductName = findPreference("DefaultUnknownProductName");
        defaultUnknownProductName.setEnabled(OrmPreferences.AllowFreePrice.get());
        preference = findPreference("AllowFreePrice");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            allowContinuesFreePrice.setEnabled((boolean) o);
            defaultUnknownProductName.setEnabled((boolean) o);
            return true;
        });

        // Any change of this switch starts a full rebuild of catalog search names, whichever value
        // it changes to.
        preference = findPreference("OrmCatalog:TrimWhiteSpaces");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(R.string.msg_sorting_index_updating, R.string.msg_please_wait_a_bit, false, 1);
            Completable completable = Completable.create(emitter -> {
                try {
                    ProjectHelper helper = ProjectHelper.instance();
                    // First pass: collect the DAOs of persisted catalog tables and add up their
                    // row counts into total, the denominator of the progress percentage.
                    List<CatalogDao<? extends OrmCatalog>> catalogDaos = new ArrayList<>();
                    long limit = 500L;
                    long total = 0L;
                    for (ModelController controller : helper.getControllerList()) {
                        ModelDao<?> modelDao = controller.getDao();
                        if (modelDao != null) {

                            ModelConfig modelConfig = modelDao.getDataClass().getAnnotation(ModelConfig.class);
                            // Models marked virtual or not persisted are skipped before the table
                            // check.
                            if (modelConfig != null && (modelConfig.virtual() || !modelConfig.persist()))
                                continue;

                            // Only existing tables whose data class is an OrmCatalog subclass are
                            // collected, which is what lets the cast to CatalogDao below hold.
                            if (helper.getDatabaseHelper().isTableExists(modelDao)) {
                                if (OrmCatalog.class.isAssignableFrom(modelDao.getDataClass())) {
                                    total += modelDao.countOf();
                                    catalogDaos.add((CatalogDao<? extends OrmCatalog>) modelDao);
                                }
                            }
                        }
                    }

                    // step counts rows read across all catalogs and is never reset per DAO, so
                    // progress runs over the whole job rather than per table.
                    long step = 0L;
                    for(CatalogDao<? extends OrmCatalog> catalogDao : catalogDaos) {

                        long offset = 0L;
                        long size;
                        // cache holds at most limit rows. updateElement writes them and clears the
                        // cache in finally, so the cache is emptied even when an update throws.
                        List<OrmCatalog> cache = new ArrayList<>((int) limit);
                        {
                            SafeRunnable updateElement = () -> {
                                try {
                                    for (OrmCatalog catalog : cache) {
                                        // Each row's search name is reset from its current name,
                                        // then stored through update with false as the second
                                        // argument.
                                        catalog.setSearchName(catalog.getName());
                                        ((CatalogDao) catalogDao).update(catalog, false);
                                    }
                                } finally {
                                    cache.clear();
                                }
                            };

                            // Pages through the table with limit and offset, and a page shorter
                            // than limit is the last one. With 1200 rows and limit 500, offsets 0
                            // and 500 each fill the cache to 500 and flush inside the loop; offset
                            // 1000 returns 200 rows, which are flushed before the break. With
                            // exactly 1000 rows, a third page reads 0 rows and breaks with nothing
                            // to flush.
                            do {
                                size = 0L;
                                QueryBuilder<? extends OrmCatalog, ?> queryBuilder = catalogDao.queryBuilder();
                                queryBuilder.limit(limit);
                                queryBuilder.offset(offset);

                                Iterator<? extends OrmCatalog> catalogIterator = queryBuilder.iterator();
                                while (catalogIterator.hasNext()) {
                                    cache.add(catalogIterator.next());

                                    if (dialogFragment != null && dialogFragment.isAdded()) {
                                        // Progress uses the rows read before this one: with total
                                        // 2000 and step 500 the dialog shows 25.
                                        double value = ((double) step / (double) total) * 100;
                                        dialogFragment.setProgress((int) value);
                                    }

                                    // Flushing as soon as the cache reaches limit keeps at most
                                    // one page of entities in memory.
                                    if (!cache.isEmpty() && cache.size() >= limit) {
                                        updateElement.run();
                                    }

                                    ++size;
                                    ++step;
                                }

                                if (limit > size) {
                                    if (!cache.isEmpty()) {
                                        updateElement.run();
                                    }
                                    break;
                                }
                                offset += limit;
                            } while (true);
                        }
                    }

                    // Completion, or the caught exception, goes to the emitter, so the subscriber
                    // below gets one terminal event.
                    emitter.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            });

            // The work runs on the io scheduler and results arrive on the main thread.
            // doOnSubscribe sits downstream of subscribeOn, so it runs on the thread that calls
            // subscribe, here the main thread of the preference listener, where the dialog can be
            // shown. doFinally dismisses it after success or error.
            completable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        OrmActivity activity = (OrmActivity) getActivity();
                        if(activity != null) activity.showDialog(dialogFragment);
                    })
                    .doFinally(() -> {
                        OrmActivity activity = (OrmActivity) getActivity();
                        if(activity != null) activity.dismissDialog();
                    })
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            // The activity is read again on delivery because the fragment may be
                            // detached by the time the job ends; without one the toast is skipped.
                            Activity activity = getActivity();
                            if (activity != null) Toast.makeText(activity, R.string.msg_sorting_index_updated, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            OrmActivity activity = (OrmActivity) getActivity();
                            // The error dialog is skipped when the activity is gone, paused or
                            // finishing.
                            if (activity != null && !activity.isPaused() && !activity.isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                builder.setTitle(R.string.error);
                                builder.setMessage(StaticHelper.localizeThrowable(e));
                                builder.setNeutralButton(R.string.action_ok, null);
                                builder.show();
                            }
                        }
                    });

            // Returning true keeps the switch's new value at once while the rebuild continues in
            // the background.
            return true;
        });

        final Preference printPartnerContactList = findPreference("PrintPartnerContactList");
        printPartnerContactList.setEnabled(OrmPreferences.PrintPartnerName.get());
        preference = findPreference("PrintPartnerName");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            printPartnerContactList.setEnabled((boolean) o);
            return true;
        });

        // The gift-card barcode option is shown only when both the AllowGiftCard and
        // AllowProductSerialNumber constants are true.
        boolean allowGiftCard = ConstantDao.getPredefinedConstant("AllowGiftCard", false);
        boolean allowProductSerialNumber = (Boolean) ConstantDao.getPredefinedConstant("AllowProductSerialNumber");
        preference = findPreference("PrintGiftCardSerialNumberBarcode");
        preference.setVisible(allowProductSerialNumber && allowGiftCard);

        final Preference createPendingChecksAsCommon = findPreference("CreatePendingChecksAsCommon");
        createPendingChecksAsCommon.setEnabled(OrmPreferences.SyncPendingChecks.get());
        preference = findPreference("SyncPendingChecks");
        preference.setOnPreferenceChangeListener((preference1, o) -> {
            boolean value = (boolean) o;
            // Turning sync on schedules each check that is posted, not Closed, not archived and
            // not deleted; turning it off schedules nothing.
            if (value) {
                try {
                    CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                    QueryBuilder<OrmCheck, UUID> queryBuilder = checkDao.queryBuilder();
                    queryBuilder.where().eq("posted", true).and().not().eq("status", OrmCheckStatus.Closed).and().eq("archived", false).and().eq("deleted", false);

                    List<OrmCheck> checkList = queryBuilder.query();
                    // An empty result schedules nothing. A failure in the query or the scheduling
                    // is only printed, so the switch still changes and its dependent still follows
                    // it.
                    if (checkList != null && !checkList.isEmpty()) {
                        SyncJob.schedule(checkList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            createPendingChecksAsCommon.setEnabled(value);
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list from super.onCreateView goes inside content_container of fragment_table, and
        // that outer layout becomes the fragment's view.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        ViewGroup contentContainer = rootView.findViewById(R.id.content_container);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentContainer.addView(view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the title on each resume; without a support action bar nothing is set.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.pref_app_options_title);
        }
    }
}
