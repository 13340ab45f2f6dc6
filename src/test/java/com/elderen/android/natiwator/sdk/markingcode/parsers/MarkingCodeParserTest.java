/*
 * Tests MarkingCodeParser.instance() on scanned marking codes: a GS-separated code with a scanner
 * prefix and trailing newline, codes whose separators were lost, a pack code without identifiers,
 * and rejected input. restoreStringCode rebuilds the string with GS placed after each
 * variable-length field, so the asserts compare it with the GS-separated form.
 */
package com.elderen.android.natiwator.sdk.markingcode.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;

import org.junit.Test;

public class MarkingCodeParserTest {

    /**
     * ASCII group separator (0x1D), which ends a variable-length field such as the serial.
     */
    private static final String GS = "\u001D";
    private static final String GTIN = "04600439931256";
    private static final String CRYPTO = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789+/abcdef";

    private final MarkingCodeParser parser = MarkingCodeParser.instance();

    @Test
    public void codeWithSeparatorsIsRestoredAsScanned() {
        // Application identifier 01 with the 14-digit GTIN, 21 with the serial, then fields 91 and
        // 92, each separated by GS.
        String code = "0104600439931256215Ym-AbcDef12x" + GS + "91EE10" + GS + "92" + CRYPTO;
        MarkingCode markingCode = parser.parse("]d2" + GS + code + "\n");
        assertEquals(GTIN, markingCode.getGtin());
        assertEquals("5Ym-AbcDef12x", markingCode.getSerial());
        assertEquals(CRYPTO, markingCode.getValue("92"));
        // fromDataMatrixString with no accounting option gives back exactly the code, without the
        // prefix or the newline.
        assertEquals(code, parser.fromDataMatrixString(code).withAccountingOption(null).restoreStringCode());
    }

    @Test
    public void lostSeparatorsAreFoundByTheCryptoTail() {
        MarkingCode full = parser.parse("0104600439931256215Ym-AbcDef12x91EE1092" + CRYPTO);
        assertEquals("5Ym-AbcDef12x", full.getSerial());
        assertEquals("EE10", full.getValue("91"));
        assertEquals("0104600439931256215Ym-AbcDef12x" + GS + "91EE10" + GS + "92" + CRYPTO, full.restoreStringCode());

        // A 93 field with a four-character tail at the end marks where the serial stops, here
        // after "abc123".
        MarkingCode shortTail = parser.parse("010460043993125621abc12393dGVz");
        assertEquals("abc123", shortTail.getSerial());
        assertEquals("010460043993125621abc123" + GS + "93dGVz", shortTail.restoreStringCode());
    }

    @Test
    public void packCodeWithoutIdentifiers() {
        String code = "04600622000134-AbCdEfMRP1cr2Y";
        MarkingCode markingCode = parser.parse(code);
        assertEquals("04600622000134", markingCode.getGtin());
        assertEquals("-AbCdEf", markingCode.getSerial());
        assertEquals(code, markingCode.restoreStringCode());
    }

    @Test
    public void invalidCodes() {
        assertNull(parser.parse("4600439931256"));                            // EAN-13
        assertNull(parser.parse("0104600439931257215Ym-AbcDef12x"));           // контрольная цифра GTIN
        assertNull(parser.parse("010460043993125617261231"));                  // нет серийного номера
        assertNull(parser.parse("04600622000135-AbCdEfMRP1cr2Y"));            // пачка, контрольная цифра
        // fromDataMatrixString throws IllegalArgumentException on bad input where parse returns
        // null; the AssertionError fires only if it returns.
        try {
            parser.fromDataMatrixString("ABC");
            throw new AssertionError("no error");
        } catch (IllegalArgumentException expected) {
            // Неверный код
        }
    }
}
