/*
 * Base of every device driver. It holds the ClientHelper whose preferences store user settings, a
 * lazily made single-thread scheduler for device access, and the connect/disconnect pair that
 * subclasses implement. Callers wrap connect in tryConnect and subscribe it on getScheduler, so
 * connection attempts and device I/O for one driver run one at a time on one thread.
 * getSettingList declares the user settings, and getSetting resolves each one from the stored
 * preference, falling back to its declared default.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Оборудование: драйвер устройства одного вида, его подключение и настройки. Все обращения к
 * устройству идут в одном потоке (getScheduler), по одному.
 */
public abstract class Equipment {

    /**
     * Настройка оборудования, которую задает пользователь
     */
    public static class Setting {

        private final String key;
        private final String title;
        private final String defaultValue;

        public Setting(String key, String title, String defaultValue) {
            this.key = key;
            this.title = title;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    private final ClientHelper clientHelper;

    private Scheduler scheduler;

    protected Equipment(ClientHelper clientHelper) {
        this.clientHelper = clientHelper;
    }

    public ClientHelper getClientHelper() {
        return clientHelper;
    }

    /** Вид оборудования */
    public abstract EquipmentHelper.EquipmentType getType();

    /** Наименование драйвера для пользователя */
    public abstract String getDriverName();

    /** Настройки, которые задает пользователь */
    public List<Setting> getSettingList() {
        return Collections.emptyList();
    }

    /**
     * Значение настройки: заданное пользователем или значение по умолчанию
     *
     * @param key Ключ настройки
     */
    public String getSetting(String key) {
        // The default stays null when no declared Setting has this key, so an unknown key yields
        // null unless a value was stored. The loop has no break, so with duplicate keys the last
        // declaration's default wins.
        String defaultValue = null;
        for (Setting setting : getSettingList())
            if (setting.getKey().equals(key))
                defaultValue = setting.getDefaultValue();
        // The stored key comes from EquipmentHelper.settingKey; for example, key "port" on a
        // driver class whose simple name is Foo reads "equipment_Foo_port".
        return EquipmentHelper.preferences(clientHelper).getString(EquipmentHelper.settingKey(this, key), defaultValue);
    }

    /** Поток обращений к устройству */
    public synchronized Scheduler getScheduler() {
        // Created once under the instance lock and then reused, so every call returns the same
        // scheduler and all work subscribed on it runs in order on one thread.
        if (scheduler == null) {
            scheduler = Schedulers.from(Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, getClass().getSimpleName());
                // A daemon thread, so an idle device thread does not keep the process alive; it is
                // named after the driver class's simple name.
                thread.setDaemon(true);
                return thread;
            }));
        }
        return scheduler;
    }

    /**
     * Подключение к устройству, если оно еще не подключено
     *
     * @return true, если устройство подключено
     */
    public Single<Boolean> tryConnect() {
        // connect runs only when the Single is subscribed, on whatever thread the subscriber
        // chooses; callers in this code add subscribeOn(getScheduler()). An exception thrown by
        // connect is delivered as onError.
        return Single.fromCallable(this::connect);
    }

    /**
     * Подключение к устройству
     *
     * @return true, если устройство подключено
     */
    protected abstract boolean connect() throws Exception;

    /** Отключение от устройства */
    public void disconnect() {
    }
}
