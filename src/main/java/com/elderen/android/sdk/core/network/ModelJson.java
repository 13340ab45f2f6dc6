/*
 * Converts ORMLite models to and from the server's JSON by reflection. fields collects a class's
 * stored and relation fields once and caches them, skipping static fields and the sync-state
 * column. toJson and fromJson walk that list, recursing into item lists and included references,
 * while toJsonValue and fromJsonValue convert single values. fromJson builds each model through
 * its no-argument constructor and clears its dirty state at the end, so a model read from the
 * server starts with no pending changes.
 */
package com.elderen.android.sdk.core.network;

import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmNumber;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A model as the server's JSON holds it: each stored field under its Java name, a reference
 * (foreign field) as "<name>Id" (or, when the server includes it, the whole object under
 * "<name>"), a document's item list "xxxList" as the array "xxxs", dates as ISO-8601 in UTC,
 * numbers as numbers, enumerations by code. The sync state stays on the device.
 */
public final class ModelJson {
    public static final Gson GSON = new Gson();
    /**
     * Per-class field lists, built lazily by fields. Two threads can build the same list at the
     * same time; the last put wins, and both lists hold the same fields.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private ModelJson() {
    }

    public static JsonObject toJson(OrmModel model) {
        JsonObject json = new JsonObject();
        try {
            for (Field field : fields(model.getClass())) {
                Object value = field.get(model);
                // Null values are left out of the object entirely instead of being written as JSON
                // null.
                if (value == null)
                    continue;
                if (field.isAnnotationPresent(DatabaseRelation.class)) {
                    JsonArray items = new JsonArray();
                    // Each item of a relation is cast to OrmModel and converted recursively, so a
                    // nested document comes out fully expanded.
                    for (Object item : (Collection<?>) value)
                        items.add(toJson((OrmModel) item));
                    json.add(relationName(field), items);
                } else if (field.getAnnotation(DatabaseField.class).foreign()) {
                    UUID id = ((OrmModel) value).getId();
                    if (id != null)
                        json.addProperty(field.getName() + "Id", id.toString());
                } else {
                    json.add(field.getName(), toJsonValue(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** A fresh model of the class from the server's JSON; its sync state is left as the class makes it. */
    public static <T extends OrmModel> T fromJson(Class<T> modelClass, JsonObject json) {
        try {
            // Needs a no-argument constructor. If there is none, the ReflectiveOperationException
            // is rethrown below as IllegalArgumentException, with the JSON in the message.
            T model = modelClass.getDeclaredConstructor().newInstance();
            for (Field field : fields(modelClass)) {
                if (field.isAnnotationPresent(DatabaseRelation.class)) {
                    JsonElement items = json.get(relationName(field));
                    if (items == null || !items.isJsonArray())
                        continue;
                    // The item class is the field's first generic type argument, so a relation
                    // field must be declared with a concrete parameterized type.
                    Class<? extends OrmModel> itemClass = (Class<? extends OrmModel>)
                            ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    OrmCollection<OrmModel> list = new OrmCollection<>();
                    for (JsonElement item : items.getAsJsonArray())
                        list.add(fromJson(itemClass, item.getAsJsonObject()));
                    field.set(model, list);
                } else if (field.getAnnotation(DatabaseField.class).foreign()) {
                    JsonElement included = json.get(field.getName());
                    JsonElement id = json.get(field.getName() + "Id");
                    // An included object wins over the id. When both "customer" and "customerId"
                    // are present, the full object is read and the id is ignored.
                    if (included != null && included.isJsonObject()) {
                        field.set(model, fromJson((Class<? extends OrmModel>) field.getType(), included.getAsJsonObject()));
                    } else if (id != null && !id.isJsonNull()) {
                        // With no included object, a stub of the field's type is made that holds
                        // only the id, and its dirty state is cleared.
                        OrmModel reference = (OrmModel) field.getType().getDeclaredConstructor().newInstance();
                        reference.setId(UUID.fromString(id.getAsString()));
                        reference.resetDirty();
                        field.set(model, reference);
                    }
                } else {
                    JsonElement value = json.get(field.getName());
                    // A missing key and a JSON null both leave the field as the constructor set
                    // it.
                    if (value != null && !value.isJsonNull())
                        field.set(model, fromJsonValue(field.getType(), value));
                }
            }
            // A catalog read with a name but no search name gets setName called with that same
            // name. This runs before resetDirty, so whatever setName changes is not left dirty.
            if (model instanceof OrmCatalog && ((OrmCatalog) model).getSearchName() == null && ((OrmCatalog) model).getName() != null)
                ((OrmCatalog) model).setName(((OrmCatalog) model).getName());
            model.resetDirty();
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + modelClass.getSimpleName() + " from " + json, e);
        }
    }

    public static <T extends OrmModel> List<T> fromJson(Class<T> modelClass, JsonArray array) {
        List<T> list = new ArrayList<>();
        // Each element must be a JSON object; any other element makes Gson's getAsJsonObject
        // throw.
        for (JsonElement element : array)
            list.add(fromJson(modelClass, element.getAsJsonObject()));
        return list;
    }

    /** A value as a filter or a model sends it. */
    public static JsonElement toJsonValue(Object value) {
        // Checks are tried in turn and the first match wins, so a value that fits several types
        // gets the earliest form. Anything unmatched falls through to Gson's default tree.
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof JsonElement)
            return (JsonElement) value;
        if (value instanceof OrmNumber)
            return new JsonPrimitive(((OrmNumber<?>) value).toBigDecimal());
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        if (value instanceof String || value instanceof UUID)
            return new JsonPrimitive(value.toString());
        if (value instanceof DateTime)
            return new JsonPrimitive(((DateTime) value).toDateTime(DateTimeZone.UTC).toString());
        if (value instanceof OrmEnumeration)
            return new JsonPrimitive(((OrmEnumeration) value).getValue());
        if (value instanceof Enum)
            return new JsonPrimitive(((Enum<?>) value).name());
        if (value instanceof OrmModel)
            return toJsonValue(((OrmModel) value).getId());
        if (value instanceof LBOperatorEq) {
            JsonObject json = new JsonObject();
            // An equality operator becomes {"eq": value}, with its value converted by these same
            // rules.
            json.add("eq", toJsonValue(((LBOperatorEq) value).getValue()));
            return json;
        }
        if (value instanceof LBFilter)
            return ((LBFilter) value).toJson();
        if (value instanceof Map) {
            JsonObject json = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                json.add(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            return json;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            // Arrays of primitives are not Object[], so they skip this branch and go to Gson.
            JsonArray json = new JsonArray();
            for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value))
                json.add(toJsonValue(item));
            return json;
        }
        return GSON.toJsonTree(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromJsonValue(Class<?> type, JsonElement value) {
        if (type == String.class)
            return value.getAsString();
        if (type == UUID.class)
            return UUID.fromString(value.getAsString());
        if (type == DateTime.class)
            return value.getAsJsonPrimitive().isNumber() ? new DateTime(value.getAsLong())
                    : new DateTime(DateTime.parse(value.getAsString()).getMillis());
        if (OrmNumber.class.isAssignableFrom(type)) {
            try {
                // getConstructor finds only public constructors, so each OrmNumber subclass needs
                // a public constructor that takes a BigDecimal.
                return type.getConstructor(BigDecimal.class).newInstance(value.getAsBigDecimal());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
        }
        if (OrmEnumeration.class.isAssignableFrom(type))
            return OrmEnumeration.valueOf((Class<OrmEnumeration>) type, value.getAsString());
        if (type.isEnum())
            return Enum.valueOf((Class<Enum>) type, value.getAsString());
        if (OrmModel.class.isAssignableFrom(type))
            return fromJson((Class<OrmModel>) type, value.getAsJsonObject());
        return GSON.fromJson(value, type);
    }

    /** The JSON name of an item list: productItemList is "productItems". */
    public static String relationName(Field field) {
        String name = field.getName();
        // Only a trailing "List" is replaced: itemList becomes "items", while a field already
        // named items stays "items".
        return name.endsWith("List") ? name.substring(0, name.length() - 4) + "s" : name;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = FIELDS.get(modelClass);
        if (list == null) {
            list = new ArrayList<>();
            // Walks from the class up to Object, so inherited stored fields are included, the
            // subclass's fields before its superclasses'. Within one class the order is whatever
            // getDeclaredFields returns.
            for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields()) {
                    // The sync-state column is matched by its column name, so it is never sent and
                    // never read from JSON.
                    if (Modifier.isStatic(field.getModifiers()) || OrmModel.FIELD_SYNC_STATE.equals(columnName(field)))
                        continue;
                    if (field.isAnnotationPresent(DatabaseField.class) || field.isAnnotationPresent(DatabaseRelation.class)) {
                        // Turning off access checks once here lets toJson and fromJson read and
                        // write private fields later.
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
            FIELDS.put(modelClass, list);
        }
        return list;
    }

    private static String columnName(Field field) {
        DatabaseField annotation = field.getAnnotation(DatabaseField.class);
        return annotation != null ? annotation.columnName() : null;
    }
}
