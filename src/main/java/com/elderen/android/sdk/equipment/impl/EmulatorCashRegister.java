/*
 * Emulates a cash register without hardware. print logs each document under a running number and
 * keeps shift, document and receipt counters in the app's private SharedPreferences, so numbering
 * survives restarts. For receipts and shift openings and closings it builds fiscal parameters and
 * passes them to fiscalOperation, which turns them into a model of the class registered for
 * OrmFiscalOperation. The work runs in Maybe.fromCallable on the equipment scheduler, so a null
 * result completes the Maybe empty and an exception becomes its error.
 */
package com.elderen.android.sdk.equipment.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.reactivex.Maybe;

/**
 * Эмулятор кассы: касса без устройства, которую включают учетные записи в тестовом режиме.
 * Ведет номера смены, документа и чека в смене, "печатает" в журнал. Чек и отчеты об открытии и
 * закрытии смены дают фискальную операцию: фискальные параметры, как в ответе кассы
 * ("fiscalParams"), с документом-основанием, кассой и организацией документа, в модели,
 * зарегистрированной как "OrmFiscalOperation" (нет такой - результат пуст).
 */
public class EmulatorCashRegister extends CashRegister {

    private static final String TAG = "EmulatorCashRegister";

    /** Контроллер фискальных операций */
    private static final String FISCAL_OPERATION = "OrmFiscalOperation";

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
            // The document number grows on every call, X-reports and non-fiscal documents
            // included, while the shift and receipt counters change only in the branches below.
            long documentNumber = preferences.getLong("documentNumber", 0) + 1;
            long receiptNumber = preferences.getLong("receiptNumber", 0);
            JsonObject document = object instanceof OrmModel ? ModelJson.toJson((OrmModel) object) : null;
            // Чек - документ с товарами; прочие документы (внесение, выплата) фискальной операции не дают
            boolean receipt = mode == null && document != null && document.has("productItems");
            boolean fiscal = receipt;
            String title;
            if (mode == null)
                title = StringHelper.toString(object);
            else if (mode.equals("openShift")) {
                // Opening bumps the shift number and restarts receipt numbering: after shift 3 the
                // next opening logs shift 4, with receipts counted from 0.
                title = String.format("Открытие смены %d", ++shiftNumber);
                receiptNumber = 0;
                fiscal = true;
            } else if (mode.equals("closeShift")) {
                // The title is built before the reset, so a shift with two receipts logs a count
                // of 2 and then stores 0.
                title = String.format("Закрытие смены %d, чеков %d", shiftNumber, receiptNumber);
                receiptNumber = 0;
                fiscal = true;
            } else if (mode.equals("reportX"))
                title = String.format("X-отчет смены %d, чеков %d", shiftNumber, receiptNumber);
            else
                throw new Exception("Задан неизвестный режим работы со сменой");
            if (receipt)
                ++receiptNumber;
            // apply writes to disk in the background, but the next read of the same preferences
            // already sees the new values.
            preferences.edit().putLong("shiftNumber", shiftNumber).putLong("documentNumber", documentNumber)
                    .putLong("receiptNumber", receiptNumber).apply();
            Log.i(TAG, String.format("Документ %d: %s", documentNumber, title));
            // An X-report, a document without productItems, or a shift operation whose object is
            // not an OrmModel is only logged, and the Maybe completes empty.
            if (!fiscal || document == null)
                return null;

            JsonObject fiscalParams = new JsonObject();
            fiscalParams.addProperty("fiscalDocumentNumber", documentNumber);
            fiscalParams.addProperty("fiscalDocumentDateTime", DateTime.now(DateTimeZone.UTC).toString());
            fiscalParams.addProperty("shiftNumber", shiftNumber);
            if (receipt) {
                fiscalParams.addProperty("fiscalReceiptNumber", receiptNumber);
                JsonElement amount = document.get("amount");
                // A receipt without an amount gets a total of 0.
                fiscalParams.add("total", amount != null ? amount : ModelJson.toJsonValue(0));
            }
            // document is non-null only when object is an OrmModel, so this cast holds.
            return fiscalOperation((OrmModel) object, document, fiscalParams);
        }).subscribeOn(getScheduler());
    }

    /**
     * Фискальная операция документа из фискальных параметров
     *
     * @return Модель фискальной операции или null, когда она не зарегистрирована
     */
    private OrmModel fiscalOperation(OrmModel object, JsonObject document, JsonObject fiscalParams) {
        // With no controller registered under OrmFiscalOperation this returns null, and the Maybe
        // completes empty.
        ModelController<?> controller = getClientHelper().getController(FISCAL_OPERATION);
        if (controller == null)
            return null;
        // The copy is filled instead of fiscalParams itself, and each call gets a new random
        // recordId.
        JsonObject json = fiscalParams.deepCopy();
        json.addProperty("recordId", UUID.randomUUID().toString());
        // The base document is referenced by the simple name of its class and by its id.
        json.addProperty("documentBaseType", object.getClass().getSimpleName());
        json.add("documentBaseId", ModelJson.toJsonValue(object.getId()));
        if (document.has("cashRegisterId"))
            json.add("operationObjectId", document.get("cashRegisterId"));
        if (document.has("organizationId"))
            json.add("organizationId", document.get("organizationId"));
        // Система налогообложения чека - общая для всех товаров, иначе не задана
        Set<JsonElement> taxationTypes = new HashSet<>();
        if (document.has("productItems"))
            for (JsonElement item : document.getAsJsonArray("productItems")) {
                JsonElement taxationType = item.getAsJsonObject().get("taxationType");
                if (taxationType != null && !taxationType.isJsonNull())
                    taxationTypes.add(taxationType);
            }
        // Items with no taxationType or a null one are ignored: types A, A and null give A, while
        // A and B leave taxationType unset.
        if (taxationTypes.size() == 1)
            json.add("taxationType", taxationTypes.iterator().next());
        return ModelJson.fromJson(controller.getModelClass(), json);
    }

    @Override
    public Maybe<Boolean> validateMarks(Object object) {
        // Marks are always accepted, both when checked and when buffered.
        return Maybe.just(true);
    }

    @Override
    public Maybe<Boolean> addMarksToBuffer(Object object) {
        return Maybe.just(true);
    }
}
