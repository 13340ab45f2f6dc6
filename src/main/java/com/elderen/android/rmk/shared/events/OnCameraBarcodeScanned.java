/*
 * Event holding one barcode text, posted to the event bus after a camera scan.
 */
package com.elderen.android.rmk.shared.events;

public class OnCameraBarcodeScanned {
    private String barcode;

    public OnCameraBarcodeScanned(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
