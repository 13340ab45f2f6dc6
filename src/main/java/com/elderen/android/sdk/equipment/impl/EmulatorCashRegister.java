package com.elderen.android.sdk.equipment.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Maybe;

/**
 * Эмулятор кассы: касса без устройства, которую включают учетные записи в тестовом режиме.
 * Ведет номер смены и номер документа, "печатает" в журнал и фискальных операций не дает.
 */
public class EmulatorCashRegister extends CashRegister {

    private static final String TAG = "EmulatorCashRegister";

    public EmulatorCashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getDriverName() {
        return "Эмулятор кассы";
    }

    @Override
    protected boolean connect() {
        return true;
    }

    @Override
    public Maybe<?> print(Object object) {
        return print(object, null);
    }

    /**
     * Печать: документ (без режима) или смена в режимах "openShift", "closeShift", "reportX"
     */
    @Override
    public Maybe<?> print(Object object, String mode) {
        return Maybe.fromCallable(() -> {
            SharedPreferences preferences = getClientHelper().getContext()
                    .getSharedPreferences(TAG, Context.MODE_PRIVATE);
            long shiftNumber = preferences.getLong("shiftNumber", 0);
            long documentNumber = preferences.getLong("documentNumber", 0) + 1;
            String title;
            if (mode == null)
                title = StringHelper.toString(object);
            else if (mode.equals("openShift"))
                title = String.format("Открытие смены %d", ++shiftNumber);
            else if (mode.equals("closeShift"))
                title = String.format("Закрытие смены %d", shiftNumber);
            else if (mode.equals("reportX"))
                title = String.format("X-отчет смены %d", shiftNumber);
            else
                throw new Exception("Задан неизвестный режим работы со сменой");
            preferences.edit().putLong("shiftNumber", shiftNumber).putLong("documentNumber", documentNumber).apply();
            Log.i(TAG, String.format("Документ %d: %s", documentNumber, title));
            return null;
        }).subscribeOn(getScheduler());
    }

    @Override
    public Maybe<Boolean> validateMarks(Object object) {
        return Maybe.just(true);
    }

    @Override
    public Maybe<Boolean> addMarksToBuffer(Object object) {
        return Maybe.just(true);
    }
}
