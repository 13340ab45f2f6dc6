/*
 * Stand-in for the maker's server, which can't be had here: a small HTTP server (JDK and gson
 * only, no Android) that serves the app's sync and remote calls from the data it holds.
 * Start: see README, "Stand-ins".
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The REST API the app's repositories call, on 127.0.0.1:
 * <ul>
 * <li>GET /api/&lt;Model&gt;?filter=&lt;JSON&gt; - the rows the filter selects;
 * POST /api/&lt;Model&gt; (a row or an array) - stores them, answers the rows stored (a closed
 * check moves its sales, stock and bonus points, a posted movement its stock);</li>
 * <li>GET /api/&lt;Model&gt;/balance?at=&amp;filter= - a register's balances;</li>
 * <li>GET /api/CustomerOrder/receiptList?filter=&amp;from=&amp;to=&amp;withoutReceipt=&amp;search= -
 * customer orders, each with whether a check was made from it;</li>
 * <li>POST /api/LoyaltyPolicy/calculate (a check) - discounts and bonus points of the policies held;</li>
 * <li>POST /api/TenantAccount/login {login, password} - the account and its client;</li>
 * <li>GET /api/Form/&lt;code&gt;, POST /api/Form/&lt;code&gt;/answers - a form and its answers.</li>
 * </ul>
 * Errors answer {"error": text}.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8089;

    private final StubData data;
    private final HttpServer server;

    public StubServer(StubData data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * java stubs.server.StubServer [port] [data file]: port from the argument, else the system
     * property / environment variable "StubServerPort", else 8089; data from stubs/server/seed.json
     * (kept in memory), or from the given file (written back on each change).
     */
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("StubServerPort", System.getenv("StubServerPort"));
        StubData data = args.length > 1 ? StubData.load(Paths.get(args[1]), true)
                : StubData.load(Paths.get("stubs/server/seed.json"), false);
        StubServer server = new StubServer(data, port != null ? Integer.parseInt(port) : DEFAULT_PORT).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public StubData getData() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            JsonElement body = post ? JsonParser.parseString(read(exchange.getRequestBody())) : null;
            answer = route(path, post, query, body);
            if (answer == null) {
                code = 404;
                answer = error("Нет такого метода: " + exchange.getRequestURI().getPath());
            }
        } catch (SecurityException e) {
            code = 401;
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String[] path, boolean post, Map<String, String> query, JsonElement body) throws IOException {
        String model = path[0];
        String method = path.length > 1 ? path[1] : null;
        JsonObject filter = query.containsKey("filter") ? JsonParser.parseString(query.get("filter")).getAsJsonObject() : null;
        if (method == null && !post)
            return data.find(model, filter);
        if (method == null) {
            JsonArray stored = data.upsert(model, body.isJsonArray() ? body.getAsJsonArray() : single(body));
            if (model.equals("Check"))
                for (JsonElement check : stored)
                    postCheck(check.getAsJsonObject());
            if (model.equals("MovementOfProducts"))
                for (JsonElement movement : stored)
                    postMovement(movement.getAsJsonObject());
            return stored;
        }
        if (model.equals("TenantAccount") && method.equals("login") && post)
            return login(body.getAsJsonObject());
        if (model.equals("Form") && path.length == 2 && !post)
            return form(method);
        if (model.equals("Form") && path.length == 3 && path[2].equals("answers") && post)
            return answer(method, body.getAsJsonObject());
        if (model.equals("CustomerOrder") && method.equals("receiptList"))
            return receiptList(filter, query);
        if (model.equals("LoyaltyPolicy") && method.equals("calculate") && post)
            return calculate(body.getAsJsonObject());
        if (method.equals("balance") && !post)
            return data.balance(model, query.get("at"), filter);
        return null;
    }

    /**
     * What a closed check moves: its lines' sales (Sale: partner, product, quantity, amount),
     * stock (ProductInStock of its warehouse), bonus points and gift cards' values, a sale taking
     * stock away and its refund bringing it back, a purchase (Outcome) bringing stock in. Sent again,
     * it moves them anew.
     */
    private void postCheck(JsonObject check) throws IOException {
        String id = StubData.string(check.get("id"));
        String type = StubData.string(check.get("type"));
        boolean closed = "Closed".equals(StubData.string(check.get("status"))) && !(check.has("deleted") && check.get("deleted").getAsBoolean());
        int sale = !closed ? 0 : "Income".equals(type) ? 1 : "IncomeRefund".equals(type) ? -1 : 0;
        int stock = !closed ? 0 : "Income".equals(type) || "OutcomeRefund".equals(type) ? -1 : "IncomeRefund".equals(type) || "Outcome".equals(type) ? 1 : 0;
        String period = check.has("closedAt") ? StubData.string(check.get("closedAt")) : StubData.now();
        List<JsonObject> sales = new ArrayList<>(), stocks = new ArrayList<>();
        for (JsonElement element : items(check, "productItems")) {
            JsonObject item = element.getAsJsonObject();
            BigDecimal quantity = StubData.number(item, "quantity");
            if (sale != 0) {
                JsonObject row = new JsonObject();
                row.addProperty("period", period);
                row.add("partnerId", check.get("partnerId"));
                row.add("productId", item.get("productId"));
                row.addProperty("quantity", quantity.multiply(BigDecimal.valueOf(sale)));
                row.addProperty("amountConverted", amount(item).multiply(BigDecimal.valueOf(sale)));
                sales.add(row);
            }
            if (stock != 0) {
                JsonObject row = new JsonObject();
                row.addProperty("period", period);
                row.add("productId", item.get("productId"));
                row.add("featureId", item.get("featureId"));
                row.add("warehouseId", check.get("warehouseId"));
                row.addProperty("inStock", quantity.multiply(BigDecimal.valueOf(stock)));
                stocks.add(row);
            }
        }
        data.record("Sale", id, sales);
        data.record("ProductInStock", id, stocks);
        data.record("BonusPoint", id, sale != 0 ? bonusPoints(check, sale, period) : new ArrayList<>());
        List<JsonObject> giftCards = new ArrayList<>();
        for (JsonElement element : sale != 0 ? items(check, "paymentItems") : new JsonArray()) {
            JsonObject item = element.getAsJsonObject();
            if (!"GiftCard".equals(StubData.string(item.get("paymentOptionType"))))
                continue;
            JsonObject row = new JsonObject();
            row.addProperty("period", period);
            row.add("giftCardId", item.get("giftCardId"));
            row.add("giftCardSerialNumberId", item.get("giftCardSerialNumberId"));
            row.addProperty("amount", StubData.number(item, "giftCardAmount").multiply(BigDecimal.valueOf(-sale)));
            giftCards.add(row);
        }
        data.record("GiftCardValue", id, giftCards);
    }

    /**
     * The partner's bonus points that a sale (sign 1) or its refund (-1) moves: those its lines
     * earn (bonusPointIncomeItems) come in, those they are paid with (bonusPointOutcome) go out,
     * in the loyalty program of the policies applied (or of the points earned).
     */
    private List<JsonObject> bonusPoints(JsonObject check, int sign, String period) {
        List<JsonObject> rows = new ArrayList<>();
        if (!StubData.isSet(check.get("partnerId")))
            return rows;
        BigDecimal earned = BigDecimal.ZERO, spent = BigDecimal.ZERO;
        JsonElement program = null;
        for (JsonElement item : items(check, "loyaltyPolicyItems")) {
            JsonObject policy = data.byId("LoyaltyPolicy", StubData.string(item.getAsJsonObject().get("loyaltyPolicyId")));
            if (program == null && policy != null && policy.has("loyaltyProgramId"))
                program = policy.get("loyaltyProgramId");
        }
        for (JsonElement item : items(check, "bonusPointIncomeItems")) {
            earned = earned.add(StubData.number(item.getAsJsonObject(), "amount"));
            if (program == null)
                program = item.getAsJsonObject().get("loyaltyProgramId");
        }
        for (JsonElement item : items(check, "productItems"))
            spent = spent.add(StubData.number(item.getAsJsonObject(), "bonusPointOutcome"));
        for (BigDecimal income : new BigDecimal[]{earned, spent.negate()})
            if (income.signum() != 0) {
                JsonObject row = new JsonObject();
                row.addProperty("period", period);
                row.add("partnerId", check.get("partnerId"));
                row.add("loyaltyProgramId", program);
                row.addProperty("income", income.multiply(BigDecimal.valueOf(sign)));
                row.addProperty("reserve", 0);
                rows.add(row);
            }
        return rows;
    }

    /** A posted movement moves its lines' quantities from the sender's stock to the recipient's. */
    private void postMovement(JsonObject movement) throws IOException {
        boolean posted = movement.has("posted") && movement.get("posted").getAsBoolean()
                && !(movement.has("deleted") && movement.get("deleted").getAsBoolean());
        String period = movement.has("postedAt") ? StubData.string(movement.get("postedAt")) : StubData.now();
        List<JsonObject> stocks = new ArrayList<>();
        for (JsonElement element : posted ? items(movement, "productItems") : new JsonArray())
            for (String side : new String[]{"warehouseSenderId", "warehouseRecipientId"}) {
                JsonObject item = element.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("period", period);
                row.add("productId", item.get("productId"));
                row.add("featureId", item.get("featureId"));
                row.add("warehouseId", movement.get(side));
                BigDecimal quantity = StubData.number(item, "quantity");
                row.addProperty("inStock", side.equals("warehouseSenderId") ? quantity.negate() : quantity);
                stocks.add(row);
            }
        data.record("ProductInStock", StubData.string(movement.get("id")), stocks);
    }

    /** The account and client of the login whose password matches. */
    private JsonElement login(JsonObject credentials) {
        String login = StubData.string(credentials.get("login"));
        String password = StubData.string(credentials.get("password"));
        for (JsonElement element : data.getRoot().getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (StubData.string(account.get("login")).equalsIgnoreCase(String.valueOf(login).trim())
                    && StubData.string(account.get("password")).equals(password)) {
                JsonObject result = new JsonObject();
                result.add("account", account.get("account"));
                result.add("client", account.get("client"));
                return result;
            }
        }
        throw new SecurityException("Неверный логин или пароль");
    }

    private JsonElement form(String code) {
        JsonObject forms = data.getRoot().getAsJsonObject("forms");
        if (forms == null || !forms.has(code))
            throw new IllegalArgumentException("Нет такой формы: " + code);
        return forms.get(code);
    }

    /** Keeps the answer to the form (its fields must be filled in). */
    private JsonElement answer(String code, JsonObject answer) throws IOException {
        JsonObject form = form(code).getAsJsonObject();
        for (JsonElement field : form.getAsJsonArray("fields")) {
            String name = field.getAsJsonObject().get("name").getAsString();
            String value = StubData.string(answer.get(name));
            if (value == null || value.trim().isEmpty())
                throw new IllegalArgumentException("Не заполнено поле «" + field.getAsJsonObject().get("title").getAsString() + "»");
        }
        JsonObject row = answer.deepCopy();
        row.addProperty("formCode", code);
        JsonObject result = data.upsert("FormAnswer", single(row)).get(0).getAsJsonObject().deepCopy();
        result.addProperty("message", "Спасибо! Ваш вопрос отправлен, мы ответим вам.");
        return result;
    }

    /**
     * Customer orders of the filter, in the period (periodAt from..to), matching the search text
     * (number or partner's name), each as {customerOrder, hasReceipt}: whether a stored check was
     * made from it; withoutReceipt=true leaves those out.
     */
    private JsonElement receiptList(JsonObject filter, Map<String, String> query) {
        List<String> receipted = new ArrayList<>();
        for (JsonObject check : data.rows("Check")) {
            receipted.add(StubData.string(check.get("customerOrderId")));
            if (check.has("productItems"))
                for (JsonElement item : check.getAsJsonArray("productItems"))
                    receipted.add(StubData.string(item.getAsJsonObject().get("customerOrderId")));
        }
        String from = query.get("from"), to = query.get("to"), search = query.get("search");
        boolean withoutReceipt = Boolean.parseBoolean(query.get("withoutReceipt"));
        List<JsonObject> rows = new ArrayList<>();
        JsonObject where = filter != null && filter.has("where") ? filter.getAsJsonObject("where") : null;
        for (JsonObject order : data.rows("CustomerOrder")) {
            String periodAt = StubData.string(order.get("periodAt"));
            if (where != null && !StubData.matches(order, where)
                    || from != null && (periodAt == null || periodAt.compareTo(from) < 0)
                    || to != null && (periodAt == null || periodAt.compareTo(to) > 0)
                    || withoutReceipt && receipted.contains(StubData.string(order.get("id"))))
                continue;
            if (search != null && !search.trim().isEmpty()) {
                JsonObject partner = data.byId("Partner", StubData.string(order.get("partnerId")));
                String text = StubData.string(order.get("sequenceNumber")) + " " + (partner != null ? StubData.string(partner.get("name")) : "");
                if (!text.toLowerCase().contains(search.trim().toLowerCase()))
                    continue;
            }
            rows.add(order);
        }
        JsonObject page = filter != null ? filter.deepCopy() : new JsonObject();
        page.remove("where");
        JsonArray result = new JsonArray();
        for (JsonElement order : data.include(StubData.select(rows, page), page)) {
            JsonObject output = new JsonObject();
            output.add("customerOrder", order);
            output.addProperty("hasReceipt", receipted.contains(StubData.string(order.getAsJsonObject().get("id"))));
            result.add(output);
        }
        return result;
    }

    /**
     * The loyalty policies held that apply to the check (those needing a loyalty card only with
     * one, those with a minimum amount from it): each line's discount (discountPercent of its
     * amount), bonus points earned (bonusPointPercent of the rest) and the bonus points it may be
     * paid with (bonusPointOutcomePercent of the rest), in money and in points of the policy's
     * loyalty program (conversionRate money per point); and the partner's bonus point balance.
     */
    private JsonElement calculate(JsonObject check) {
        BigDecimal total = BigDecimal.ZERO;
        JsonArray items = items(check, "productItems");
        for (JsonElement item : items)
            total = total.add(beforeAutoDiscount(item.getAsJsonObject()));
        boolean hasCard = check.has("loyaltyCardId");
        List<JsonObject> policies = new ArrayList<>();
        for (JsonObject policy : data.rows("LoyaltyPolicy"))
            if (!policy.has("deleted") || !policy.get("deleted").getAsBoolean())
                if ((hasCard || !policy.has("loyaltyCardRequired") || !policy.get("loyaltyCardRequired").getAsBoolean())
                        && total.compareTo(StubData.number(policy, "minAmount")) >= 0)
                    policies.add(policy);

        JsonObject program = null;
        BigDecimal discountPercent = BigDecimal.ZERO, incomePercent = BigDecimal.ZERO, outcomePercent = BigDecimal.ZERO;
        JsonArray messages = new JsonArray();
        for (JsonObject policy : policies) {
            discountPercent = discountPercent.add(StubData.number(policy, "discountPercent"));
            incomePercent = incomePercent.add(StubData.number(policy, "bonusPointPercent"));
            outcomePercent = outcomePercent.max(StubData.number(policy, "bonusPointOutcomePercent"));
            if (program == null && policy.has("loyaltyProgramId"))
                program = data.byId("LoyaltyProgram", StubData.string(policy.get("loyaltyProgramId")));
            messages.add(StubData.string(policy.get("name")));
        }
        discountPercent = discountPercent.min(new BigDecimal(100));
        BigDecimal rate = program != null && StubData.number(program, "conversionRate").signum() > 0
                ? StubData.number(program, "conversionRate") : BigDecimal.ONE;

        JsonArray lines = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            BigDecimal amount = beforeAutoDiscount(item);
            BigDecimal discount = percent(amount, discountPercent);
            BigDecimal income = percent(amount.subtract(discount), incomePercent);
            BigDecimal limit = percent(amount.subtract(discount), outcomePercent);
            JsonObject line = new JsonObject();
            line.add("id", item.get("id"));
            line.addProperty("autoDiscountAmount", discount);
            line.addProperty("bonusPointIncomeConverted", income);
            line.addProperty("bonusPointIncome", income.divide(rate, 2, RoundingMode.HALF_UP));
            line.addProperty("bonusPointOutcomeLimitConverted", limit);
            line.addProperty("bonusPointOutcomeLimit", limit.divide(rate, 2, RoundingMode.HALF_UP));
            lines.add(line);
        }

        BigDecimal balance = BigDecimal.ZERO;
        String partnerId = StubData.string(check.get("partnerId"));
        if (partnerId != null)
            for (JsonObject row : data.rows("BonusPoint"))
                if (partnerId.equals(StubData.string(row.get("partnerId"))))
                    balance = balance.add(StubData.number(row, "income")).subtract(StubData.number(row, "reserve"));

        JsonObject result = new JsonObject();
        JsonArray policyList = new JsonArray();
        policies.forEach(policyList::add);
        result.add("loyaltyPolicyList", policyList);
        JsonObject resultData = new JsonObject();
        resultData.add("productItemList", lines);
        resultData.addProperty("bonusPointBalance", balance);
        resultData.addProperty("bonusPointBalanceConverted", balance.multiply(rate).setScale(2, RoundingMode.HALF_UP));
        if (program != null)
            resultData.add("loyaltyProgram", program);
        resultData.add("messageList", messages);
        result.add("data", resultData);
        return result;
    }

    /** A line's amount: its "amount", else price times quantity. */
    private static BigDecimal amount(JsonObject item) {
        if (item.has("amount") && StubData.number(item, "amount").signum() != 0)
            return StubData.number(item, "amount");
        return StubData.number(item, "price").multiply(StubData.number(item, "quantity"));
    }

    /** A line's amount before the automatic discount that an earlier calculation gave it. */
    private static BigDecimal beforeAutoDiscount(JsonObject item) {
        return amount(item).add(StubData.number(item, "autoDiscountAmount"));
    }

        private static BigDecimal percent(BigDecimal amount, BigDecimal percent) {
        return amount.multiply(percent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /** The document's item list under the key (productItems...), empty when it has none. */
    private static JsonArray items(JsonObject document, String key) {
        return document.has(key) ? document.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0)
                    query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
