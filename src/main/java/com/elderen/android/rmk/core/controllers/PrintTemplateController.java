/*
 * Exposes the print-template catalog through the shared catalog controller but switches off every
 * outside loading path: it reports that it cannot sync, and both synchronize and bulkUpsert throw.
 */
package com.elderen.android.rmk.core.controllers;

import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Справочник "Шаблоны печати документов"
 */
public class PrintTemplateController extends CatalogController<OrmPrintTemplate> {
	public PrintTemplateController(ClientHelper clientHelper, Class<OrmPrintTemplate> modelClass
		, CatalogDao<OrmPrintTemplate> dao) {
		super(clientHelper, modelClass, dao, null);
	}

	@Override
	public boolean canPerformSync() {
		// Callers that check this first never reach synchronize or bulkUpsert, both of which would
		// throw.
		return false;
	}

	@Override
	public long synchronize(DateTime timestamp) throws Exception {
		throw new RuntimeException("Неподдерживаемая операция");
	}

	@Override
	public List<OrmPrintTemplate> bulkUpsert(List<OrmPrintTemplate> templateList) throws Exception {
		throw new RuntimeException("Неподдерживаемая операция");
	}
}
