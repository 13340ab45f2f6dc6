/*
 * Shows the fields of a fiscal operation taken from the parent's value store under the key
 * "object". onViewCreated finds each edit control and binds it to a model property or a computed
 * value, each with its own formatter. onResume asks the fiscal operation DAO whether the record
 * may be edited and enables or disables the controls to match. A long press on the document-base
 * control opens that base document in its own screen, but only when it is a check. onResume uses
 * the control fields that onViewCreated filled, and Android calls onViewCreated first.
 */
package com.elderen.android.rmk.fiscaloperations;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmLongFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class FiscalOperationDetailFragment extends OrmFragment {

	OrmEditTextView<DateTime> etPeriod;
	OrmEditTextView<String> etDocumentBase;
	OrmEditTextView<OrmOrganization> etOrganization;
	OrmEditTextView<Long> etFiscalDocumentNumber;
	OrmEditTextView<String> etFiscalDocumentSign;
	OrmEditTextView<DateTime> etFiscalDocumentDateTime;
	OrmEditTextView<Long> etFiscalReceiptNumber;
	OrmEditTextView<Long> etShiftNumber;
	OrmEditTextView<String> etFnNumber;
	OrmEditTextView<String> etRegistrationNumber;
	OrmEditTextView<String> etFnsUrl;
	OrmEditTextView<OrmCurrencyNumber> etTotal;

	/**
	 * Casts whatever the parent stored under "object", so the parent must have put an
	 * OrmFiscalOperation there. Both onViewCreated and onResume read the operation through this
	 * method.
	 */
	private OrmFiscalOperation getFiscalOperation() {
		return (OrmFiscalOperation) this.getParentValue("object");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself. Passing true here would attach the view a second time.
		View view = inflater.inflate(R.layout.fragment_fiscal_operation_detail, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.etPeriod = view.findViewById(R.id.et_period);
		this.etDocumentBase = view.findViewById(R.id.et_document_base);
		this.etOrganization = view.findViewById(R.id.et_organization);
		this.etFiscalDocumentNumber = view.findViewById(R.id.et_fiscal_document_number);
		this.etFiscalDocumentSign = view.findViewById(R.id.et_fiscal_document_sign);
		this.etFiscalDocumentDateTime = view.findViewById(R.id.et_fiscal_document_date_time);
		this.etFiscalReceiptNumber = view.findViewById(R.id.et_fiscal_receipt_number);
		this.etShiftNumber = view.findViewById(R.id.et_shift_number);
		this.etFnNumber = view.findViewById(R.id.et_fn_number);
		this.etRegistrationNumber = view.findViewById(R.id.et_registration_number);
		this.etFnsUrl = view.findViewById(R.id.et_fns_url);
		this.etTotal = view.findViewById(R.id.et_total);

		// Kept final so that the computed observable and the long-click lambda below can capture
		// it. Every binding reads from this one instance.
		final OrmFiscalOperation fiscalOperation = this.getFiscalOperation();

		// period
		this.etPeriod.register(new OrmModelObservable<>(fiscalOperation, "period"), null, new OrmDateTimeFormatter());

		// document_base
		this.etDocumentBase.register(new OrmComputedObservable<String>() {
			@Override
			public String get() {
				// The base document comes from a call that can throw SQLException, so it is bound
				// as a computed value rather than by property name. The unavailable string is the
				// fallback given to StringHelper. On a database error the stack trace is printed
				// and null is returned.
				try {
					return StringHelper.toString(fiscalOperation.getDocumentBase(), R.string.unavailable);
				}

				catch (SQLException e) {
					e.printStackTrace();
				}

				return null;
			}
		}, null, new OrmStringFormatter());
		// Hides the soft keyboard, then builds an intent only when the base document is an
		// OrmCheck, pointing it at CheckActivity with the document under "object". A null base, or
		// any other document type, opens nothing. Returning true consumes the long press in every
		// case, including when nothing opened.
		this.etDocumentBase.setOnLongClickListener(view1 -> {
			OrmActivity oActivity = getOrmActivity();
			// Skipped when the fragment is not attached to an OrmActivity, since there is then no
			// window to change.
			if (oActivity!=null) oActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try {
				OrmDocument document = fiscalOperation.getDocumentBase();
				if (document!=null) {
					Bundle bundle = new Bundle();
					Intent intent = null;
					if (document instanceof OrmCheck) {
						intent = new Intent(getActivity(), CheckActivity.class);
					}
					if (intent!=null) {
						BundleHelper.put(getActivity(), bundle, "object", document);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}

			catch (SQLException e) {
				e.printStackTrace();
			}
			return true;
		});

		// organization
		this.etOrganization.register(new OrmModelObservable<>(fiscalOperation, "organization"), null, null);

		// fiscal_document_number
		this.etFiscalDocumentNumber.register(new OrmModelObservable<>(fiscalOperation, "fiscal_document_number"), null, new OrmLongFormatter());

		// fiscal_document_sign
		this.etFiscalDocumentSign.register(new OrmModelObservable<>(fiscalOperation, "fiscal_document_sign"), null, new OrmStringFormatter());

		// fiscal_document_date_time
		this.etFiscalDocumentDateTime.register(new OrmModelObservable<>(fiscalOperation, "fiscal_document_date_time"), null, new OrmDateTimeFormatter());

		// fiscal_receipt_number
		this.etFiscalReceiptNumber.register(new OrmModelObservable<>(fiscalOperation, "fiscal_receipt_number"), null, new OrmLongFormatter());

		// shift_number
		this.etShiftNumber.register(new OrmModelObservable<>(fiscalOperation, "shift_number"), null, new OrmLongFormatter());

		// fn_number
		this.etFnNumber.register(new OrmModelObservable<>(fiscalOperation, "fn_number"), null, new OrmStringFormatter());

		// registration_number
		this.etRegistrationNumber.register(new OrmModelObservable<>(fiscalOperation, "registration_number"), null, new OrmStringFormatter());

		// fns_url
		this.etFnsUrl.register(new OrmModelObservable<>(fiscalOperation, "fns_url"), null, new OrmStringFormatter());

		// total
		this.etTotal.register(new OrmModelObservable<>(fiscalOperation, "total"), null, new OrmCurrencyFormatter() {
				@Override
				public OrmCurrency getCurrency() {
					// The currency is looked up from the predefined "DefaultCurrency" constant
					// each time the formatter asks for it. The total is therefore always shown in
					// that currency, never in one stored on the operation.
					return (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");
				}
		});
	}

	/**
	 * Gives every control except the period the same enabled, focusable and clickable state from
	 * canEdit. The period is always locked, whatever canEdit says. Disabled Android views ignore
	 * touches, so when canEdit is false the document-base long press does not fire either.
	 */
	private void refreshUiAvailability(final boolean canEdit) {
		this.etPeriod.setEnabled(false);
		this.etPeriod.setFocusable(false);
		this.etPeriod.setClickable(false);
		this.etDocumentBase.setEnabled(canEdit);
		this.etDocumentBase.setFocusable(canEdit);
		this.etDocumentBase.setClickable(canEdit);
		this.etOrganization.setEnabled(canEdit);
		this.etOrganization.setFocusable(canEdit);
		this.etOrganization.setClickable(canEdit);
		this.etFiscalDocumentNumber.setEnabled(canEdit);
		this.etFiscalDocumentNumber.setFocusable(canEdit);
		this.etFiscalDocumentNumber.setClickable(canEdit);
		this.etFiscalDocumentSign.setEnabled(canEdit);
		this.etFiscalDocumentSign.setFocusable(canEdit);
		this.etFiscalDocumentSign.setClickable(canEdit);
		this.etFiscalDocumentDateTime.setEnabled(canEdit);
		this.etFiscalDocumentDateTime.setFocusable(canEdit);
		this.etFiscalDocumentDateTime.setClickable(canEdit);
		this.etFiscalReceiptNumber.setEnabled(canEdit);
		this.etFiscalReceiptNumber.setFocusable(canEdit);
		this.etFiscalReceiptNumber.setClickable(canEdit);
		this.etShiftNumber.setEnabled(canEdit);
		this.etShiftNumber.setFocusable(canEdit);
		this.etShiftNumber.setClickable(canEdit);
		this.etFnNumber.setEnabled(canEdit);
		this.etFnNumber.setFocusable(canEdit);
		this.etFnNumber.setClickable(canEdit);
		this.etRegistrationNumber.setEnabled(canEdit);
		this.etRegistrationNumber.setFocusable(canEdit);
		this.etRegistrationNumber.setClickable(canEdit);
		this.etFnsUrl.setEnabled(canEdit);
		this.etFnsUrl.setFocusable(canEdit);
		this.etFnsUrl.setClickable(canEdit);
		this.etTotal.setEnabled(canEdit);
		this.etTotal.setFocusable(canEdit);
		this.etTotal.setClickable(canEdit);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The generic DAO from ProjectHelper is cast to FiscalOperationDao to reach canEdit.
			// The check runs on every resume, so availability follows changes made while another
			// screen was open. On SQLException refreshUiAvailability is skipped and the controls
			// keep their current state.
			final boolean canEdit = ((FiscalOperationDao) ProjectHelper.instance().getDao(OrmFiscalOperation.class)).canEdit(this.getFiscalOperation());
			this.refreshUiAvailability(canEdit);
		}

		catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
