/*
 * Reads weight from scales over USB host bulk transfers. connect picks the first attached device
 * that matches the optional vendorId setting, has permission and offers both a bulk IN and a bulk
 * OUT endpoint on its first interface, then claims that interface. readWeight sends one request
 * byte and parses the ASCII reply as kilograms. connection and the endpoints are set together
 * under the instance lock and stay set until disconnect.
 */
package com.elderen.android.sdk.equipment.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.equipment.Scales;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Весы АТОЛ Марта на USB: запрос веса (ENQ), ответ - вес в килограммах текстом
 */
public class UsbAtolMartaScales extends Scales {

    /**
     * Milliseconds allowed for each bulk transfer.
     */
    private static final int TIMEOUT = 1000;

    private UsbDeviceConnection connection;
    private UsbEndpoint input;
    private UsbEndpoint output;

    public UsbAtolMartaScales(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getDriverName() {
        return "Весы АТОЛ Марта (USB)";
    }

    @Override
    public List<Setting> getSettingList() {
        return Collections.singletonList(new Setting("vendorId", "Код производителя USB", ""));
    }

    /**
     * Подключение к первому USB-устройству (с заданным кодом производителя), у которого есть
     * разрешение программы
     */
    @Override
    protected synchronized boolean connect() {
        if (connection != null)
            return true;
        UsbManager usbManager = (UsbManager) getClientHelper().getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return false;
        // An empty or absent vendorId accepts any device. Otherwise the setting is compared with
        // the device's vendor ID written in decimal, so vendor ID 1234 matches the setting "1234".
        String vendorId = getSetting("vendorId");
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if ((vendorId != null && !vendorId.isEmpty() && !vendorId.equals(String.valueOf(device.getVendorId())))
                    || !usbManager.hasPermission(device) || device.getInterfaceCount() == 0)
                continue;
            // Only the first interface is examined; a device whose first interface lacks either
            // bulk direction is skipped.
            UsbInterface usbInterface = device.getInterface(0);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int index = 0; index < usbInterface.getEndpointCount(); ++index) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(index);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                // Any bulk endpoint that is not IN is taken as OUT, and when there are several of
                // one kind the last one wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            UsbDeviceConnection deviceConnection = in != null && out != null ? usbManager.openDevice(device) : null;
            // claimInterface with force set to true detaches a kernel driver holding the
            // interface, and if the claim fails the search moves on to the next device.
            if (deviceConnection != null && deviceConnection.claimInterface(usbInterface, true)) {
                connection = deviceConnection;
                input = in;
                output = out;
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    protected OrmDecimal readWeight() throws Exception {
        byte[] request = {0x05};
        if (connection.bulkTransfer(output, request, request.length, TIMEOUT) < 0)
            throw new EquipmentException("Весы не приняли запрос");
        byte[] buffer = new byte[64];
        int length = connection.bulkTransfer(input, buffer, buffer.length, TIMEOUT);
        // A timeout or transfer error gives a negative length and an empty reply gives 0; both
        // count as no answer.
        if (length <= 0)
            throw new EquipmentException("Весы не ответили");
        // Everything but digits and dots is dropped, so a reply like " 1.250kg\r" becomes "1.250",
        // and a reply with nothing left fails below.
        String answer = new String(buffer, 0, length, StandardCharsets.US_ASCII).replaceAll("[^0-9.]", "");
        if (answer.isEmpty())
            throw new EquipmentException("Неверный ответ весов");
        return OrmDecimal.valueOf(answer);
    }
}
