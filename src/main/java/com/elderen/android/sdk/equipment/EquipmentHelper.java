/*
 * A process-wide registry of device drivers. openHelper stores a single instance holding a fixed
 * copy of the available drivers and starts the one chosen for each kind; closeHelper disconnects
 * them all. The choice per kind is a preference that maps typeKey(type) to a driver class name;
 * getByType reads it back, and enableEquipment and disableEquipment rewrite it. start connects a
 * chosen driver in the background on its own scheduler, or for a CashRegister subscribes its
 * synchronize, and logs failures instead of throwing. preferences, typeKey and settingKey are
 * shared with Equipment and the settings fragment, so all of them address the same stored values.
 */
package com.elderen.android.sdk.equipment;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Оборудование программы: список доступных драйверов и включенное пользователем устройство
 * каждого вида. Выбор устройств и их настройки хранятся в настройках учетной записи.
 */
public class EquipmentHelper {

    private static final String TAG = "EquipmentHelper";

    /** Имя настроек оборудования вне учетной записи */
    static final String PREFERENCES = "equipment";

    /**
     * Вид оборудования
     */
    public enum EquipmentType {
        CASH_REGISTER,
        CUSTOMER_DISPLAY,
        SCALES,
        KITCHEN_PRINTER,
        SCANNER
    }

    private static EquipmentHelper instance;

    private final ClientHelper clientHelper;

    private final List<Equipment> equipmentList;

    private EquipmentHelper(ClientHelper clientHelper, List<? extends Equipment> equipmentList) {
        this.clientHelper = clientHelper;
        // The list is copied and then wrapped, so later changes to the caller's list do not affect
        // the registry, and callers of getEquipmentList cannot modify it.
        this.equipmentList = Collections.unmodifiableList(new ArrayList<>(equipmentList));
    }

    /**
     * Открытие: список доступного оборудования; включенные устройства подключаются, касса
     * синхронизируется
     *
     * @param clientHelper  Контекст
     * @param equipmentList Доступное оборудование
     */
    public static synchronized EquipmentHelper openHelper(ClientHelper clientHelper, List<? extends Equipment> equipmentList) {
        // Drivers of any previous instance are disconnected first, so reopening does not leave an
        // older registry's devices connected.
        closeHelper();
        instance = new EquipmentHelper(clientHelper, equipmentList);
        for (EquipmentType type : EquipmentType.values()) {
            // Null when no driver is chosen for this kind or when the stored class is not among
            // the given drivers; such kinds are skipped.
            Equipment equipment = instance.getByType(type);
            if (equipment != null)
                instance.start(equipment);
        }
        return instance;
    }

    /** Закрытие: устройства отключаются */
    public static synchronized void closeHelper() {
        if (instance != null) {
            for (Equipment equipment : instance.equipmentList)
                equipment.disconnect();
            // After this, instance() returns null until the next openHelper.
            instance = null;
        }
    }

    public static EquipmentHelper instance() {
        return instance;
    }

    public ClientHelper getClientHelper() {
        return clientHelper;
    }

    /** Доступное оборудование */
    public List<Equipment> getEquipmentList() {
        return equipmentList;
    }

    /**
     * Включенное устройство вида
     *
     * @param type Вид оборудования
     * @return Устройство или null, если устройство этого вида не включено
     */
    public Equipment getByType(EquipmentType type) {
        // The class name is stored under typeKey, e.g. "equipment_SCALES". An absent key gives
        // null, which matches no class name, so the method returns null.
        String className = preferences(clientHelper).getString(typeKey(type), null);
        for (Equipment equipment : equipmentList)
            if (equipment.getType() == type && equipment.getClass().getName().equals(className))
                return equipment;
        return null;
    }

    /**
     * Доступное устройство класса
     *
     * @param equipmentClass Класс драйвера
     * @return Устройство или null
     */
    public Equipment getAvailableByClass(Class<? extends Equipment> equipmentClass) {
        for (Equipment equipment : equipmentList)
            if (equipment.getClass().equals(equipmentClass))
                return equipment;
        return null;
    }

    /**
     * Включение устройства вместо другого устройства того же вида
     *
     * @param equipment    Устройство
     * @param clientHelper Контекст, в настройках которого хранится выбор
     */
    public void enableEquipment(Equipment equipment, ClientHelper clientHelper) throws IOException {
        // Read before the new choice is saved, so it finds the driver that was enabled until now.
        // Re-enabling the same driver does not disconnect it.
        Equipment previous = getByType(equipment.getType());
        if (previous != null && previous != equipment)
            previous.disconnect();
        // commit writes synchronously and reports failure. The choice is saved in the preferences
        // of the given context, while getByType reads those of this helper's own context.
        if (!preferences(clientHelper).edit().putString(typeKey(equipment.getType()), equipment.getClass().getName()).commit())
            throw new IOException("Не удалось сохранить настройки оборудования");
        // Connection happens in the background: this method returns before the device is
        // connected, and connection errors are only logged.
        start(equipment);
    }

    /**
     * Выключение устройства вида
     *
     * @param type         Вид оборудования
     * @param clientHelper Контекст, в настройках которого хранится выбор
     */
    public void disableEquipment(EquipmentType type, ClientHelper clientHelper) throws IOException {
        Equipment equipment = getByType(type);
        if (equipment != null)
            equipment.disconnect();
        // The device is disconnected even if the preference write then fails and IOException is
        // thrown.
        if (!preferences(clientHelper).edit().remove(typeKey(type)).commit())
            throw new IOException("Не удалось сохранить настройки оборудования");
    }

    /**
     * Подключение включенного устройства; касса сверяет свое состояние с программой
     */
    private void start(Equipment equipment) {
        // A cash register is not connected here directly; its synchronize Completable is
        // subscribed as is, without this method choosing a scheduler.
        if (equipment instanceof CashRegister) {
            ((CashRegister) equipment).synchronize().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                    Log.w(TAG, equipment.getDriverName(), e);
                }
            });
        } else {
            // tryConnect runs on the driver's own thread. The connect result is ignored, and
            // errors are logged under the driver name.
            equipment.tryConnect().subscribeOn(equipment.getScheduler()).subscribe(new DisposableSingleObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean connected) {
                }

                @Override
                public void onError(Throwable e) {
                    Log.w(TAG, equipment.getDriverName(), e);
                }
            });
        }
    }

    /** Настройки оборудования: настройки учетной записи или приложения */
    static SharedPreferences preferences(ClientHelper clientHelper) {
        // A ProjectHelper keeps equipment choices in its account's preferences; any other context
        // uses the app-wide file named PREFERENCES.
        if (clientHelper instanceof ProjectHelper)
            return ((ProjectHelper) clientHelper).getPreferences();
        return clientHelper.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Ключ настройки выбранного устройства вида */
    static String typeKey(EquipmentType type) {
        return "equipment_" + type.name();
    }

    /** Ключ настройки устройства */
    static String settingKey(Equipment equipment, String key) {
        // Uses the simple class name, so two driver classes with the same simple name in different
        // packages read and write the same stored settings.
        return "equipment_" + equipment.getClass().getSimpleName() + "_" + key;
    }
}
