/*
 * Simulates a registered fiscal register in memory. The constructor loads a State object from the
 * context's shared preferences, and processJson writes it back as JSON after every task that
 * succeeds; with a null context the state lives only in this object. Callers open the connection
 * and put inputs with setParam. They then call processJson or queryData and read the results
 * through getParamString or getParamDateTime. Each call clears the inputs and sets errorCode and
 * errorDescription. The task's type chooses a handler, and any FptrException becomes LIBFPTR_ERROR
 * with its code and message.
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the fiscal register's driver (a device that can't be had here). It plays a
 * registered register with its fiscal storage: it keeps the shift (open, closed, expired after 24
 * hours), the shift and document numbers, the receipt numbers of the shift, the cash in the drawer,
 * the register's clock and the marking codes checked for the next receipt, in the context's
 * preferences as a device keeps them over restarts. It answers the JSON tasks that the app sends
 * (processJson) and the parameter calls (setParam, queryData, getParam...) from that state and
 * from the task, and writes what a register would print to the log.
 */
public class Fptr implements IFptr {

    private static final String TAG = "Fptr";

    private static final String PREFERENCES = "ru.obvonex.drivers10.fptr.device";

    /** Shift length of a register */
    private static final long SHIFT_HOURS = 24;

    /** Allowed difference of sums, one kopeck */
    private static final BigDecimal KOPECK = new BigDecimal("0.01");

    /** Register's state */
    static class State {
        boolean shiftOpened;
        long shiftNumber;
        long shiftOpenedAt;
        long documentNumber;
        long receiptNumber;
        String cash = "0";
        long clockOffset;
        List<String> checkedMarks = new ArrayList<>();
    }

    /** Registration data of the register */
    private static final String FN_NUMBER = "9960440300000001";
    private static final String REGISTRATION_NUMBER = "0000000001012345";
    private static final String FNS_URL = "www.nalog.gov.ru";
    private static final String FFD_VERSION = "1.2";
    private static final String TAXATION_TYPE = "osn";

    private final SharedPreferences preferences;
    private State state;
    private boolean opened;
    private final Map<Integer, Object> inputParams = new HashMap<>();
    private final Map<Integer, Object> outputParams = new HashMap<>();
    private int errorCode;
    private String errorDescription = "Ошибок нет";

    /**
     * Конструктор
     *
     * @param context Контекст, в настройках которого хранится состояние аппарата
     */
    public Fptr(Context context) {
        preferences = context != null ? context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
        String json = preferences != null ? preferences.getString("state", null) : null;
        state = json != null ? new Gson().fromJson(json, State.class) : new State();
    }

    /** Connection to the register */
    public int open() {
        // Always succeeds and reaches no device, whereas the real driver's open reports an error
        // when it cannot connect to the register.
        opened = true;
        return ok();
    }

    public int close() {
        opened = false;
        return ok();
    }

    public boolean isOpened() {
        return opened;
    }

    public void setParam(int paramId, int value) {
        inputParams.put(paramId, value);
    }

    public void setParam(int paramId, String value) {
        inputParams.put(paramId, value);
    }

    public String getParamString(int paramId) {
        Object value = outputParams.get(paramId);
        return value != null ? value.toString() : "";
    }

    public Date getParamDateTime(int paramId) {
        Object value = outputParams.get(paramId);
        return value instanceof Date ? (Date) value : new Date(0);
    }

    public int errorCode() {
        return errorCode;
    }

    public String errorDescription() {
        return errorDescription;
    }

    /**
     * Reads the data named by LIBFPTR_PARAM_DATA_TYPE into the output parameters
     */
    public int queryData() {
        try {
            checkOpened();
            Object type = inputParams.get(LIBFPTR_PARAM_DATA_TYPE);
            // Only LIBFPTR_DT_DATE_TIME is answered here, and every other data type fails with
            // code 2, while the real driver serves many data types through queryData.
            if (!Integer.valueOf(LIBFPTR_DT_DATE_TIME).equals(type))
                throw new FptrException(2, "Не поддерживается в данном режиме");
            outputParams.put(LIBFPTR_PARAM_DATE_TIME, new Date(now()));
            return ok();
        } catch (FptrException e) {
            return error(e);
        } finally {
            inputParams.clear();
        }
    }

