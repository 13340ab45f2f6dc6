/*
 * Presents one id column of a model as the model it refers to. get and every change go through
 * load, which queries the DAO of relationClass through ProjectHelper; set writes the new model's
 * id back.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.UUID;

/**
 * A model that another model refers to by an id column (a catalogue's parent_id): get() reads it
 * from the open account's database, set() stores its id.
 *
 * @param <M> the type of the model holding the column
 * @param <T> the type of the model referred to
 */
public class OrmRelationObservable<M extends OrmModel, T extends OrmModel> extends OrmComputedObservable<T> {
    private final Class<T> relationClass;
    private final OrmModelObservable<M, Object> idObservable;
    /**
     * Each id change loads both models, the old one as it now stands in the database, so observers
     * get models rather than ids.
     */
    private final OrmValueObserver<Object> idObserver = (oldId, newId) -> notifyChange(load(oldId), load(newId));

    public OrmRelationObservable(M model, Class<T> relationClass, String column) {
        this.relationClass = relationClass;
        this.idObservable = new OrmModelObservable<>(model, column);
    }

    @Override
    public T get() {
        return load(idObservable.get());
    }

    @Override
    public void set(T value) {
        UUID id = value != null ? value.getId() : null;
        // The id goes in as text when the column's field is declared String, else as a UUID; a
        // null model clears the column.
        idObservable.set(id != null && idObservable.getType() == String.class ? id.toString() : id);
    }

    @Override
    protected void onActive() {
        idObservable.registerObserver(idObserver);
    }

    @Override
    protected void onInactive() {
        idObservable.unregisterObserver(idObserver);
    }

    private T load(Object id) {
        // No id, or no open project, gives null; a failed query is printed and also gives null.
        if (id == null || ProjectHelper.instance() == null)
            return null;
        try {
            return ProjectHelper.instance().getDao(relationClass).queryForId(id instanceof UUID ? (UUID) id : UUID.fromString(id.toString()));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
