/*
 * Runs the same checks against two ways of reaching the register: AtolCashRegister drives an Fptr
 * directly, and AtolCashRegisterService goes through an FptrService.Binder that wraps an Fptr.
 * Each test connects with tryConnect and expects the register to report FFD version 1.2. It then
 * sends a JSON task through processJson and expects the register's refusal to come back as an
 * EquipmentException whose message starts with a number in parentheses. Printing and mark handling
 * are stubbed in anonymous subclasses, so only connection, version and task handling are
 * exercised.
 */
package com.elderen.android.sdk.equipment.atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.JsonObject;

import io.reactivex.Maybe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.service.FptrService;

/**
 * The connection to the register, through the driver and through its service: the register's
 * FFD version (which decides the marking path) and its refusals as EquipmentException.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtolCashRegisterTest {

    /**
     * Shared by both tests: getAccount always returns null, so the registers run with no account.
     */
    private final ClientHelper clientHelper = new ClientHelper(RuntimeEnvironment.getApplication()) {
        @Override
        public OrmAccount getAccount() {
            return null;
        }
    };

    /**
     * Builds the smallest task processJson is given: an object with only a type, e.g.
     * {"type":"closeShift"}.
     */
    private static JsonObject task(String type) {
        JsonObject task = new JsonObject();
        task.addProperty("type", type);
        return task;
    }

    @Test
    public void driver() throws Exception {
        // The four overrides answer at once: print with an empty Maybe, and validateMarks and
        // addMarksToBuffer with true.
        AtolCashRegister register = new AtolCashRegister(clientHelper, new Fptr(clientHelper.getContext())) {
            @Override public Maybe<?> print(Object object) { return Maybe.empty(); }
            @Override public Maybe<?> print(Object object, String mode) { return Maybe.empty(); }
            @Override public Maybe<Boolean> validateMarks(Object object) { return Maybe.just(true); }
            @Override public Maybe<Boolean> addMarksToBuffer(Object object) { return Maybe.just(true); }
        };
        // blockingGet waits for the connection attempt, and the test needs it to report true; the
        // calls below use this connected register.
        assertTrue(register.tryConnect().blockingGet());
        // A version other than 1.2 fails here, before any task is sent.
        assertEquals(0, register.getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")));
        try {
            // The test expects no open shift here, so closing one must be refused; reaching fail
            // means processJson accepted it.
            register.processJson(task("closeShift"));
            fail("closed shift closed");
        } catch (EquipmentException e) {
            // The pattern needs a parenthesised run of digits, a space and the driver's text, with
            // ".*" allowing anything after it; the message is also the assertion text, so a
            // mismatch shows what came back.
            assertTrue(e.getMessage(), e.getMessage().matches("\\(\\d+\\) Смена закрыта.*"));
        }
    }

    @Test
    public void service() throws Exception {
        AtolCashRegisterService register = new AtolCashRegisterService(clientHelper,
                new FptrService.Binder(new Fptr(clientHelper.getContext()))) {
            @Override public Maybe<?> print(Object object) { return Maybe.empty(); }
            @Override public Maybe<?> print(Object object, String mode) { return Maybe.empty(); }
            @Override public Maybe<Boolean> validateMarks(Object object) { return Maybe.just(true); }
            @Override public Maybe<Boolean> addMarksToBuffer(Object object) { return Maybe.just(true); }
        };
        assertTrue(register.tryConnect().blockingGet());
        assertEquals(0, register.getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")));
        // The first openShift must go through, since any exception fails the test; the second on
        // the same register must be refused. The shift is left open afterwards.
        register.processJson(task("openShift"));
        try {
            register.processJson(task("openShift"));
            fail("open shift opened");
        } catch (EquipmentException e) {
            // Unlike the closed-shift check, this pattern has no trailing ".*", so the message
            // must end right after the text.
            assertTrue(e.getMessage(), e.getMessage().matches("\\(\\d+\\) Смена уже открыта"));
        }
    }
}