    /**
     * Runs the JSON task in LIBFPTR_PARAM_JSON_DATA; its answer goes to the output parameter
     * LIBFPTR_PARAM_JSON_DATA
     */
    public int processJson() {
        try {
            checkOpened();
            Object data = inputParams.get(LIBFPTR_PARAM_JSON_DATA);
            JsonObject task;
            try {
                task = JsonParser.parseString(String.valueOf(data)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new FptrException(3, "Неверный формат задания JSON");
            }
            JsonElement answer = process(task);
            if (preferences != null)
                preferences.edit().putString("state", new Gson().toJson(state)).apply();
            outputParams.put(LIBFPTR_PARAM_JSON_DATA, answer.toString());
            return ok();
        } catch (FptrException e) {
            outputParams.put(LIBFPTR_PARAM_JSON_DATA, "");
            return error(e);
        } finally {
            inputParams.clear();
        }
    }

    private JsonElement process(JsonObject task) throws FptrException {
        String type = string(task, "type");
        if (type == null)
            throw new FptrException(4, "Не задан тип задания");
        switch (type) {
            case "sell":
            case "sellReturn":
            case "buy":
            case "buyReturn":
                return receipt(type, task);
            case "cashIn":
            case "cashOut":
                return cash(type, task);
            case "openShift":
                return openShift(task);
            case "closeShift":
                return closeShift(task);
            case "reportX":
                print("X-ОТЧЕТ", "Смена: " + state.shiftNumber, "Чеков за смену: " + state.receiptNumber,
                        "Наличность в кассе: " + state.cash);
                return new JsonObject();
            case "getShiftStatus":
                return shiftStatus();
            case "getDeviceStatus": {
                JsonObject status = new JsonObject();
                status.addProperty("currentDateTime", isoDateTime(now()));
                status.addProperty("shiftState", shiftState());
                status.addProperty("fiscal", true);
                JsonObject answer = new JsonObject();
                answer.add("deviceStatus", status);
                return answer;
            }
            case "getRegistrationInfo":
                return registrationInfo();
            case "setDateTime":
                return setDateTime(task);
            case "continuePrint":
                // Печать не прерывалась: продолжать нечего
                return new JsonObject();
            case "nonFiscal":
                print(lines(task.getAsJsonArray("items")));
                return new JsonObject();
            case "validateMarks":
            case "addMarksToBuffer":
                return checkMarks(task);
            default:
                throw new FptrException(5, "Неизвестный тип задания: " + type);
        }
    }

    /** Чек: итог из позиций, НДС, оплаты и сдача */
    private JsonElement receipt(String type, JsonObject task) throws FptrException {
        checkShiftForDocument();

        BigDecimal total = BigDecimal.ZERO;
        Map<String, BigDecimal> vatSums = new HashMap<>();
        List<String> lines = new ArrayList<>();
        JsonArray items = task.getAsJsonArray("items");
        if (items == null || items.size() == 0)
            throw new FptrException(20, "Чек не содержит позиций");
        int positions = 0;
        for (JsonElement itemE : items) {
            JsonObject item = itemE.getAsJsonObject();
            if (!"position".equals(string(item, "type"))) {
                lines.addAll(Arrays.asList(lines(single(item))));
                continue;
            }
            ++positions;
            BigDecimal price = money(item, "price");
            BigDecimal quantity = decimal(item, "quantity");
            if (price == null || quantity == null || quantity.signum() <= 0 || price.signum() < 0)
                throw new FptrException(21, "Неверная цена или количество позиции");
            BigDecimal amount = money(item, "amount");
            if (amount == null)
                amount = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
            if (amount.signum() < 0)
                throw new FptrException(21, "Неверная сумма позиции");

            JsonObject tax = item.getAsJsonObject("tax");
            String taxType = tax != null ? string(tax, "type") : null;
            if (taxType == null)
                throw new FptrException(22, "Не задана ставка НДС позиции");
            vatSums.put(taxType, vatSums.getOrDefault(taxType, BigDecimal.ZERO).add(vat(taxType, amount)));

            JsonObject imcParams = item.getAsJsonObject("imcParams");
            if (imcParams != null) {
                String code = decodeMark(string(imcParams, "imc"));
                if (!state.checkedMarks.contains(code))
                    throw new FptrException(23, "Код маркировки позиции не проверен");
            }

            total = total.add(amount);
            lines.add(String.format(Locale.ROOT, "%s %s x %s = %s", string(item, "name"),
                    quantity.stripTrailingZeros().toPlainString(), price.toPlainString(), amount.toPlainString()));
        }
        if (positions == 0)
            throw new FptrException(20, "Чек не содержит позиций");

        // Итог задания принимается, если он отличается от суммы позиций не больше, чем на
        // округление каждой позиции до копейки
        BigDecimal taskTotal = money(task, "total");
        if (taskTotal != null) {
            if (taskTotal.subtract(total).abs().compareTo(KOPECK.multiply(BigDecimal.valueOf(positions))) > 0)
                throw new FptrException(24, "Итог чека не совпадает с суммой позиций");
            total = taskTotal;
        }

        BigDecimal cashPaid = BigDecimal.ZERO;
        BigDecimal otherPaid = BigDecimal.ZERO;
        JsonArray payments = task.getAsJsonArray("payments");
        if (payments != null) {
            for (JsonElement paymentE : payments) {
                JsonObject payment = paymentE.getAsJsonObject();
                String paymentType = string(payment, "type");
                BigDecimal sum = money(payment, "sum");
                if (sum == null || sum.signum() < 0)
                    throw new FptrException(25, "Неверная сумма оплаты");
                if ("cash".equals(paymentType))
                    cashPaid = cashPaid.add(sum);
                else if ("electronically".equals(paymentType) || "prepaid".equals(paymentType)
                        || "credit".equals(paymentType) || "other".equals(paymentType))
                    otherPaid = otherPaid.add(sum);
                else
                    throw new FptrException(26, "Неверный способ расчета: " + paymentType);
                lines.add(String.format(Locale.ROOT, "%s: %s", paymentType, sum.toPlainString()));
            }
        }
        if (cashPaid.add(otherPaid).compareTo(total) < 0)
            throw new FptrException(27, "Сумма оплат меньше итога чека");
        if (otherPaid.compareTo(total) > 0)
            throw new FptrException(28, "Сумма безналичных оплат превышает итог чека");
        BigDecimal change = cashPaid.add(otherPaid).subtract(total);
        BigDecimal cashMovement = cashPaid.subtract(change);

        // Наличность: приход и возврат расхода вносят, возврат прихода и расход выдают
        BigDecimal cash = new BigDecimal(state.cash);
        cash = type.equals("sell") || type.equals("buyReturn") ? cash.add(cashMovement) : cash.subtract(cashMovement);
        if (cash.signum() < 0)
            throw new FptrException(29, "Недостаточно наличности в денежном ящике");
        state.cash = cash.toPlainString();
        state.checkedMarks.clear();

        ++state.receiptNumber;
        JsonObject fiscalParams = fiscalParams(type, total);
        fiscalParams.addProperty("fiscalReceiptNumber", state.receiptNumber);
        fiscalParams.addProperty("fnsUrl", FNS_URL);
        fiscalParams.addProperty("total", total.doubleValue());

        for (Map.Entry<String, BigDecimal> vatSum : vatSums.entrySet())
            lines.add(String.format(Locale.ROOT, "НДС %s: %s", vatSum.getKey(), vatSum.getValue().toPlainString()));
        lines.addAll(0, Arrays.asList(lines(task.getAsJsonArray("preItems"))));
        lines.add(0, "КАССОВЫЙ ЧЕК " + type);
        lines.add("ИТОГ: " + total.toPlainString());
        lines.add("СДАЧА: " + change.toPlainString());
        lines.add("ФД: " + state.documentNumber + " ФП: " + fiscalParams.get("fiscalDocumentSign").getAsString());
        print(lines.toArray(new String[0]));

        JsonObject answer = new JsonObject();
        answer.add("fiscalParams", fiscalParams);
        answer.addProperty("change", change.doubleValue());
        return answer;
    }

    /** НДС, входящий в сумму, по ставке */
    private static BigDecimal vat(String taxType, BigDecimal amount) throws FptrException {
        int rate;
        switch (taxType) {
            case "none": case "vat0": return BigDecimal.ZERO;
            case "vat5": rate = 5; break;
            case "vat7": rate = 7; break;
            case "vat10": rate = 10; break;
            case "vat20": rate = 20; break;
            case "vat22": rate = 22; break;
            default: throw new FptrException(22, "Неверная ставка НДС: " + taxType);
        }
        return amount.multiply(BigDecimal.valueOf(rate)).divide(BigDecimal.valueOf(100 + rate), 2, RoundingMode.HALF_UP);
    }

    /** Внесение и выплата */
    private JsonElement cash(String type, JsonObject task) throws FptrException {
        checkShiftForDocument();
        BigDecimal sum = money(task, "cashSum");
        if (sum == null || sum.signum() <= 0)
            throw new FptrException(30, "Неверная сумма внесения или выплаты");
        BigDecimal cash = new BigDecimal(state.cash);
        cash = type.equals("cashIn") ? cash.add(sum) : cash.subtract(sum);
        if (cash.signum() < 0)
            throw new FptrException(29, "Недостаточно наличности в денежном ящике");
        state.cash = cash.toPlainString();
        print(type.equals("cashIn") ? "ВНЕСЕНИЕ" : "ВЫПЛАТА", sum.toPlainString());
        return new JsonObject();
    }

    private JsonElement openShift(JsonObject task) throws FptrException {
        if (state.shiftOpened)
            throw new FptrException(40, "Смена уже открыта");
        state.shiftOpened = true;
        state.shiftNumber++;
        state.shiftOpenedAt = now();
        state.receiptNumber = 0;
        JsonObject answer = new JsonObject();
        JsonObject fiscalParams = fiscalParams("openShift", BigDecimal.ZERO);
        answer.add("fiscalParams", fiscalParams);
        print("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ", "Смена: " + state.shiftNumber, "Кассир: " + operator(task),
                "ФД: " + state.documentNumber);
        return answer;
    }

    private JsonElement closeShift(JsonObject task) throws FptrException {
        if (!state.shiftOpened)
            throw new FptrException(41, "Смена закрыта - операция невозможна");
        JsonObject fiscalParams = fiscalParams("closeShift", BigDecimal.ZERO);
        print("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ", "Смена: " + state.shiftNumber, "Кассир: " + operator(task),
                "Чеков за смену: " + state.receiptNumber, "Наличность в кассе: " + state.cash,
                "ФД: " + state.documentNumber);
        state.shiftOpened = false;
        state.receiptNumber = 0;
        JsonObject answer = new JsonObject();
        answer.add("fiscalParams", fiscalParams);
        return answer;
    }

    private JsonElement shiftStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("state", shiftState());
        status.addProperty("number", state.shiftNumber);
        if (state.shiftOpened)
            status.addProperty("expiredTime", isoDateTime(state.shiftOpenedAt + SHIFT_HOURS * 3600000L));
        JsonObject answer = new JsonObject();
        answer.add("shiftStatus", status);
        return answer;
    }

