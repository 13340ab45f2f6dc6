/*
 * Checks both ends of a query filter: how LBFilter and its where, order, include and page parts
 * turn into JSON, and how StubData, given such JSON, selects, orders, pages and joins rows.
 * orderListFilter builds the filter one list screen uses. The tests render it with toString, or
 * hand toJson to find and balance and compare the ids or joined fields that come back. The fixture
 * is shared by every test and is only read.
 */
package com.elderen.android.sdk.core.network;

import static org.junit.Assert.assertEquals;

import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.server.StubData;

/** What a filter that the app builds sends, and what the server's rows it selects. */
public class FilterTest {
    /**
     * Fixed ids let the expected JSON be spelled out; their createdAt values in the fixture run A,
     * C, B, so date order differs from id order.
     */
    private static final UUID A = UUID.fromString("00000000-0000-4000-8000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-4000-8000-00000000000b");
    private static final UUID C = UUID.fromString("00000000-0000-4000-8000-00000000000c");

    /**
     * The relations entry maps the include name contract onto the PartnerContract collection,
     * while partner and product are expected to find Partner and Product with no entry. Only A has
     * a contract and product items, and b4 lies past the balance time used below.
     */
    private final StubData data = new StubData(JsonParser.parseString("{"
            + "\"relations\": {\"contract\": \"PartnerContract\"},"
            + "\"collections\": {"
            + " \"CustomerOrder\": ["
            + "  {\"id\": \"" + A + "\", \"createdAt\": \"2024-01-01T10:00:00.000Z\", \"partnerId\": \"p1\", \"contractId\": \"c1\", \"amount\": 5,"
            + "   \"productItems\": [{\"id\": \"i1\", \"productId\": \"g1\"}]},"
            + "  {\"id\": \"" + B + "\", \"createdAt\": \"2024-03-01T10:00:00.000Z\", \"partnerId\": \"p2\", \"amount\": 20},"
            + "  {\"id\": \"" + C + "\", \"createdAt\": \"2024-02-01T10:00:00.000Z\", \"partnerId\": \"p1\", \"amount\": 100}],"
            + " \"Partner\": [{\"id\": \"p1\", \"name\": \"Иванов\"}, {\"id\": \"p2\", \"name\": \"Петров\"}],"
            + " \"PartnerContract\": [{\"id\": \"c1\", \"name\": \"Договор 1\"}],"
            + " \"Product\": [{\"id\": \"g1\", \"name\": \"Хлеб\"}],"
            + " \"BonusPoint\": ["
            + "  {\"id\": \"b1\", \"period\": \"2024-01-01T00:00:00.000Z\", \"partnerId\": \"p1\", \"income\": 100, \"reserve\": 10},"
            + "  {\"id\": \"b2\", \"period\": \"2024-02-01T00:00:00.000Z\", \"partnerId\": \"p1\", \"income\": -30, \"reserve\": 0},"
            + "  {\"id\": \"b3\", \"period\": \"2024-02-01T00:00:00.000Z\", \"partnerId\": \"p2\", \"income\": 7, \"reserve\": 0},"
            + "  {\"id\": \"b4\", \"period\": \"2025-01-01T00:00:00.000Z\", \"partnerId\": \"p1\", \"income\": 1000, \"reserve\": 0}]"
            + "}}").getAsJsonObject(), null);

    /** The customer order list's filter: ids by inq, newest first, a page, nested includes. */
    private static LBFilter orderListFilter(List<UUID> ids, long skip, long limit) {
        LBFilter filter = new LBFilter();
        LBOperatorInq operator = new LBOperatorInq();
        operator.addAll(ids);
        // The operator goes into a where with no field name, so it renders as its own inq object
        // and is then nested under id.
        LBFilterWhere andOnly = new LBFilterWhere();
        andOnly.put(operator);
        LBFilterWhere where = new LBFilterWhere();
        where.put("id", andOnly);
        filter.setWhere(where);
        filter.setOrder(Arrays.asList(new LBFilterOrder("createdAt", LBFilterOrder.Order.DESC)));
        LBFilter items = new LBFilter();
        items.getInclude().add(new LBFilterInclude("product"));
        List<LBFilterInclude> include = new ArrayList<>();
        include.add(new LBFilterInclude("partner"));
        include.add(new LBFilterInclude("contract"));
        // Passing a nested filter turns this include into an object with relation and scope; the
        // other includes stay plain strings.
        include.add(new LBFilterInclude("productItems", items));
        filter.setInclude(include);
        filter.setSkip(skip);
        filter.setLimit(limit);
        return filter;
    }

    /**
     * Collects each row's id in row order; a row without an id fails, because get returns null
     * there.
     */
    private static List<String> ids(JsonArray rows) {
        List<String> ids = new ArrayList<>();
        for (JsonElement row : rows)
            ids.add(row.getAsJsonObject().get("id").getAsString());
        return ids;
    }

