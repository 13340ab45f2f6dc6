/*
 * Base for barcode scanner drivers. A subclass calls onDataReceived for each code it reads, from
 * any thread, and the code is wrapped in an OnDataReceived event and posted to the platform event
 * bus from the main thread. OnDataReceived carries the source scanner, which may be null for other
 * sources, and exposes the same string through both getMessage and getBarcode.
 */
package com.elderen.android.sdk.equipment;

import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Сканер штрихкодов: каждый считанный код публикуется на шине событий платформы событием
 * OnDataReceived в главном потоке
 */
public abstract class ScannerEquipment extends Equipment {

    /**
     * Событие: считан штрихкод
     */
    public static class OnDataReceived {

        private final ScannerEquipment scanner;
        private final String barcode;

        /**
         * @param scanner Сканер или null (например, камера)
         * @param barcode Штрихкод
         */
        public OnDataReceived(ScannerEquipment scanner, String barcode) {
            this.scanner = scanner;
            this.barcode = barcode;
        }

        public ScannerEquipment getScanner() {
            return scanner;
        }

        /** Считанные данные */
        public String getMessage() {
            return barcode;
        }

        /** Считанный штрихкод (те же данные) */
        public String getBarcode() {
            return barcode;
        }
    }

    /**
     * Bound to the main looper when the driver is constructed, so every post lands on the main
     * thread whatever the caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected ScannerEquipment(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCANNER;
    }

    /**
     * Публикация считанного штрихкода
     *
     * @param barcode Штрихкод
     */
    protected void onDataReceived(String barcode) {
        // The event is built on the caller's thread and only the bus post is deferred; the handler
        // queue keeps events in the order onDataReceived was called.
        OnDataReceived event = new OnDataReceived(this, barcode);
        handler.post(() -> ElderenPlatform.instance().getEventBus().post(event));
    }
}
