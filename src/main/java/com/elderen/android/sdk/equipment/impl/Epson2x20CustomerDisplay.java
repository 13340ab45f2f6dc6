/*
 * Drives a two-line, twenty-column customer display over a serial device file by writing raw
 * command bytes. connect opens the port from the "port" setting and sends ESC @ once. Every
 * display operation goes through command, which first connects through tryConnect, then writes and
 * flushes on the equipment scheduler. port changes only under the instance lock.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.CustomerDisplay;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Дисплей покупателя 2x20 с командами Epson на последовательном порту; текст в кодировке CP866
 */
public class Epson2x20CustomerDisplay extends CustomerDisplay {

    private static final byte ESC = 0x1B;
    private static final byte US = 0x1F;

    private SerialPort port;

    public Epson2x20CustomerDisplay(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getDriverName() {
        return "Дисплей покупателя Epson 2x20";
    }

    @Override
    public List<Setting> getSettingList() {
        return Collections.singletonList(new Setting("port", "Порт", "/dev/ttyS1"));
    }

    @Override
    public int getLineCount() {
        return 2;
    }

    @Override
    public int getLineColumnCount() {
        return 20;
    }

    /** Открытие порта и инициализация дисплея */
    @Override
    protected synchronized boolean connect() throws IOException {
        if (port == null) {
            port = new SerialPort(getSetting("port"));
            port.getOutputStream().write(new byte[]{ESC, '@'});
        }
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
    public Completable clearDisplay() {
        return command(new byte[]{0x0C});
    }

    @Override
    public Completable moveCursorHome() {
        return command(new byte[]{0x0B});
    }

    @Override
    public Completable moveCursorPosition(int column, int line) {
        return command(new byte[]{US, '$', (byte) column, (byte) line});
    }

    @Override
    public Completable displayText(String text, boolean scroll) {
        // CP866 takes one byte per character, so a five-character text becomes five bytes and a
        // seven-byte command once the US prefix and the mode byte are added.
        byte[] bytes = text.getBytes(Charset.forName("cp866"));
        byte[] command = new byte[bytes.length + 2];
        command[0] = US;
        command[1] = (byte) (scroll ? 0x03 : 0x01);
        System.arraycopy(bytes, 0, command, 2, bytes.length);
        return command(command);
    }

    private Completable command(byte[] bytes) {
        return tryConnect().flatMapCompletable(connected -> {
            // A failed connection becomes the Completable's error instead of a write to a port
            // that is not open.
            if (!connected)
                throw new EquipmentException("Не удалось подключиться к дисплею покупателя");
            OutputStream output = port.getOutputStream();
            output.write(bytes);
            output.flush();
            return Completable.complete();
        }).subscribeOn(getScheduler());
    }
}
