/*
 * Shows a one-row list of report actions for the check held as the parent's "object" value.
 * Tapping the row looks up the fiscal operations whose document base is that check. With none
 * found it shows a snackbar, and with exactly one it opens FiscalOperationDetailFragment inside
 * ContainerActivity. With several it first asks the user to pick one from a dialog. Each row is an
 * OrmAction drawn by ActionArrayAdapter from its title, and the list's click listener runs that
 * action's doAction.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.fiscaloperations.FiscalOperationDetailFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Отчеты
 */
public class CheckReportFragment extends OrmFragment {

	/**
	 * Public no-argument constructor, which Android needs to re-create the fragment, for example
	 * after a configuration change.
	 */
	public CheckReportFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_object_action_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ListView listView = view.findViewById(R.id.listView);
		// Only one action is added below, so the list shows a single row.
		final List<OrmAction> items = new ArrayList<>();

		items.add(new OrmAction() {
			@Override
			public String getTitle() {
				return CheckReportFragment.this.getString(R.string.register_fiscal_operation);
			}

			@Override
			public void doAction() {
				try {
					// The cast assumes the DAO registered for OrmFiscalOperation is a
					// FiscalOperationDao; getCheck reads the check from the parent at tap time,
					// not at view creation.
					FiscalOperationDao dao = (FiscalOperationDao) ProjectHelper.instance().getDao(OrmFiscalOperation.class);
					List<OrmFiscalOperation> fiscalOperationList = dao.getByDocumentBase(getCheck());

					if (fiscalOperationList.isEmpty()) {
						// Операция не найдена
						Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_fiscal_operation_not_found, Snackbar.LENGTH_LONG).show();

					} else if (fiscalOperationList.size() == 1) {
						// Фискальная операция найдена
						OrmFiscalOperation fiscalOperation = fiscalOperationList.get(0);

						// Открываем через контейнер фискалоьной операции (указываем один фрагмент)
						// Создаем параметры контейнера
						Bundle params = new Bundle();
						// The extras name the single fragment class to host, the operation to
						// show, a title with R.string.unavailable as fallback text, and pagination
						// switched off.
						BundleHelper.put(getActivity(), params, "fragmentClasses", FiscalOperationDetailFragment.class.getName());
						BundleHelper.put(getActivity(), params, "object", fiscalOperation);
						BundleHelper.put(getActivity(), params, "title", StringHelper.toString(fiscalOperation, com.elderen.android.rmk.R.string.unavailable));
						BundleHelper.put(getActivity(), params, "pagination", false);

						// Создаем интент
						Intent intent = new Intent(getContext(), ContainerActivity.class);

						// Присваиваем интенту дополнительные параметры по содержимому карты
						intent.putExtras(params);

						// Запускаем окно
						startActivity(intent);

					} else if (fiscalOperationList.size() > 1) {
						// Контекст
						OrmActivity context = getOrmActivity();

						// Диалоговое окно
						AlertDialog.Builder builderDialog = new AlertDialog.Builder(context, R.style.DialogStyle);
						builderDialog.setTitle(com.elderen.android.rmk.R.string.msg_select_fiscal_operation);

						// Список
						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
						// Rows are added in list order, so a row position in the dialog is also
						// the index of its operation in fiscalOperationList.
						for (OrmFiscalOperation fiscalOperation : fiscalOperationList) {
							arrayAdapter.add(StringHelper.toString(fiscalOperation));
						}

						builderDialog.setNegativeButton(com.elderen.android.rmk.R.string.action_cancel,
								(dialog, which) -> dialog.dismiss());

						// which is the tapped row position, so tapping the second row opens
						// fiscalOperationList.get(1) with the same extras as the single-result
						// case.
						builderDialog.setAdapter(arrayAdapter,
								(dialog, which) -> {

									// Фискальная операция
									OrmFiscalOperation fiscalOperation = fiscalOperationList.get(which);

									if (fiscalOperation != null) {

										// Открываем через контейнер фискалоьной операции (указываем один фрагмент)
										// Создаем параметры контейнера
										Bundle params = new Bundle();
										BundleHelper.put(getActivity(), params, "fragmentClasses", FiscalOperationDetailFragment.class.getName());
										BundleHelper.put(getActivity(), params, "object", fiscalOperation);
										BundleHelper.put(getActivity(), params, "title", StringHelper.toString(fiscalOperation, com.elderen.android.rmk.R.string.unavailable));
										BundleHelper.put(getActivity(), params, "pagination", false);

										// Создаем интент
										Intent intent = new Intent(getContext(), ContainerActivity.class);

										// Присваиваем интенту дополнительные параметры по содержимому карты
										intent.putExtras(params);

										// Запускаем окно
										startActivity(intent);

									} else {
										// Операция не найдена
										Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_fiscal_operation_not_found, Snackbar.LENGTH_LONG).show();
									}

								});

						builderDialog.show();
					}
				} catch (SQLException e) {
					// A failed lookup is only printed, so the user sees no snackbar or dialog.
					e.printStackTrace();
				}
			}

		});

		final ActionArrayAdapter arrayAdapter = new ActionArrayAdapter(getActivity(), items);
		listView.setAdapter(arrayAdapter);

		// Each row holds an OrmAction, so the item at the clicked position is cast back and run.
		listView.setOnItemClickListener((parent, view1, position, id) -> {
			OrmAction action = (OrmAction) parent.getItemAtPosition(position);
			if (action != null) {
				action.doAction();
			}
		});
	}

	@Override
	public String getTitle() {
		// Reads the string through the platform context rather than the fragment, so the call does
		// not depend on the fragment being attached.
		return ElderenPlatform.instance().getContext().getString(R.string.action_report_plural);
	}

	public OrmCheck getCheck() {
		// The value comes from the parent, not from this fragment's own arguments, and the cast
		// assumes it is an OrmCheck.
		return (OrmCheck) getParentValue("object");
	}

	/**
	 * Minimal action contract. toString returns the title so that any code rendering the action as
	 * text shows its title.
	 */
	private abstract class OrmAction {

		public abstract String getTitle();

		public abstract void doAction();

		@Override
		public String toString() {
			return getTitle();
		}
	}

	private class ActionArrayAdapter extends ArrayAdapter<OrmAction> {

		ActionArrayAdapter(Context context, List<OrmAction> items) {
			// Resource id 0 is passed because getView inflates row_action itself and never uses a
			// default row layout.
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and only its text is reset below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					convertView = inflater.inflate(R.layout.row_action, parent, false);
				}
			}

			OrmAction action = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_text1)).setText(StringHelper.toString(action, com.elderen.android.rmk.R.string.unavailable));

			return convertView;
		}
	}
}
