package com.elderen.android.natiwator.sdk.markingcode.models.validation;

/**
 * Параметры кода маркировки позиции для ККТ (ФФД 1.2)
 */
public class ImcParams {

    /** Тип кода маркировки ("auto" - автоопределение) */
    private String imcType;

    /** Код маркировки в Base64 */
    private String imc;

    /** Планируемый статус товара ("itemPieceSold", "itemPieceReturn", ...) */
    private String itemEstimatedStatus;

    /** Режим обработки кода маркировки */
    private Integer imcModeProcessing;

    /** Код товара, возвращенный при проверке */
    private String imcBarcode;

    public String getImcType() {
        return imcType;
    }

    public void setImcType(String imcType) {
        this.imcType = imcType;
    }

    public String getImc() {
        return imc;
    }

    public void setImc(String imc) {
        this.imc = imc;
    }

    public String getItemEstimatedStatus() {
        return itemEstimatedStatus;
    }

    public void setItemEstimatedStatus(String itemEstimatedStatus) {
        this.itemEstimatedStatus = itemEstimatedStatus;
    }

    public Integer getImcModeProcessing() {
        return imcModeProcessing;
    }

    public void setImcModeProcessing(Integer imcModeProcessing) {
        this.imcModeProcessing = imcModeProcessing;
    }

    public String getImcBarcode() {
        return imcBarcode;
    }

    public void setImcBarcode(String imcBarcode) {
        this.imcBarcode = imcBarcode;
    }
}
