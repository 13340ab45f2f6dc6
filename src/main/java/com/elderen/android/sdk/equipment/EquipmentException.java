/*
 * A checked exception the drivers throw for device failures, carrying a message such as the ATOL
 * drivers' "(code) description" text and, optionally, the underlying cause.
 */
package com.elderen.android.sdk.equipment;

/**
 * Ошибка оборудования
 */
public class EquipmentException extends Exception {

    public EquipmentException(String message) {
        super(message);
    }

    public EquipmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
