package com.elderen.android.natiwator.sdk.markingcode.converters;

import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Параметры кода маркировки в JSON задания ККТ; незаданные параметры не передаются
 */
public class ImcParamsConverter {

    /**
     * Параметры одного кода
     *
     * @param imcParams Параметры
     * @return Объект JSON
     */
    public JsonObject serialize(ImcParams imcParams) {
        JsonObject jsonObject = new JsonObject();
        if (imcParams == null)
            return jsonObject;
        if (imcParams.getImcType() != null)
            jsonObject.addProperty("imcType", imcParams.getImcType());
        if (imcParams.getImc() != null)
            jsonObject.addProperty("imc", imcParams.getImc());
        if (imcParams.getItemEstimatedStatus() != null)
            jsonObject.addProperty("itemEstimatedStatus", imcParams.getItemEstimatedStatus());
        if (imcParams.getImcModeProcessing() != null)
            jsonObject.addProperty("imcModeProcessing", imcParams.getImcModeProcessing());
        if (imcParams.getImcBarcode() != null)
            jsonObject.addProperty("imcBarcode", imcParams.getImcBarcode());
        return jsonObject;
    }

    /**
     * Параметры списка кодов
     *
     * @param imcParamsList Список параметров
     * @return Массив JSON в порядке списка
     */
    public JsonArray serialize(List<ImcParams> imcParamsList) {
        JsonArray jsonArray = new JsonArray();
        for (ImcParams imcParams : imcParamsList)
            jsonArray.add(serialize(imcParams));
        return jsonArray;
    }
}
