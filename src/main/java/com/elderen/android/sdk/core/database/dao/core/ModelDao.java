package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.google.gson.Gson;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseResults;

import org.joda.time.DateTime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of a model. Besides OrmLite's work it makes new elements, tells whether models may be
 * created and edited on this device, and loads and stores the model's {@link DatabaseRelation}
 * collections with it.
 */
public class ModelDao<T extends OrmModel> extends BaseDaoImpl<T, UUID> {

    static {
        DataPersisterManager.registerDataPersisters(
                new NumberType(OrmDecimal.class), new NumberType(OrmCurrencyNumber.class),
                new EnumerationType(), new StringArrayType());
    }

    private boolean canCreate;
    private boolean canEdit;

    public ModelDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public ModelDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Called each time the database opens, after its tables are made and upgraded: a DAO adds
     * its predefined rows here.
     */
    public void setup() throws SQLException {
    }

    public boolean canCreate() {
        return canCreate;
    }

    public void setCanCreate(boolean canCreate) {
        this.canCreate = canCreate;
    }

    /**
     * Whether the model may be changed here: editing must be allowed, or the model made on this
     * device and not yet sent when creating is allowed.
     */
    public boolean canEdit(T model) {
        if (model == null)
            return false;
        return canEdit || (canCreate && model.getSyncState() == OrmModel.SyncState.LOCAL);
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /** A new, unsaved model with a fresh id, made now on this device. */
    public T newElement() throws SQLException {
        try {
            T model = getDataClass().newInstance();
            model.setId(UUID.randomUUID());
            model.setSyncState(OrmModel.SyncState.LOCAL);
            model.setCreatedAt(DateTime.now());
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new SQLException("Cannot create " + getDataClass().getSimpleName(), e);
        }
    }

    /** copy(model, true). */
    public T copy(T model) throws SQLException {
        return copy(model, true);
    }

    /**
     * A new, unsaved model with the stored fields of the given one and a fresh id. With
     * relations, its relation collections are copied element by element, each element with a
     * fresh id; without, they are left empty.
     */
    public T copy(T model, boolean withRelations) throws SQLException {
        T result = newElement();
        for (FieldType fieldType : getTableInfo().getFieldTypes()) {
            if (fieldType.isId() || OrmModel.FIELD_SYNC_STATE.equals(fieldType.getColumnName())
                    || OrmModel.FIELD_CREATED_AT.equals(fieldType.getColumnName()))
                continue;
            fieldType.assignField(result, fieldType.extractRawJavaFieldValue(model), true, null);
        }
        for (Field field : relationFields()) {
            OrmCollection<OrmModel> items = readRelation(field, model);
            OrmCollection<OrmModel> copies = new OrmCollection<>();
            if (items == null || !withRelations) {
                writeRelation(field, result, copies);
                continue;
            }
            for (OrmModel item : items) {
                @SuppressWarnings("unchecked")
                ModelDao<OrmModel> itemDao = (ModelDao<OrmModel>) (Dao<?, ?>) relationDao(field);
                copies.add(itemDao.copy(item));
            }
            writeRelation(field, result, copies);
        }
        return result;
    }

    /** Checks the model before it is stored; a model passes unless a subclass says otherwise. */
    public OrmValueValidator.ValidationResult validate(T model) throws SQLException {
        return OrmValueValidator.ValidationResult.newInstance(true, (String) null);
    }

    /** The query of the models a list shows: those not marked deleted. */
    public QueryBuilder<T, UUID> defaultBuilder() throws SQLException {
        QueryBuilder<T, UUID> builder = queryBuilder();
        builder.where().eq(OrmModel.FIELD_DELETED, false);
        return builder;
    }

    /**
     * Stores the changed model; with markLocal it becomes LOCAL, to be sent to the server.
     */
    public int update(T model, boolean markLocal) throws SQLException {
        if (markLocal)
            model.setSyncState(OrmModel.SyncState.LOCAL);
        return update(model);
    }

    // Storing and loading with relations

    @Override
    public int create(T data) throws SQLException {
        // a model made without an id (a register's fiscal operation) gets one, as createOrUpdate gives,
        // and one made here without a creation time (a new check) is stamped now, as newElement does
        if (data != null && data.getId() == null)
            data.setId(UUID.randomUUID());
        if (data != null && data.getCreatedAt() == null)
            // written to the field, unheard: no screen observing the model is told from this thread
            getTableInfo().getFieldTypeByColumnName(OrmModel.FIELD_CREATED_AT).assignField(data, DateTime.now(), false, null);
        int result = super.create(data);
        storeRelations(data);
        data.setNew(false);
        data.resetDirty();
        return result;
    }

    @Override
    public int update(T data) throws SQLException {
        int result = super.update(data);
        storeRelations(data);
        data.setNew(false);
        data.resetDirty();
        return result;
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        if (data != null && data.getId() == null)
            data.setId(UUID.randomUUID());
        return super.createOrUpdate(data);
    }

    /**
     * Writes each model as createOrUpdate(T) does, in one transaction.
     */
    public void createOrUpdate(java.util.Collection<T> models) throws SQLException {
        com.j256.ormlite.misc.TransactionManager.callInTransaction(getConnectionSource(), () -> {
            for (T model : models)
                createOrUpdate(model);
            return null;
        });
    }

    @Override
    public int delete(T data) throws SQLException {
        deleteRelations(data);
        return super.delete(data);
    }

    @Override
    public int delete(java.util.Collection<T> datas) throws SQLException {
        for (T data : datas)
            deleteRelations(data);
        return super.delete(datas);
    }

    @Override
    public T queryForId(UUID id) throws SQLException {
        return loaded(super.queryForId(id));
    }

    @Override
    public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
        return loaded(super.queryForFirst(preparedQuery));
    }

