/*
 * Checks BleValidator against cases at and just past each bound, and checks how SSIDs and
 * passwords are escaped for AT+CONFIG fields.
 */
package com.draradex.bleconfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BleValidatorTest {

    @Test
    fun rulesTakeTheirBoundsAndRefuseTheRest() {
        assertTrue(BleValidator.isValidSn("GW01ab"))
        assertFalse(BleValidator.isValidSn(""))
        assertFalse(BleValidator.isValidSn("GW_01"))
        // Sixteen "é" (32 UTF-8 bytes) pass, and one more character fails.
        assertTrue(BleValidator.isValidSsid("é".repeat(16)))
        assertFalse(BleValidator.isValidSsid("é".repeat(16) + "a"))
        assertFalse(BleValidator.isValidSsid(null))
        assertTrue(BleValidator.isValidDevicePassword("abc123"))
        assertTrue(BleValidator.isValidDevicePassword("a".repeat(16)))
        // Five and seventeen characters fail, while six and sixteen pass.
        assertFalse(BleValidator.isValidDevicePassword("abc12"))
        assertFalse(BleValidator.isValidDevicePassword("a".repeat(17)))
        assertEquals("AP_GW01", BleValidator.buildApName("GW01", "AP_"))
    }

    @Test
    fun atConfigFieldsEscapeWhatWouldEndThem() {
        // With quoting on, the comma, quote and backslash each get a backslash inside the quotes.
        assertEquals("\"a\\,b\\\"c\\\\\"", BleValidator.encodeSsid("a,b\"c\\", true))
        assertEquals("a\\,b", BleValidator.encodeSsid("a,b", false))
        // A null password still yields an empty quoted field.
        assertEquals("\"\"", BleValidator.encodePassword(null))
    }
}
