/*
 * Base of cash register drivers: an Equipment of type CASH_REGISTER whose subclasses print
 * documents and check marking codes. Printing returns the fiscal operation when there is one.
 * Every operation returns an RxJava type, so callers subscribe to start the work. synchronize
 * connects first and then hands over to synchronizeDevice, which subclasses override to reconcile
 * the device with the program.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Maybe;

/**
 * Касса: печать документов (чек, внесение и выплата, смена в режимах "openShift", "closeShift",
 * "reportX") с фискальной операцией в результате, проверка кодов маркировки и синхронизация
 * состояния устройства с программой
 */
public abstract class CashRegister extends Equipment {

    protected CashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.CASH_REGISTER;
    }

    /**
     * Печать
     *
     * @param object Документ
     * @return Фискальная операция или пусто
     */
    public abstract Maybe<?> print(Object object);

    /**
     * Печать
     *
     * @param object Документ
     * @param mode   Режим работы со сменой
     * @return Фискальная операция или пусто
     */
    public abstract Maybe<?> print(Object object, String mode);

    /** Проверка кодов маркировки документа */
    public abstract Maybe<Boolean> validateMarks(Object object);

    /** Добавление кодов маркировки документа в буфер кассы без проверки */
    public abstract Maybe<Boolean> addMarksToBuffer(Object object);

    /** Продолжение печати, прерванной устройством (например, без бумаги) */
    public Completable continuePrint() {
        // Does nothing by default; a driver whose device can pause a print overrides it.
        return Completable.complete();
    }

    /**
     * Синхронизация: подключение и сверка состояния устройства с программой
     */
    public Completable synchronize() {
        // A false from tryConnect becomes an EquipmentException error, so the device step runs
        // only after a successful connection. subscribeOn runs connecting and reconciling on the
        // scheduler from getScheduler.
        return tryConnect()
                .flatMapCompletable(connected -> connected ? synchronizeDevice()
                        : Completable.error(new EquipmentException("Не удалось подключиться к кассе")))
                .subscribeOn(getScheduler());
    }

    /** Сверка состояния устройства с программой */
    protected Completable synchronizeDevice() throws Exception {
        // Completes at once by default. An exception thrown here surfaces as an error of
        // synchronize.
        return Completable.complete();
    }
}
