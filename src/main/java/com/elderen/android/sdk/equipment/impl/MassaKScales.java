/*
 * Reads weight from scales over a serial device file: readWeight sends one request byte and reads
 * a two-byte reply, turning grams into kilograms. connect opens the port from the "port" setting
 * once, and disconnect closes it, both under the instance lock.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.equipment.Scales;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Весы Масса-К на последовательном порту: запрос веса (0x45), ответ - вес в граммах двумя
 * байтами, младший первым
 */
public class MassaKScales extends Scales {

    private SerialPort port;

    public MassaKScales(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getDriverName() {
        return "Весы Масса-К";
    }

    @Override
    public List<Setting> getSettingList() {
        return Collections.singletonList(new Setting("port", "Порт", "/dev/ttyS2"));
    }

    @Override
    protected synchronized boolean connect() throws IOException {
        if (port == null)
            port = new SerialPort(getSetting("port"));
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    @Override
    protected OrmDecimal readWeight() throws Exception {
        OutputStream output = port.getOutputStream();
        output.write(0x45);
        output.flush();
        InputStream input = port.getInputStream();
        // Both reads block until a byte arrives; end of stream on either one gives -1 and raises
        // an error.
        int low = input.read();
        int high = input.read();
        if (low < 0 || high < 0)
            throw new EquipmentException("Весы не ответили");
        // The low byte comes first: low 16 and high 39 give 16 + 39 × 256 = 10000 grams, returned
        // as 10 kg, and the largest possible reading is 65535 grams.
        return OrmDecimal.valueOf(low | (high << 8)).divide(OrmDecimal.valueOf(1000));
    }
}
