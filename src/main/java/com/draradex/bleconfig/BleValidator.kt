package com.draradex.bleconfig

import java.nio.charset.StandardCharsets

/**
 * The rules for what a run is given, and the encoding of the AT+CONFIG fields:
 * - SN: not empty, ASCII letters and digits only;
 * - SSID: 1 to 32 bytes in UTF-8;
 * - device password: 6 to 16 ASCII letters and digits;
 * - AP name: the prefix followed by the SN;
 * - AT+CONFIG fields: a backslash goes before each \, " and , of the value, so a field never ends
 *   early and the module reads it back by dropping each backslash and taking the next character
 *   as it is; a quoted field is also put between double quotes.
 */
object BleValidator {

    private val SN_RULE = Regex("[A-Za-z0-9]+")
    private val DEVICE_PASSWORD_RULE = Regex("[A-Za-z0-9]{6,16}")

    fun isValidSn(sn: String?): Boolean = sn != null && SN_RULE.matches(sn)

    fun isValidSsid(ssid: String?): Boolean =
        ssid != null && ssid.toByteArray(StandardCharsets.UTF_8).size in 1..32

    fun isValidDevicePassword(password: String?): Boolean =
        password != null && DEVICE_PASSWORD_RULE.matches(password)

    fun buildApName(sn: String?, prefix: String): String? = if (sn.isNullOrEmpty()) null else prefix + sn

    fun encodeSsid(ssid: String?, quoted: Boolean): String {
        val escaped = (ssid ?: "").replace("\\", "\\\\").replace("\"", "\\\"").replace(",", "\\,")
        return if (quoted) "\"$escaped\"" else escaped
    }

    fun encodePassword(password: String?): String = encodeSsid(password, true)
}
