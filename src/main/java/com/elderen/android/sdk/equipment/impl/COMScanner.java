/*
 * Reads barcodes from a serial device file on a background daemon thread and hands each CR- or
 * LF-terminated line to onDataReceived as UTF-8 text. connect opens the port named by the "port"
 * setting and starts the reader. disconnect closes the port, and the reader also tears the port
 * down itself when its stream ends or fails. port and reader change only under the instance lock,
 * and the reader compares port with its own port, so an old thread never clears a port opened by a
 * later connect.
 */
package com.elderen.android.sdk.equipment.impl;

import android.util.Log;

import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Сканер штрихкодов на последовательном порту: каждый код - строка, оконченная CR или LF
 */
public class COMScanner extends ScannerEquipment {

    private static final String TAG = "COMScanner";

    private SerialPort port;

    private Thread reader;

    public COMScanner(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public String getDriverName() {
        return "Сканер штрихкодов (COM-порт)";
    }

    @Override
    public List<Setting> getSettingList() {
        return Collections.singletonList(new Setting("port", "Порт", "/dev/ttyS0"));
    }

    /**
     * Открытие порта и запуск чтения кодов
     */
    @Override
    protected synchronized boolean connect() throws IOException {
        if (port == null) {
            SerialPort serialPort = new SerialPort(getSetting("port"));
            port = serialPort;
            // The thread gets the port as an argument instead of reading the field, so it keeps
            // working on its own port after the field is cleared or replaced.
            reader = new Thread(() -> read(serialPort), TAG);
            reader.setDaemon(true);
            reader.start();
        }
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (port != null) {
            port.close();
            reader.interrupt();
            port = null;
            reader = null;
        }
    }

    private void read(SerialPort serialPort) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            InputStream input = serialPort.getInputStream();
            int value;
            while ((value = input.read()) >= 0) {
                if (value == '\r' || value == '\n') {
                    // Empty lines are skipped, so "123\r\n" yields the single code "123": the LF
                    // arrives with an empty buffer.
                    if (line.size() > 0)
                        onDataReceived(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(value);
                }
            }
            // A code still unterminated when the stream ends is delivered anyway.
            if (line.size() > 0)
                onDataReceived(new String(line.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Чтение порта прервано", e);
        } finally {
            synchronized (this) {
                if (port == serialPort) {
                    serialPort.close();
                    port = null;
                    reader = null;
                }
            }
        }
    }
}
