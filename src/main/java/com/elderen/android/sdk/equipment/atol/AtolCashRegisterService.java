/*
 * A cash register driver that sends JSON tasks over its AIDL interface to the ATOL driver service
 * bound in the app's own package. connect binds the service and blocks up to BIND_TIMEOUT seconds
 * for the binder, then caches the FFD version as AtolCashRegister does; disconnect unbinds. The
 * service field is set from binder callbacks, so processJson reads it once into a local. A missing
 * service, a null answer or a RemoteException each become an EquipmentException. Answers are
 * parsed with AtolCashRegister's shared helpers.
 */
package com.elderen.android.sdk.equipment.atol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.obvonex.drivers10.service.FptrService;
import ru.obvonex.drivers10.service.IFptrService;

/**
 * Касса АТОЛ через службу драйвера ККТ: JSON-задания службе
 */
public abstract class AtolCashRegisterService extends CashRegister {

    /** Время ожидания подключения к службе, секунд */
    private static final long BIND_TIMEOUT = 10;

    /**
     * volatile because binder callbacks set and clear it on a different thread from the one
     * running connect or processJson.
     */
    private volatile IFptrService service;

    /**
     * Non-null only while a binding made by connect exists; disconnect uses it to unbind.
     */
    private ServiceConnection connection;

    /** Версия ФФД кассы, читается при подключении */
    private OrmDecimal ffdVersion;

    public AtolCashRegisterService(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public AtolCashRegisterService(ClientHelper clientHelper, IFptrService service) {
        super(clientHelper);
        // A service given here is used directly. No connection is recorded, so disconnect leaves
        // this service in place.
        this.service = service;
    }

    @Override
    public String getDriverName() {
        return "АТОЛ Внешний";
    }

    /**
     * Подключение к службе драйвера (ожидание до BIND_TIMEOUT секунд)
     */
    @Override
    protected synchronized boolean connect() throws Exception {
        // Binds only when no service is held, either because none was ever bound or because
        // onServiceDisconnected cleared it.
        if (service == null) {
            CountDownLatch latch = new CountDownLatch(1);
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = IFptrService.Stub.asInterface(binder);
                    // Releases connect's wait as soon as the binder arrives.
                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service = null;
                }
            };
            Context context = getClientHelper().getContext();
            // setPackage restricts the intent to a service with this action in the app's own
            // package.
            Intent intent = new Intent(FptrService.ACTION).setPackage(context.getPackageName());
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                throw new EquipmentException("Служба драйвера ККТ не найдена");
            // Waits up to 10 seconds. The wait's result is ignored and the service field decides:
            // if it is still null, connect returns false.
            latch.await(BIND_TIMEOUT, TimeUnit.SECONDS);
            if (service == null)
                return false;
        }
        if (ffdVersion == null) {
            JsonObject task = new JsonObject();
            task.addProperty("type", "getRegistrationInfo");
            // Uses the same once-per-instance caching as AtolCashRegister; unbinding does not
            // clear the cached version.
            ffdVersion = AtolCashRegister.ffdVersion(processJson(task));
        }
        return true;
    }

    @Override
    public synchronized void disconnect() {
        // Only bindings made by connect are undone; nulling service makes the next connect bind
        // again.
        if (connection != null) {
            getClientHelper().getContext().unbindService(connection);
            connection = null;
            service = null;
        }
    }

    /**
     * Выполнение JSON-задания
     *
     * @param task Задание
     * @return Ответ кассы
     * @throws EquipmentException ошибка кассы "(код) описание" или связи со службой
     */
    public JsonElement processJson(JsonObject task) throws EquipmentException {
        // Read once, so a concurrent disconnect or onServiceDisconnected cannot null it between
        // the check and the call.
        IFptrService service = this.service;
        if (service == null)
            throw new EquipmentException("Нет связи со службой драйвера ККТ");
        try {
            String answer = service.processJson(task.toString());
            // A null answer signals a driver error, which is reported with the service's error
            // code and description.
            if (answer == null)
                throw new EquipmentException(String.format("(%d) %s", service.errorCode(), service.errorDescription()));
            return AtolCashRegister.answer(answer);
        } catch (RemoteException e) {
            throw new EquipmentException("Нет связи со службой драйвера ККТ", e);
        }
    }

    /** Состояние кассы ("deviceStatus") */
    public JsonObject getDeviceStatus() throws EquipmentException {
        JsonObject task = new JsonObject();
        task.addProperty("type", "getDeviceStatus");
        return processJson(task).getAsJsonObject();
    }

    /** Версия ФФД кассы */
    public OrmDecimal getFfdVersion() {
        return ffdVersion != null ? ffdVersion : OrmDecimal.ZERO;
    }

    @Override
    public Completable continuePrint() {
        // Same flow as the in-process driver: connect on the device thread, then send
        // continuePrint; errors end the Completable.
        return tryConnect().flatMapCompletable(connected -> {
            JsonObject task = new JsonObject();
            task.addProperty("type", "continuePrint");
            processJson(task);
            return Completable.complete();
        }).subscribeOn(getScheduler());
    }
}