    @Override
    public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
        return loaded(super.query(preparedQuery));
    }

    @Override
    public List<T> queryForAll() throws SQLException {
        return loaded(super.queryForAll());
    }

    @Override
    public int refresh(T data) throws SQLException {
        int result = super.refresh(data);
        loadRelations(data);
        data.resetDirty();
        return result;
    }

    private List<T> loaded(List<T> models) throws SQLException {
        for (T model : models)
            loaded(model);
        return models;
    }

    private T loaded(T model) throws SQLException {
        if (model != null) {
            loadRelations(model);
            model.setNew(false);
            model.resetDirty();
        }
        return model;
    }

    private List<Field> relationFields;

    private List<Field> relationFields() {
        if (relationFields == null) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = getDataClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields())
                    if (field.isAnnotationPresent(DatabaseRelation.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
            relationFields = fields;
        }
        return relationFields;
    }

    private Dao<?, ?> relationDao(Field field) throws SQLException {
        Class<?> itemClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        return DaoManager.createDao(getConnectionSource(), itemClass);
    }

    @SuppressWarnings("unchecked")
    private OrmCollection<OrmModel> readRelation(Field field, Object model) throws SQLException {
        try {
            return (OrmCollection<OrmModel>) field.get(model);
        } catch (IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    private void writeRelation(Field field, Object model, OrmCollection<OrmModel> items) throws SQLException {
        try {
            field.set(model, items);
        } catch (IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadRelations(T model) throws SQLException {
        for (Field field : relationFields()) {
            ModelDao<OrmModel> itemDao = (ModelDao<OrmModel>) relationDao(field);
            String ownerColumn = field.getAnnotation(DatabaseRelation.class).ownerColumn();
            QueryBuilder<OrmModel, UUID> builder = itemDao.queryBuilder();
            builder.where().eq(ownerColumn, model.getId());
            if (itemDao.getTableInfo().hasColumnName("line_number"))
                builder.orderBy("line_number", true);
            writeRelation(field, model, new OrmCollection<>(itemDao.query(builder.prepare())));
        }
    }

    @SuppressWarnings("unchecked")
    private void storeRelations(T model) throws SQLException {
        for (Field field : relationFields()) {
            OrmCollection<OrmModel> items = readRelation(field, model);
            if (items == null)
                continue;
            ModelDao<OrmModel> itemDao = (ModelDao<OrmModel>) relationDao(field);
            String ownerColumn = field.getAnnotation(DatabaseRelation.class).ownerColumn();
            FieldType ownerField = itemDao.getTableInfo().getFieldTypeByColumnName(ownerColumn);
            Set<UUID> kept = new HashSet<>();
            for (OrmModel item : items) {
                ownerField.assignField(item, model, true, null);
                itemDao.createOrUpdate(item);
                kept.add(item.getId());
            }
            for (OrmModel old : itemDao.queryForEq(ownerColumn, model.getId()))
                if (!kept.contains(old.getId()))
                    itemDao.delete(old);
        }
    }

    @SuppressWarnings("unchecked")
    private void deleteRelations(T model) throws SQLException {
        for (Field field : relationFields()) {
            ModelDao<OrmModel> itemDao = (ModelDao<OrmModel>) relationDao(field);
            String ownerColumn = field.getAnnotation(DatabaseRelation.class).ownerColumn();
            itemDao.delete(itemDao.queryForEq(ownerColumn, model.getId()));
        }
    }

    // Column types of the platform's values

    /** OrmDecimal and OrmCurrencyNumber, stored as REAL so that SQL can sum them. */
    private static class NumberType extends BaseDataType {
        private final Class<?> type;

        NumberType(Class<?> type) {
            super(SqlType.DOUBLE, new Class<?>[]{type});
            this.type = type;
        }

        @Override
        public Object parseDefaultString(FieldType fieldType, String defaultStr) {
            return Double.parseDouble(defaultStr);
        }

        @Override
        public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
            return results.getDouble(columnPos);
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return ((Number) javaObject).doubleValue();
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            BigDecimal value = BigDecimal.valueOf((Double) sqlArg);
            return type == OrmDecimal.class ? new OrmDecimal(value) : new OrmCurrencyNumber(value);
        }
    }

    /** OrmEnumeration values, stored as their codes. */
    private static class EnumerationType extends BaseDataType {
        EnumerationType() {
            super(SqlType.STRING, new Class<?>[]{OrmEnumeration.class});
        }

        @Override
        public Object parseDefaultString(FieldType fieldType, String defaultStr) {
            return defaultStr;
        }

        @Override
        public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
            return results.getString(columnPos);
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return ((OrmEnumeration) javaObject).getValue();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            return OrmEnumeration.valueOf((Class<OrmEnumeration>) fieldType.getType(), (String) sqlArg);
        }
    }

    /** String arrays, stored as JSON text. */
    private static class StringArrayType extends BaseDataType {
        private static final Gson GSON = new Gson();

        StringArrayType() {
            super(SqlType.LONG_STRING, new Class<?>[]{String[].class});
        }

        @Override
        public Object parseDefaultString(FieldType fieldType, String defaultStr) {
            return defaultStr;
        }

        @Override
        public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
            return results.getString(columnPos);
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return GSON.toJson(javaObject);
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            return GSON.fromJson((String) sqlArg, String[].class);
        }
    }
}