    private JsonElement registrationInfo() {
        JsonObject organization = new JsonObject();
        JsonArray taxationTypes = new JsonArray();
        taxationTypes.add(TAXATION_TYPE);
        organization.add("taxationTypes", taxationTypes);
        JsonObject device = new JsonObject();
        device.addProperty("registrationNumber", REGISTRATION_NUMBER);
        device.addProperty("fnsUrl", FNS_URL);
        device.addProperty("ffdVersion", FFD_VERSION);
        device.addProperty("defaultTaxationType", TAXATION_TYPE);
        JsonObject answer = new JsonObject();
        answer.add("organization", organization);
        answer.add("device", device);
        return answer;
    }

    private JsonElement setDateTime(JsonObject task) throws FptrException {
        if (state.shiftOpened)
            throw new FptrException(42, "Смена открыта - операция невозможна");
        String dateTime = string(task, "dateTime");
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ROOT);
            // The register clock is kept only as an offset from the phone's clock, so now() moves
            // with any change to the phone's time, unlike a real register, which sets its own
            // clock.
            state.clockOffset = format.parse(String.valueOf(dateTime)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new FptrException(43, "Неверный формат даты и времени");
        }
        return new JsonObject();
    }

    /**
     * Проверка кодов маркировки в ФН (без связи с сервером маркировки): код с GTIN (01) и
     * серийным номером (21) проходит проверку; проверенные коды ждут следующего чека
     */
    private JsonElement checkMarks(JsonObject task) throws FptrException {
        JsonArray params = task.getAsJsonArray("params");
        if (params == null)
            throw new FptrException(50, "Не заданы коды маркировки");
        JsonArray answer = new JsonArray();
        for (JsonElement paramE : params) {
            String code = decodeMark(string(paramE.getAsJsonObject(), "imc"));
            boolean valid = Pattern.compile("^01\\d{14}21.+").matcher(code).matches();
            if (valid && !state.checkedMarks.contains(code))
                state.checkedMarks.add(code);

            JsonObject infoCheckResult = new JsonObject();
            infoCheckResult.addProperty("imcCheckFlag", true);
            infoCheckResult.addProperty("imcCheckResult", valid);
            infoCheckResult.addProperty("imcStatusInfo", false);
            infoCheckResult.addProperty("imcEstimatedStatusCorrect", false);
            infoCheckResult.addProperty("ecrStandAloneFlag", true);
            JsonObject offlineValidation = new JsonObject();
            offlineValidation.addProperty("fmCheckResult", valid);
            if (!valid)
                offlineValidation.addProperty("fmCheckErrorReason", "noGS1");
            JsonObject driverError = new JsonObject();
            driverError.addProperty("code", 0);
            JsonObject result = new JsonObject();
            result.add("itemInfoCheckResult", infoCheckResult);
            result.add("offlineValidation", offlineValidation);
            result.add("driverError", driverError);
            answer.add(result);
        }
        return answer;
    }

    private static String decodeMark(String imc) throws FptrException {
        try {
            return new String(Base64.decode(String.valueOf(imc), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new FptrException(51, "Неверный формат кода маркировки");
        }
    }

    /** Фискальные параметры документа: номер, признак, дата и время */
    private JsonObject fiscalParams(String type, BigDecimal total) {
        long dateTime = now();
        ++state.documentNumber;
        // The fiscal sign here is a CRC32 of the storage number, document number, type, time and
        // total, zero-padded to ten digits; a real fiscal storage generates the sign itself with
        // its own key.
        CRC32 crc = new CRC32();
        crc.update(String.format(Locale.ROOT, "%s|%d|%s|%d|%s", FN_NUMBER, state.documentNumber, type, dateTime,
                total.toPlainString()).getBytes(StandardCharsets.UTF_8));
        JsonObject fiscalParams = new JsonObject();
        fiscalParams.addProperty("fiscalDocumentNumber", state.documentNumber);
        fiscalParams.addProperty("fiscalDocumentSign", String.format(Locale.ROOT, "%010d", crc.getValue()));
        fiscalParams.addProperty("fiscalDocumentDateTime", isoDateTime(dateTime));
        fiscalParams.addProperty("shiftNumber", state.shiftNumber);
        fiscalParams.addProperty("fnNumber", FN_NUMBER);
        fiscalParams.addProperty("registrationNumber", REGISTRATION_NUMBER);
        return fiscalParams;
    }

    private String shiftState() {
        if (!state.shiftOpened)
            return "closed";
        return now() >= state.shiftOpenedAt + SHIFT_HOURS * 3600000L ? "expired" : "opened";
    }

    private void checkShiftForDocument() throws FptrException {
        String shiftState = shiftState();
        if (shiftState.equals("closed"))
            throw new FptrException(41, "Смена закрыта - операция невозможна");
        if (shiftState.equals("expired"))
            throw new FptrException(44, "Смена превысила 24 часа");
    }

    private void checkOpened() throws FptrException {
        if (!opened)
            throw new FptrException(1, "Соединение не установлено");
    }

    private long now() {
        return System.currentTimeMillis() + state.clockOffset;
    }

    private static String isoDateTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(time));
    }

    private static String operator(JsonObject task) {
        JsonObject operator = task.getAsJsonObject("operator");
        return operator != null ? string(operator, "name") : null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static BigDecimal decimal(JsonObject object, String name) {
        String value = string(object, name);
        return value != null ? new BigDecimal(value) : null;
    }

    private static BigDecimal money(JsonObject object, String name) {
        BigDecimal value = decimal(object, name);
        return value != null ? value.setScale(2, RoundingMode.HALF_UP) : null;
    }

    private static JsonArray single(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static String[] lines(JsonArray items) {
        List<String> lines = new ArrayList<>();
        if (items != null) {
            for (JsonElement itemE : items) {
                JsonObject item = itemE.getAsJsonObject();
                String text = "barcode".equals(string(item, "type")) ? string(item, "barcode") : string(item, "text");
                if (text != null)
                    lines.add(text);
            }
        }
        return lines.toArray(new String[0]);
    }

    /** Печать на ленту: в журнал */
    private static void print(String... lines) {
        for (String line : lines)
            Log.i(TAG, line);
    }

    private int ok() {
        errorCode = 0;
        errorDescription = "Ошибок нет";
        return LIBFPTR_OK;
    }

    private int error(FptrException e) {
        errorCode = e.code;
        errorDescription = e.getMessage();
        return LIBFPTR_ERROR;
    }

    /** Ошибка аппарата */
    private static class FptrException extends Exception {
        final int code;

        FptrException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
