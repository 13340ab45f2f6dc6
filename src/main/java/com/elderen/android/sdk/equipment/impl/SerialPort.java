/*
 * Wraps a device file as two streams opened on the same path, one for reading and one for writing,
 * and close shuts both of them.
 */
package com.elderen.android.sdk.equipment.impl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Последовательный порт устройства (файл устройства, например /dev/ttyS0), с настройками
 * скорости, заданными в системе
 */
class SerialPort {

    private final InputStream input;
    private final OutputStream output;

    SerialPort(String path) throws IOException {
        input = new FileInputStream(path);
        try {
            // Без усечения: файл устройства открывается на дозапись
            output = new FileOutputStream(path, true);
        } catch (IOException e) {
            // If the output cannot be opened, the input already opened is closed before the error
            // is rethrown.
            input.close();
            throw e;
        }
    }

    InputStream getInputStream() {
        return input;
    }

    OutputStream getOutputStream() {
        return output;
    }

    void close() {
        try {
            input.close();
        } catch (IOException ignored) {
            // Порт уже закрыт
        }
        // Separate try blocks let the output close even when closing the input fails.
        try {
            output.close();
        } catch (IOException ignored) {
            // Порт уже закрыт
        }
    }
}
