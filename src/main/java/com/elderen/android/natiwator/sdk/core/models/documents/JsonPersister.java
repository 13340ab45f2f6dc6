/*
 * Stores a field's value object as JSON text in a long-string column and rebuilds it on read with
 * one shared Gson. Writes go through javaToSqlArg; reads go through resultToSqlArg and then
 * sqlArgToJava, which uses the field's declared type.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.google.gson.Gson;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Column type of a plain value object of the field's own type (the marking code params and
 * check result of a package code), stored as its JSON text.
 */
public class JsonPersister extends BaseDataType {
    private static final JsonPersister SINGLETON = new JsonPersister();
    private static final Gson GSON = new Gson();

    private JsonPersister() {
        // No classes are associated with it, so it applies only to fields that name it as
        // persisterClass.
        super(SqlType.LONG_STRING, new Class<?>[0]);
    }

    public static JsonPersister getSingleton() {
        return SINGLETON;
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
        // The cast holds because resultToSqlArg always yields the column's string.
        return GSON.fromJson((String) sqlArg, fieldType.getType());
    }
}
