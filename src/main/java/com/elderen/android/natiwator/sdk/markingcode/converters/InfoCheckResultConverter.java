package com.elderen.android.natiwator.sdk.markingcode.converters;

import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Результат проверки кода маркировки в JSON ККТ ("itemInfoCheckResult")
 */
public class InfoCheckResultConverter {

    public JsonObject serialize(InfoCheckResult infoCheckResult) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("imcCheckFlag", infoCheckResult.isImcCheckFlag());
        jsonObject.addProperty("imcCheckResult", infoCheckResult.isImcCheckResult());
        jsonObject.addProperty("imcStatusInfo", infoCheckResult.isImcStatusInfo());
        jsonObject.addProperty("imcEstimatedStatusCorrect", infoCheckResult.isImcEstimatedStatusCorrect());
        jsonObject.addProperty("ecrStandAloneFlag", infoCheckResult.isEcrStandAloneFlag());
        return jsonObject;
    }

    /**
     * Результат из ответа ККТ; отсутствующий признак - false
     */
    public InfoCheckResult deserialize(JsonObject jsonObject) {
        InfoCheckResult infoCheckResult = new InfoCheckResult();
        infoCheckResult.setImcCheckFlag(flag(jsonObject, "imcCheckFlag"));
        infoCheckResult.setImcCheckResult(flag(jsonObject, "imcCheckResult"));
        infoCheckResult.setImcStatusInfo(flag(jsonObject, "imcStatusInfo"));
        infoCheckResult.setImcEstimatedStatusCorrect(flag(jsonObject, "imcEstimatedStatusCorrect"));
        infoCheckResult.setEcrStandAloneFlag(flag(jsonObject, "ecrStandAloneFlag"));
        return infoCheckResult;
    }

    private static boolean flag(JsonObject jsonObject, String name) {
        JsonElement element = jsonObject.get(name);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }
}
