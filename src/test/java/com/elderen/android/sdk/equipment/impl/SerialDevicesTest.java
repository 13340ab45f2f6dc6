/*
 * Tests serial-port equipment by pointing each device's port preference at a temporary file. The
 * display test runs a chain of commands and compares the file's bytes with the expected sequence.
 * The scanner test fills the file with two lines first, enables the scanner through
 * EquipmentHelper, and collects the OnDataReceived events posted on the platform event bus. The
 * test instance itself is the bus subscriber, so it is registered only around the scanner run, and
 * tearDown closes the EquipmentHelper after every test.
 */
package com.elderen.android.sdk.equipment.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Devices on a serial port, the port being a file that stands for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialDevicesTest {

    private final ClientHelper clientHelper = new ClientHelper(RuntimeEnvironment.getApplication()) {
        @Override
        public OrmAccount getAccount() {
            return null;
        }
    };

    /**
     * Filled by onDataReceived with one entry per event, in arrival order; JUnit makes a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> barcodes = new ArrayList<>();

    @Subscribe
    public void onDataReceived(ScannerEquipment.OnDataReceived event) {
        barcodes.add(event.getBarcode());
    }

    @After
    public void tearDown() {
        // Runs after every test, including the display test, which never opens the helper.
        EquipmentHelper.closeHelper();
    }

    /**
     * Stores the file path under "equipment_" + simple class name + "_port" in the "equipment"
     * preferences, e.g. "equipment_COMScanner_port". commit writes before it returns, so the path
     * is in place before the device is used.
     */
    private void setPort(Object equipment, File port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("equipment", 0).edit()
                .putString("equipment_" + equipment.getClass().getSimpleName() + "_port", port.getPath()).commit();
    }

    @Test
    public void customerDisplayCommands() throws Exception {
        File port = File.createTempFile("display", ".port");
        Epson2x20CustomerDisplay display = new Epson2x20CustomerDisplay(clientHelper);
        setPort(display, port);

        // andThen chains the three completables so their bytes reach the port in that order.
        // blockingAwait with a timeout returns false instead of throwing when five seconds pass,
        // so a stall shows up as a byte mismatch below.
        display.clearDisplay()
                .andThen(display.moveCursorPosition(3, display.getLineCount()))
                .andThen(display.displayText("Итог", false))
                .blockingAwait(5, TimeUnit.SECONDS);

        // The expected content is the listed command bytes followed by the text in cp866. The 3 is
        // the column passed to moveCursorPosition, and the 2 after it is the value the test
        // expects getLineCount() to give.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, '@', 0x0C, 0x1F, '$', 3, 2, 0x1F, 0x01});
        expected.write("Итог".getBytes(Charset.forName("cp866")));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(port.toPath()));
    }

    @Test
    public void scannerPostsEachLineAsABarcode() throws Exception {
        File port = File.createTempFile("scanner", ".port");
        // One line ends with CRLF and the other with LF, so both endings must end a barcode and
        // neither character may stay in it.
        Files.write(port.toPath(), "4600439931256\r\n0104600439931256215Ym\n".getBytes(StandardCharsets.UTF_8));
        COMScanner scanner = new COMScanner(clientHelper);
        setPort(scanner, port);
        // Registered before the scanner is enabled, so an early event is not missed; the finally
        // block unregisters it even when enabling throws.
        ElderenPlatform.instance().getEventBus().register(this);
        try {
            EquipmentHelper.openHelper(clientHelper, Arrays.asList(scanner)).enableEquipment(scanner, clientHelper);
            // Polls at most 50 times, 20 ms apart (about one second), and runs whatever is queued
            // on the main looper each time. It stops early once two barcodes have arrived.
            for (int attempt = 0; attempt < 50 && barcodes.size() < 2; ++attempt) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            ElderenPlatform.instance().getEventBus().unregister(this);
        }
        // Checks both the order and the exact text, with line endings removed.
        assertEquals(Arrays.asList("4600439931256", "0104600439931256215Ym"), barcodes);
    }
}
