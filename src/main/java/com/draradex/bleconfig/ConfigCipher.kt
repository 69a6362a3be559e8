package com.draradex.bleconfig

import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The cipher of the config frames and of the BLE result: AES (ECB, PKCS#5 padding) with the
 * 16-byte key of the protocol.
 */
class ConfigCipher(key: String) {

    private val keySpec = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "AES")

    fun encrypt(data: ByteArray): ByteArray = doFinal(Cipher.ENCRYPT_MODE, data)

    fun decrypt(data: ByteArray): ByteArray = doFinal(Cipher.DECRYPT_MODE, data)

    private fun doFinal(mode: Int, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, keySpec)
        return cipher.doFinal(data)
    }
}
