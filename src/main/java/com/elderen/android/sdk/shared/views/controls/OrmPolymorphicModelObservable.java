/*
 * Joins two column bindings of one model, a class's simple name and an id, into the model they
 * name. get asks ProjectHelper for the controller registered under that name and queries its DAO
 * by UUID; set writes both columns back. While active, a change of either column triggers a fresh
 * lookup.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.UUID;

/**
 * A model of any registered class that another model refers to by two columns: the class's
 * simple name and the id (an owner). get() reads it from the open account's database.
 *
 * @param <T> the type the referred model is seen as
 */
public class OrmPolymorphicModelObservable<T extends OrmModel> extends OrmComputedObservable<T> {
    private final OrmModelObservable<OrmModel, Object> typeObservable;
    private final OrmModelObservable<OrmModel, Object> idObservable;
    /**
     * The model found by the last get, or null after a failed lookup; it serves as the old value
     * of the next change.
     */
    private T value;
    private final OrmValueObserver<Object> columnObserver = (oldValue, newValue) -> {
        // Taken before get overwrites the field.
        T old = value;
        notifyChange(old, get());
    };

    public OrmPolymorphicModelObservable(OrmModel model, String typeColumn, String idColumn) {
        this.typeObservable = new OrmModelObservable<>(model, typeColumn);
        this.idObservable = new OrmModelObservable<>(model, idColumn);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object type = typeObservable.get();
        Object id = idObservable.get();
        value = null;
        if (type == null || id == null || ProjectHelper.instance() == null)
            return null;
        ModelController<?> controller = ProjectHelper.instance().getController(type.toString());
        if (controller == null)
            return null;
        try {
            // The id column may hold a UUID or its text. A SQLException is printed and leaves the
            // value null.
            value = (T) controller.getDao().queryForId(id instanceof UUID ? (UUID) id : UUID.fromString(id.toString()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void set(T value) {
        UUID id = value != null ? value.getId() : null;
        typeObservable.set(value != null ? value.getClass().getSimpleName() : null);
        // The id is written as text when the column's field is declared String, else as a UUID.
        // The type and the id are written separately, so one set can notify twice.
        idObservable.set(id != null && idObservable.getType() == String.class ? id.toString() : id);
    }

    @Override
    protected void onActive() {
        typeObservable.registerObserver(columnObserver);
        idObservable.registerObserver(columnObserver);
    }

    @Override
    protected void onInactive() {
        typeObservable.unregisterObserver(columnObserver);
        idObservable.unregisterObserver(columnObserver);
    }
}
