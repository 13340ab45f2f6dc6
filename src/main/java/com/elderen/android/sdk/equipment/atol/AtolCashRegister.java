/*
 * A cash register driver that talks to an in-process ATOL driver object through JSON tasks:
 * processJson passes a task as a string parameter, runs it and parses the JSON answer. connect
 * opens the device when needed and, once per instance, reads the registration info to cache the
 * FFD version. continuePrint runs its task on the driver's scheduler after tryConnect. The static
 * helpers answer and ffdVersion are shared with AtolCashRegisterService, so both drivers parse
 * answers the same way.
 */
package com.elderen.android.sdk.equipment.atol;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Completable;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

/**
 * Касса АТОЛ через драйвер ККТ в процессе программы: JSON-задания драйвера
 */
public abstract class AtolCashRegister extends CashRegister {

    private final Fptr device;

    /** Версия ФФД кассы, читается при подключении */
    private OrmDecimal ffdVersion;

    public AtolCashRegister(ClientHelper clientHelper) {
        // Creates the driver object from the client's Android context; the second constructor lets
        // callers supply their own.
        this(clientHelper, new Fptr(clientHelper.getContext()));
    }

    public AtolCashRegister(ClientHelper clientHelper, Fptr device) {
        super(clientHelper);
        this.device = device;
    }

    /** Драйвер ККТ */
    public Fptr getDevice() {
        return device;
    }

    @Override
    public String getDriverName() {
        return "АТОЛ";
    }

    @Override
    protected synchronized boolean connect() throws EquipmentException {
        // Opens the device only when it is closed. A failed open throws with the driver's code and
        // description as "(code) text" rather than returning false.
        if (!device.isOpened() && device.open() != IFptr.LIBFPTR_OK)
            throw new EquipmentException(String.format("(%d) %s", device.errorCode(), device.errorDescription()));
        // Read only on the first successful connect. disconnect does not clear it, so later
        // reconnects reuse the cached version.
        if (ffdVersion == null) {
            JsonObject task = new JsonObject();
            task.addProperty("type", "getRegistrationInfo");
            ffdVersion = ffdVersion(processJson(task));
        }
        // Returns true only if the device reports itself open.
        return device.isOpened();
    }

    @Override
    public void disconnect() {
        device.close();
    }

    /**
     * Выполнение JSON-задания
     *
     * @param task Задание
     * @return Ответ кассы
     * @throws EquipmentException ошибка кассы "(код) описание"
     */
    public JsonElement processJson(JsonObject task) throws EquipmentException {
        // Input and output share the JSON data parameter: the task is set, processed, and then the
        // answer is read back from the same parameter.
        device.setParam(IFptr.LIBFPTR_PARAM_JSON_DATA, task.toString());
        if (device.processJson() != IFptr.LIBFPTR_OK)
            throw new EquipmentException(String.format("(%d) %s", device.errorCode(), device.errorDescription()));
        return answer(device.getParamString(IFptr.LIBFPTR_PARAM_JSON_DATA));
    }

    /** Состояние кассы ("deviceStatus") */
    public JsonObject getDeviceStatus() throws EquipmentException {
        JsonObject task = new JsonObject();
        task.addProperty("type", "getDeviceStatus");
        return processJson(task).getAsJsonObject();
    }

    /** Версия ФФД кассы */
    public OrmDecimal getFfdVersion() {
        // Returns ZERO until a connect has read the version, and also when the answer lacked one.
        return ffdVersion != null ? ffdVersion : OrmDecimal.ZERO;
    }

    @Override
    public Completable continuePrint() {
        // Runs on the device thread after tryConnect; a failed task ends the Completable with the
        // EquipmentException from processJson.
        return tryConnect().flatMapCompletable(connected -> {
            JsonObject task = new JsonObject();
            task.addProperty("type", "continuePrint");
            processJson(task);
            return Completable.complete();
        }).subscribeOn(getScheduler());
    }

    /** Ответ кассы в JSON; пустой ответ - пустой объект */
    static JsonElement answer(String json) {
        // A null or empty answer becomes an empty object, so callers can call getAsJsonObject
        // without a null check.
        return json == null || json.isEmpty() ? new JsonObject() : JsonParser.parseString(json);
    }

    /** Версия ФФД из ответа на "getRegistrationInfo" ("device.ffdVersion") */
    static OrmDecimal ffdVersion(JsonElement registrationInfo) {
        JsonObject device = registrationInfo.isJsonObject() ? registrationInfo.getAsJsonObject().getAsJsonObject("device") : null;
        JsonElement version = device != null ? device.get("ffdVersion") : null;
        // Example: {"device":{"ffdVersion":"1.2"}} gives 1.2. A non-object answer, a missing
        // device object, or a missing or null ffdVersion gives ZERO.
        return version != null && !version.isJsonNull() ? OrmDecimal.valueOf(version.getAsString()) : OrmDecimal.ZERO;
    }
}
