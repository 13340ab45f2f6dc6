/*
 * Checks EquipmentHelper's device choice per type: enabling an available device makes getByType
 * return it, the choice survives reopening the helper with new device instances, and disabling
 * clears it. It also runs the emulator cash register's print modes. Each test uses a ClientHelper
 * with no account, and tearDown closes the static helper.
 */
package com.elderen.android.sdk.equipment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.equipment.impl.COMScanner;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The user's choice of a device per type, kept over the helper's reopening. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EquipmentHelperTest {

    /**
     * getAccount returns null, so the helper runs with no signed-in account.
     */
    private final ClientHelper clientHelper = new ClientHelper(RuntimeEnvironment.getApplication()) {
        @Override
        public OrmAccount getAccount() {
            return null;
        }
    };

    @After
    public void tearDown() {
        EquipmentHelper.closeHelper();
    }

    @Test
    public void enabledEquipmentIsTheDeviceOfItsType() throws Exception {
        EmulatorCashRegister emulator = new EmulatorCashRegister(clientHelper);
        EquipmentHelper helper = EquipmentHelper.openHelper(clientHelper, Arrays.asList(emulator, new COMScanner(clientHelper)));
        // Nothing is enabled yet, so no cash register is chosen.
        assertNull(helper.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER));

        helper.enableEquipment((Equipment) helper.getAvailableByClass(EmulatorCashRegister.class), clientHelper);
        assertSame(emulator, helper.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER));
        // Only the register was enabled; the scanner is available but not chosen.
        assertNull(helper.getByType(EquipmentHelper.EquipmentType.SCANNER));

        EmulatorCashRegister reopened = new EmulatorCashRegister(clientHelper);
        // Reopened with a new emulator instance, the kept choice resolves to that instance, so it
        // follows the class, not the object.
        helper = EquipmentHelper.openHelper(clientHelper, Arrays.asList(reopened));
        assertSame(reopened, EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER));

        helper.disableEquipment(EquipmentHelper.EquipmentType.CASH_REGISTER, clientHelper);
        assertNull(helper.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER));
    }

    @Test
    public void emulatorPrintsShiftModesAndRejectsOthers() {
        EmulatorCashRegister emulator = new EmulatorCashRegister(clientHelper);
        // The shift modes complete, openShift without emitting a value; an unknown mode such as
        // zReport ends in an error with the message given.
        emulator.print(new Object(), "openShift").test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertComplete().assertNoValues();
        emulator.print("Чек 1").test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertComplete();
        emulator.print(new Object(), "closeShift").test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertComplete();
        emulator.print(new Object(), "zReport").test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
                .assertErrorMessage("Задан неизвестный режим работы со сменой");
    }
}
