/*
 * Builds the root settings screen in the current account's preferences file and handles its action
 * entries. The two option entries post a click event on the platform event bus instead of opening
 * screens themselves. The other entries confirm and then close the cash register shift, remove
 * stored sync times, clear the database or open the tenant account list. As on the options screen,
 * a missing account finishes the activity, the list is nested in a table layout and onResume sets
 * the title.
 */
package com.elderen.android.rmk.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableMaybeObserver;

public class PreferenceMainFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        OrmAccount account = ProjectHelper.instance().getAccount();
        if (account != null) {
            PreferenceManager preferenceManager = getPreferenceManager();
            preferenceManager.setSharedPreferencesName(account.getDatabaseFilename());

            addPreferencesFromResource(R.xml.pref_main);
        } else {
            Activity activity = getActivity();
            if(activity != null) activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference preference;

        final Preference appOptions = findPreference("pref_app_options");
        // When there is no account no XML is loaded, so a missing app options entry means all
        // wiring is skipped.
        if (appOptions == null) return;
        // Each click event carries the clicked preference; whatever listens on the bus decides
        // what to show.
        appOptions.setOnPreferenceClickListener(preference12 -> {
            ElderenPlatform.instance().getEventBus().post(new PreferenceActivity.PreferenceOnClickEvent(appOptions));
            return true;
        });

        final Preference equipmentOptions = findPreference("pref_equipment_options");
        equipmentOptions.setOnPreferenceClickListener(preference1 -> {
            ElderenPlatform.instance().getEventBus().post(new PreferenceActivity.PreferenceOnClickEvent(equipmentOptions));
            return true;
        });

        preference = findPreference("pref_close_cash_register_shift");
        preference.setOnPreferenceClickListener(preference13 -> {

            // The activity is captured once per click and used by every callback of the close
            // chain.
            OrmActivity activity = (OrmActivity) getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            builder.setTitle(R.string.question_are_you_sure);
            builder.setMessage(R.string.msg_current_session_will_be_closed);
            // The shift is fetched first and its value dropped, so closeShift(true) runs only
            // after the fetch completes; a fetch error goes straight to onError and nothing is
            // closed.
            builder.setPositiveButton(R.string.msg_close_session,
                    (dialog, which) -> CashRegisterHelper.instance()
                            .fetchCashRegisterShift()
                            .ignoreElement()
                            .andThen(CashRegisterHelper.instance().closeShift(true))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> {
                                // The progress dialog is shown only while the activity is active,
                                // and doFinally calls dismissDialog after any outcome.
                                if (!activity.isPaused() && !activity.isFinishing()) {
                                    activity.showDialog(ProgressDialogFragment.newInstance(R.string.msg_closing_session, R.string.msg_please_wait_a_bit));
                                }
                            })
                            .doFinally(activity::dismissDialog)
                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                @Override
                                public void onComplete() {
                                    Toast.makeText(activity, R.string.msg_session_already_closed, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onSuccess(OrmCashRegisterShift shift) {
                                    Toast.makeText(activity, R.string.msg_session_successfully_closed, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (!activity.isPaused() && !activity.isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                        builder.setTitle(R.string.error);
                                        builder.setMessage(StaticHelper.localizeThrowable(e));
                                        builder.setNeutralButton(R.string.action_ok, null);
                                        builder.show();
                                    }
                                }
                            }));
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
            return true;
        });

        preference = findPreference("pref_reset_sync");
        preference.setOnPreferenceClickListener(preference14 -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            // The confirmation title and message are literal strings here, not resources.
            builder.setTitle("Подтверждение");
            builder.setMessage("Вы уверены? Будет выполнена полная синхронизация с загрузкой всей информации по новой.");
            builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                dialog.dismiss();

                SharedPreferences.Editor preferences = ProjectHelper.instance().getPreferences().edit();
                for (ModelController controller : ProjectHelper.instance().getControllerList()) {
                    RestRepository repository = controller.getRepository();
                    if (repository != null) {
                        // Keys are the repository class name plus a suffix: for a repository whose
                        // class name is Foo, Foo.lastFullSyncAt and Foo.lastSyncAt are removed.
                        // Controllers without a repository are skipped.
                        preferences.remove(repository.getClassName() + ".lastFullSyncAt");
                        preferences.remove(repository.getClassName() + ".lastSyncAt");
                    }
                }
                // All removals are written together by one apply after the loop, which saves them
                // asynchronously.
                preferences.apply();
            });
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        });

        preference = findPreference("pref_reset_database");
        preference.setOnPreferenceClickListener(preference15 -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            builder.setTitle("Подтверждение");
            builder.setMessage("Вы уверены? Будет удалена вся имеющиеся информация этой базы данных.");
            builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                dialog.dismiss();

                // clearDatabase runs on the main thread inside the dialog callback, and the toast
                // is shown after it returns.
                ProjectHelper.instance().getDatabaseHelper().clearDatabase(true);
                Toast.makeText(getActivity(), "Очистка выполнена!", Toast.LENGTH_LONG).show();
            });
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        });

        preference = findPreference("pref_tenant_account_list");
        preference.setOnPreferenceClickListener(preference16 -> {
            // The intent takes the platform context for its component, and the fragment's
            // startActivity launches it through the hosting activity.
            Intent intent = new Intent(ElderenPlatform.instance().getContext(), TenantAccountListActivity.class);
            startActivity(intent);
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list from super.onCreateView goes inside content_container of fragment_table, which
        // becomes the fragment's view.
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
            activity.getSupportActionBar().setTitle(R.string.pref_main_title);
        }
    }
}
