/*
 * Stand-in for the maker's server, which can't be had here: the data it holds and the filters
 * that select from it. Plain JVM code (JDK and gson), no Android.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's rows, by model name ("Product", "Check"...), as JSON objects: each has an "id" and
 * the server's "updatedAt" (ISO-8601, UTC), set when a row is stored. A filter (the client's
 * where / include / order / skip / limit) selects rows; "<name>Id" keys are references that
 * include resolves, through the relation map of the data file where a relation's model name is
 * not its own name capitalised. Writes go to the data file when one is given to save to.
 */
public class StubData {
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final JsonObject relations;
    private final JsonObject root;
    private final Path saveTo;

    public StubData(JsonObject root, Path saveTo) {
        this.root = root;
        this.saveTo = saveTo;
        this.relations = root.has("relations") ? root.getAsJsonObject("relations") : new JsonObject();
        JsonObject data = root.has("collections") ? root.getAsJsonObject("collections") : new JsonObject();
        String now = now();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : entry.getValue().getAsJsonArray()) {
                JsonObject object = row.getAsJsonObject();
                if (!object.has("updatedAt"))
                    object.addProperty("updatedAt", now);
                rows.add(object);
            }
            collections.put(entry.getKey(), rows);
        }
    }

    /** The data of the file; with save, writes go back to it. */
    public static StubData load(Path file, boolean save) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        return new StubData(root, save ? file : null);
    }

    public JsonObject getRoot() {
        return root;
    }

    /** Now as the app writes dates: ISO-8601 in UTC with milliseconds, so that text order is time order. */
    public static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    public synchronized List<JsonObject> rows(String model) {
        return new ArrayList<>(collections.getOrDefault(model, new ArrayList<>()));
    }

    public synchronized JsonObject byId(String model, String id) {
        for (JsonObject row : collections.getOrDefault(model, new ArrayList<>()))
            if (id != null && id.equals(string(row.get("id"))))
                return row;
        return null;
    }

    /** Stores the rows (new or replacing those with their id), stamped now; the rows stored. */
    public synchronized JsonArray upsert(String model, JsonArray rows) throws IOException {
        List<JsonObject> list = collections.computeIfAbsent(model, k -> new ArrayList<>());
        JsonArray stored = new JsonArray();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            if (!row.has("id"))
                row.addProperty("id", UUID.randomUUID().toString());
            row.addProperty("updatedAt", now());
            JsonObject old = byId(model, string(row.get("id")));
            if (old != null)
                list.set(list.indexOf(old), row);
            else
                list.add(row);
            stored.add(row);
        }
        save();
        return stored;
    }

    /** Replaces the rows of the model that the document (recorderId) made by the given ones. */
    public synchronized void record(String model, String recorderId, List<JsonObject> rows) throws IOException {
        List<JsonObject> list = collections.computeIfAbsent(model, k -> new ArrayList<>());
        list.removeIf(row -> recorderId.equals(string(row.get("recorderId"))));
        for (JsonObject row : rows) {
            row.addProperty("id", UUID.randomUUID().toString());
            row.addProperty("recorderId", recorderId);
            row.addProperty("updatedAt", now());
            list.add(row);
        }
        save();
    }

    private void save() throws IOException {
        if (saveTo == null)
            return;
        JsonObject data = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> entry : collections.entrySet()) {
            JsonArray rows = new JsonArray();
            entry.getValue().forEach(rows::add);
            data.add(entry.getKey(), rows);
        }
        root.add("collections", data);
        Files.write(saveTo, root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The model's rows that the filter selects, ordered, paged and with its includes. */
    public JsonArray find(String model, JsonObject filter) {
        List<JsonObject> rows = select(rows(model), filter);
        return include(rows, filter);
    }

    /** Where, order, skip and limit of the filter (null selects all). */
    public static List<JsonObject> select(List<JsonObject> rows, JsonObject filter) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject where = filter != null && filter.has("where") ? filter.getAsJsonObject("where") : null;
        for (JsonObject row : rows)
            if (where == null || matches(row, where))
                result.add(row);
        if (filter != null && filter.has("order")) {
            Comparator<JsonObject> comparator = null;
            for (JsonElement key : filter.getAsJsonArray("order")) {
                String[] parts = key.getAsString().trim().split("\\s+");
                Comparator<JsonObject> next = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC"))
                    next = next.reversed();
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            if (comparator != null)
                result.sort(comparator);
        }
        int skip = filter != null && filter.has("skip") ? filter.get("skip").getAsInt() : 0;
        int limit = filter != null && filter.has("limit") ? filter.get("limit").getAsInt() : 0;
        int from = Math.min(skip, result.size());
        int to = limit > 0 ? Math.min(from + limit, result.size()) : result.size();
        return new ArrayList<>(result.subList(from, to));
    }

    /** Whether the row meets every condition of the where ("and" / "or" take lists of wheres). */
    public static boolean matches(JsonObject row, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            String key = condition.getKey();
            JsonElement value = condition.getValue();
            if (key.equals("and") || key.equals("or")) {
                boolean any = false, all = true;
                for (JsonElement part : value.getAsJsonArray()) {
                    boolean match = matches(row, part.getAsJsonObject());
                    any |= match;
                    all &= match;
                }
                if (key.equals("and") ? !all : !any)
                    return false;
            } else if (!test(row.get(key), value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonElement field, JsonElement condition) {
        if (!condition.isJsonObject())
            return compare(field, condition) == 0;
        for (Map.Entry<String, JsonElement> operator : condition.getAsJsonObject().entrySet()) {
            JsonElement operand = operator.getValue();
            boolean match;
            switch (operator.getKey()) {
                case "eq": match = compare(field, operand) == 0; break;
                case "neq": match = compare(field, operand) != 0; break;
                case "gt": match = isSet(field) && compare(field, operand) > 0; break;
                case "gte": match = isSet(field) && compare(field, operand) >= 0; break;
                case "lt": match = isSet(field) && compare(field, operand) < 0; break;
                case "lte": match = isSet(field) && compare(field, operand) <= 0; break;
                case "inq":
                case "nin":
                    boolean found = false;
                    for (JsonElement item : operand.getAsJsonArray())
                        found |= compare(field, item) == 0;
                    match = found == operator.getKey().equals("inq");
                    break;
                case "like":
                    match = isSet(field) && string(field).toLowerCase().contains(string(operand).toLowerCase().replace("%", ""));
                    break;
                default:
                    throw new IllegalArgumentException("Неизвестный оператор " + operator.getKey());
            }
            if (!match)
                return false;
        }
        return true;
    }

    public static boolean isSet(JsonElement value) {
        return value != null && !value.isJsonNull();
    }

    /** Numbers by value, anything else by its text; missing (null) first. */
    public static int compare(JsonElement a, JsonElement b) {
        if (!isSet(a) || !isSet(b))
            return Boolean.compare(isSet(a), isSet(b));
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        return string(a).compareTo(string(b));
    }

    public static String string(JsonElement value) {
        return isSet(value) ? (value.isJsonPrimitive() ? value.getAsString() : value.toString()) : null;
    }

    public static BigDecimal number(JsonObject row, String key) {
        JsonElement value = row != null ? row.get(key) : null;
        return isSet(value) && value.isJsonPrimitive() ? value.getAsBigDecimal() : BigDecimal.ZERO;
    }

    /** Copies of the rows with the filter's relations put in. */
    public JsonArray include(List<JsonObject> rows, JsonObject filter) {
        JsonArray result = new JsonArray();
        JsonArray include = filter != null && filter.has("include") ? filter.getAsJsonArray("include") : null;
        for (JsonObject row : rows) {
            JsonObject copy = row.deepCopy();
            if (include != null)
                for (JsonElement item : include) {
                    String relation = item.isJsonObject() ? item.getAsJsonObject().get("relation").getAsString() : item.getAsString();
                    JsonObject scope = item.isJsonObject() && item.getAsJsonObject().has("scope") ? item.getAsJsonObject().getAsJsonObject("scope") : null;
                    JsonElement embedded = copy.get(relation);
                    if (embedded != null && embedded.isJsonArray()) {
                        List<JsonObject> items = new ArrayList<>();
                        embedded.getAsJsonArray().forEach(e -> items.add(e.getAsJsonObject()));
                        copy.add(relation, include(items, scope));
                    } else if (isSet(copy.get(relation + "Id"))) {
                        String model = relations.has(relation) ? relations.get(relation).getAsString()
                                : Character.toUpperCase(relation.charAt(0)) + relation.substring(1);
                        JsonObject target = byId(model, string(copy.get(relation + "Id")));
                        if (target != null)
                            copy.add(relation, include(java.util.Collections.singletonList(target), scope).get(0));
                    }
                }
            result.add(copy);
        }
        return result;
    }

    /**
     * A register's balances at the time: its rows up to then ("period" not after it) that the
     * filter's where selects, summed by their references ("...Id"), each number added up.
     */
    public JsonArray balance(String model, String at, JsonObject filter) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        JsonObject where = filter != null && filter.has("where") ? filter.getAsJsonObject("where") : null;
        for (JsonObject row : rows(model)) {
            if (at != null && isSet(row.get("period")) && string(row.get("period")).compareTo(at) > 0)
                continue;
            if (where != null && !matches(row, where))
                continue;
            StringBuilder key = new StringBuilder();
            JsonObject group = new JsonObject();
            for (Map.Entry<String, JsonElement> field : row.entrySet())
                if (field.getKey().endsWith("Id") && !field.getKey().equals("ownerId") && !field.getKey().equals("recorderId")) {
                    key.append(string(field.getValue())).append('|');
                    group.add(field.getKey(), field.getValue());
                }
            JsonObject sum = groups.get(key.toString());
            if (sum == null) {
                group.addProperty("id", UUID.nameUUIDFromBytes((model + key).getBytes(StandardCharsets.UTF_8)).toString());
                if (at != null)
                    group.addProperty("period", at);
                groups.put(key.toString(), sum = group);
            }
            for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                    sum.add(field.getKey(), new JsonPrimitive(number(sum, field.getKey()).add(value.getAsBigDecimal())));
            }
        }
        return include(new ArrayList<>(groups.values()), filter);
    }

}
