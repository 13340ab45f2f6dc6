/*
 * Base for network ESC/POS printers. The address and port settings drive a TCP connection, and
 * Device turns formatted text into printer commands sent over it. Device.printFormattedText builds
 * the whole job in memory, then write sends it in one go under the instance lock. Any write error
 * closes the socket, so the next connect opens a fresh one. Callers must connect first, because
 * write uses the socket field directly. Subclasses implement print to produce output from
 * arbitrary objects.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Maybe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Принтер ESC/POS в сети (адрес и порт в настройках). Форматированный текст: строка может
 * начинаться с [L], [C] или [R] (выравнивание), &lt;b&gt;...&lt;/b&gt; - жирный шрифт; текст в
 * кодировке CP866.
 */
public abstract class BasicPrinter extends Equipment {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    /**
     * Connect timeout, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Печатающее устройство
     */
    public class Device {

        /** Знаков в строке (лента 58 мм) */
        private static final int LINE_WIDTH = 32;

        /**
         * Печать форматированного текста
         *
         * @param text Текст
         */
        public void printFormattedText(String text) throws IOException {
            // The job starts with ESC @, which resets the printer, so formatting from an earlier
            // job does not carry over.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[]{ESC, '@'});
            // Limit -1 keeps trailing empty strings, so "a\n" prints two lines: "a" and an empty
            // one.
            for (String line : text.split("\n", -1)) {
                // 0, 1 and 2 are the values sent with ESC a for left, center and right; lines with
                // no prefix or with [L] stay left-aligned.
                int alignment = 0;
                if (line.startsWith("[C]"))
                    alignment = 1;
                else if (line.startsWith("[R]"))
                    alignment = 2;
                // Only one leading tag is removed, so "[C][R]x" keeps its "[R]" for the inline
                // rule below.
                if (line.startsWith("[L]") || line.startsWith("[C]") || line.startsWith("[R]"))
                    line = line.substring(3);
                // "left[R]right": the right part at the end of the paper's line
                int right = line.indexOf("[R]");
                if (right >= 0) {
                    String left = line.substring(0, right), rest = line.substring(right + 3);
                    // Padding fills LINE_WIDTH of 32: a left part "Soup" (4) and a rest "120" (3)
                    // get 25 spaces, and when the parts together reach the width one space is
                    // still kept. Lengths also count any <b> tags, since they are still in the
                    // text at this point. Only the first [R] is used.
                    line = left + " ".repeat(Math.max(1, LINE_WIDTH - left.length() - rest.length())) + rest;
                }
                bytes.write(new byte[]{ESC, 'a', (byte) alignment});
                // The lookarounds split before and after each tag and keep it as its own part:
                // "a<b>x</b>" gives "a", "<b>", "x", "</b>".
                String[] parts = line.split("(?=<b>)|(?<=<b>)|(?=</b>)|(?<=</b>)");
                for (String part : parts) {
                    if (part.equals("<b>"))
                        bytes.write(new byte[]{ESC, 'E', 1});
                    else if (part.equals("</b>"))
                        bytes.write(new byte[]{ESC, 'E', 0});
                    else
                        bytes.write(part.getBytes(Charset.forName("cp866")));
                }
                bytes.write('\n');
            }
            // The whole job goes out in a single write.
            write(bytes.toByteArray());
        }

        /** Отрезка бумаги с прогоном */
        public void cutPaper() throws IOException {
            write(new byte[]{GS, 'V', 66, 0});
        }
    }

    private final Device device = new Device();

    private Socket socket;

    protected BasicPrinter(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.KITCHEN_PRINTER;
    }

    @Override
    public String getDriverName() {
        return "Принтер ESC/POS (сеть)";
    }

    @Override
    public List<Setting> getSettingList() {
        // The port defaults to 9100. The address defaults to empty, which makes connect return
        // false until it is set.
        return Arrays.asList(new Setting("address", "Адрес", ""), new Setting("port", "Порт", "9100"));
    }

    /** Печатающее устройство */
    public Device getDevice() {
        return device;
    }

    public abstract Maybe<?> print(Object object);

    public abstract Maybe<?> print(Object object, String description);

    @Override
    protected synchronized boolean connect() throws IOException {
        // An open socket is reused; a closed or missing one is replaced.
        if (socket == null || socket.isClosed()) {
            String address = getSetting("address");
            if (address == null || address.isEmpty())
                return false;
            Socket newSocket = new Socket();
            // The port text goes through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException. The connect gives up after TIMEOUT milliseconds.
            newSocket.connect(new InetSocketAddress(address, Integer.parseInt(getSetting("port"))), TIMEOUT);
            // Assigned only after a successful connect, so a failed attempt leaves socket
            // unchanged.
            socket = newSocket;
        }
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Соединение уже закрыто
            }
            // Nulled even if close failed, so the next connect always opens a new socket.
            socket = null;
        }
    }

    private synchronized void write(byte[] bytes) throws IOException {
        try {
            OutputStream output = socket.getOutputStream();
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            // Drops the broken connection before rethrowing, so a later connect builds a new
            // socket.
            disconnect();
            throw e;
        }
    }
}
