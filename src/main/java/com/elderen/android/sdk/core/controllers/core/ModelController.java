package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Joins a model class with its DAO and, where the model is synchronised with the server, its
 * repository. A helper (ClientHelper) finds models' DAOs through their registered controllers.
 */
public class ModelController<T extends OrmModel> {
    private final ClientHelper clientHelper;
    private final Class<T> modelClass;
    private final ModelDao<T> dao;
    private final RestRepository<T> repository;
    private boolean synchronize;

    public ModelController(ClientHelper clientHelper, Class<T> modelClass, ModelDao<T> dao, RestRepository<T> repository) {
        this.clientHelper = clientHelper;
        this.modelClass = modelClass;
        this.dao = dao;
        this.repository = repository;
    }

    public ClientHelper getClientHelper() {
        return clientHelper;
    }

    /**
     * The name the helper keeps the controller under: the model's simple class name (a document's
     * item class with its document's: "OrmCheck.OrmProductItem"); a second controller of the same
     * model (such as "OrmCheckRefund") overrides it.
     */
    public String getName() {
        // a document's items share simple names (OrmCheck.OrmProductItem, OrmCustomerOrder.OrmProductItem)
        Class<?> owner = modelClass.getEnclosingClass();
        return owner != null && OrmDocumentItem.class.isAssignableFrom(modelClass)
                ? owner.getSimpleName() + "." + modelClass.getSimpleName() : modelClass.getSimpleName();
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    public ModelDao<T> getDao() {
        return dao;
    }

    /** The repository, or null for a model kept on this device only. */
    public RestRepository<T> getRepository() {
        return repository;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    /** Whether the model takes part in synchronisation with the server. */
    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public boolean canPerformSync() {
        return synchronize && repository != null;
    }

    /** Fetches the server's changes since the timestamp through the repository. */
    public long synchronize(DateTime timestamp) throws Exception {
        if (repository == null)
            throw new UnsupportedOperationException("Нет репозитория: " + modelClass.getSimpleName());
        return repository.synchronize(timestamp);
    }

    /** Sends the models to the server through the repository and returns the stored answer. */
    public List<T> bulkUpsert(List<T> modelList) throws Exception {
        if (repository == null)
            throw new UnsupportedOperationException("Нет репозитория: " + modelClass.getSimpleName());
        return repository.bulkUpsert(modelList);
    }
}