    @Test
    public void theFilterGoesAsJsonWithOperatorsOrderPageAndNestedIncludes() {
        // The keys come out as where, include, order, limit, skip whatever order the setters ran
        // in, with the page numbers as given: limit 16, skip 32.
        assertEquals("{\"where\":{\"id\":{\"inq\":[\"" + A + "\",\"" + C + "\"]}},"
                        + "\"include\":[\"partner\",\"contract\",{\"relation\":\"productItems\",\"scope\":{\"include\":[\"product\"]}}],"
                        + "\"order\":[\"createdAt DESC\"],\"limit\":16,\"skip\":32}",
                orderListFilter(Arrays.asList(A, C), 32, 16).toString());

        LBFilter filter = new LBFilter();
        filter.getWhere().put("partnerId", new LBOperatorEq(A.toString()));
        // A bare value renders without an operator, unlike the eq wrapper one line up.
        filter.getWhere().put("giftCardId", "g1");
        LBFilterWhere after = new LBFilterWhere();
        // 13:00 at UTC+3 is 10:00 UTC, and the expected JSON writes the date in UTC with
        // milliseconds.
        after.put("gt", new DateTime(2024, 3, 1, 13, 0, DateTimeZone.forOffsetHours(3)));
        filter.getWhere().put("updatedAt", after);
        assertEquals("{\"where\":{\"partnerId\":{\"eq\":\"" + A + "\"},\"giftCardId\":\"g1\","
                + "\"updatedAt\":{\"gt\":\"2024-03-01T10:00:00.000Z\"}}}", filter.toString());
    }

    @Test
    public void theServerSelectsOrdersPagesAndIncludesAsTheFilterSays() {
        // A limit of 0 is expected to return every match: all three orders, newest first, B
        // (March), C (February), A (January).
        JsonObject filter = orderListFilter(Arrays.asList(A, B, C), 0, 0).toJson();
        JsonArray rows = data.find("CustomerOrder", filter);
        assertEquals(Arrays.asList(B.toString(), C.toString(), A.toString()), ids(rows));
        // Index 2 is A, the oldest and the only order with a contract and product items, so it
        // carries all three includes.
        JsonObject first = rows.get(2).getAsJsonObject();
        assertEquals("Иванов", first.getAsJsonObject("partner").get("name").getAsString());
        assertEquals("Договор 1", first.getAsJsonObject("contract").get("name").getAsString());
        assertEquals("Хлеб", first.getAsJsonArray("productItems").get(0).getAsJsonObject()
                .getAsJsonObject("product").get("name").getAsString());

        // Skip 1 and limit 1 over B, C, A leave just C; dropping B from the inq list leaves C, A.
        assertEquals(Arrays.asList(C.toString()), ids(data.find("CustomerOrder", orderListFilter(Arrays.asList(A, B, C), 1, 1).toJson())));
        assertEquals(Arrays.asList(C.toString(), A.toString()), ids(data.find("CustomerOrder", orderListFilter(Arrays.asList(A, C), 0, 0).toJson())));

        LBFilter eq = new LBFilter();
        eq.getWhere().put("partnerId", new LBOperatorEq("p1"));
        LBFilterWhere after = new LBFilterWhere();
        // Of p1's orders, A (January 1) is before this instant and C (February 1) after it, so
        // only C passes both conditions.
        after.put("gt", new DateTime(2024, 1, 15, 0, 0, DateTimeZone.UTC));
        eq.getWhere().put("createdAt", after);
        assertEquals(Arrays.asList(C.toString()), ids(data.find("CustomerOrder", eq.toJson())));
    }

    @Test
    public void aBalanceSumsTheRowsUpToItsTimeByReference() {
        LBFilter filter = new LBFilter();
        filter.getWhere().put("partnerId", new LBOperatorEq("p1"));
        filter.getInclude().add(new LBFilterInclude("partner"));
        // For p1 up to June 2024 the rows are b1 and b2: income 100 − 30 = 70, reserve 10 + 0 =
        // 10; b4, in 2025, is past the time.
        JsonArray balance = data.balance("BonusPoint", "2024-06-01T00:00:00.000Z", filter.toJson());
        assertEquals(1, balance.size());
        JsonObject row = balance.get(0).getAsJsonObject();
        assertEquals(70, row.get("income").getAsInt());
        assertEquals(10, row.get("reserve").getAsInt());
        assertEquals("Иванов", row.getAsJsonObject("partner").get("name").getAsString());
        // Without a filter the expected two rows match the two partners that have rows before that
        // time.
        assertEquals(2, data.balance("BonusPoint", "2024-06-01T00:00:00.000Z", null).size());
    }
}
