package com.elderen.android.natiwator.sdk.markingcode.models.validation;

/**
 * Результат проверки кода маркировки в ККТ
 */
public class InfoCheckResult {

    /** Код маркировки проверен */
    private boolean imcCheckFlag;

    /** Результат проверки кода маркировки положительный */
    private boolean imcCheckResult;

    /** Сведения о статусе товара получены от оператора маркировки */
    private boolean imcStatusInfo;

    /** Планируемый статус товара корректен */
    private boolean imcEstimatedStatusCorrect;

    /** Проверка выполнена в автономном режиме ККТ */
    private boolean ecrStandAloneFlag;

    public boolean isImcCheckFlag() {
        return imcCheckFlag;
    }

    public void setImcCheckFlag(boolean imcCheckFlag) {
        this.imcCheckFlag = imcCheckFlag;
    }

    public boolean isImcCheckResult() {
        return imcCheckResult;
    }

    public void setImcCheckResult(boolean imcCheckResult) {
        this.imcCheckResult = imcCheckResult;
    }

    public boolean isImcStatusInfo() {
        return imcStatusInfo;
    }

    public void setImcStatusInfo(boolean imcStatusInfo) {
        this.imcStatusInfo = imcStatusInfo;
    }

    public boolean isImcEstimatedStatusCorrect() {
        return imcEstimatedStatusCorrect;
    }

    public void setImcEstimatedStatusCorrect(boolean imcEstimatedStatusCorrect) {
        this.imcEstimatedStatusCorrect = imcEstimatedStatusCorrect;
    }

    public boolean isEcrStandAloneFlag() {
        return ecrStandAloneFlag;
    }

    public void setEcrStandAloneFlag(boolean ecrStandAloneFlag) {
        this.ecrStandAloneFlag = ecrStandAloneFlag;
    }
}
