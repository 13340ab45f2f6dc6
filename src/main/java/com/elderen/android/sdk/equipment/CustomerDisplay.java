/*
 * Declares the contract for a customer-facing text display. A driver reports its size in lines and
 * characters and implements clearing, cursor moves and text output as Completables. getType fixes
 * the kind, so EquipmentHelper files any subclass under CUSTOMER_DISPLAY. Positions are 1-based,
 * so on a display of 2 lines of 20 characters, moveCursorPosition(20, 2) addresses the last cell.
 */
package com.elderen.android.sdk.equipment;

import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;

/**
 * Дисплей покупателя: строки и колонки считаются с 1
 */
public abstract class CustomerDisplay extends Equipment {

    protected CustomerDisplay(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        // Fixed per kind: EquipmentHelper.getByType only returns a driver whose type matches the
        // one asked for.
        return EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY;
    }

    /** Число строк */
    public abstract int getLineCount();

    /** Число символов в строке */
    public abstract int getLineColumnCount();

    /** Очистка дисплея */
    public abstract Completable clearDisplay();

    /** Курсор в начало первой строки */
    public abstract Completable moveCursorHome();

    /**
     * Курсор в позицию
     *
     * @param column Колонка
     * @param line   Строка
     */
    public abstract Completable moveCursorPosition(int column, int line);

    /**
     * Вывод текста с позиции курсора
     *
     * @param text   Текст
     * @param scroll Бегущая строка (иначе текст заменяет символы строки)
     */
    public abstract Completable displayText(String text, boolean scroll);
}
