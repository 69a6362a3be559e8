package com.draradex.bleconfig

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException

/**
 * Reads the module's result from the read characteristic and decrypts it. The module puts it there
 * once it is on the Wi-Fi, so the characteristic is read every half second for 5 s at most, well
 * inside the flow's 20 s, so that the UDP fallback still has time. Blocks: run it off the main
 * thread.
 */
class ResultDecoder {

    fun decode(helper: BLEHelper?, cipher: ConfigCipher): ConfigResult? {
        val deadline = TimeSource.now() + 5000L
        while (helper != null && TimeSource.now() < deadline) {
            val data = helper.readData(500L)
            if (data != null && data.isNotEmpty()) {
                return try {
                    ConfigResult.parse(String(cipher.decrypt(data), StandardCharsets.UTF_8))
                } catch (e: GeneralSecurityException) {
                    null
                }
            }
            Thread.sleep(500L)
        }
        return null
    }
}
