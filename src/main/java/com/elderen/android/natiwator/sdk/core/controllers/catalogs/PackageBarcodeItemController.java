/*
 * Unlike the catalogue controllers here, this one extends ModelController: it handles
 * PackageBarcodeItem records through PackageBarcodeItemDao and a matching RestRepository and adds
 * no methods of its own.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;

/**
 * Код маркировки упаковки, привязанный к строке документа (binding_key - идентификатор строки)
 */
public class PackageBarcodeItemController extends ModelController<PackageBarcodeItem> {
    /**
     * The helper, model class, DAO and repository are handed to ModelController as given; nothing
     * is checked or stored here.
     */
    public PackageBarcodeItemController(ClientHelper clientHelper, Class<PackageBarcodeItem> modelClass, PackageBarcodeItemDao dao, RestRepository<PackageBarcodeItem> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
