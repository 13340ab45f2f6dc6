/*
 * Base for scale drivers. fetchWeight chains tryConnect and the subclass's readWeight into one
 * Single that runs entirely on the driver's scheduler, so a weight read does not overlap other
 * access to the same device through that scheduler. A failed connection becomes an
 * EquipmentException, and readWeight is then not called. The weight is returned in kilograms as an
 * OrmDecimal.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Single;

/**
 * Весы
 */
public abstract class Scales extends Equipment {

    protected Scales(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCALES;
    }

    /**
     * Вес на весах
     *
     * @return Вес в килограммах
     */
    public Single<OrmDecimal> fetchWeight() {
        return tryConnect()
                .map(connected -> {
                    if (!connected)
                        throw new EquipmentException("Не удалось подключиться к весам");
                    return readWeight();
                })
                .subscribeOn(getScheduler());
    }

    /** Чтение веса с устройства, в килограммах */
    protected abstract OrmDecimal readWeight() throws Exception;
}
