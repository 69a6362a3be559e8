package com.draradex.bleconfig

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

/**
 * Builds the frames that carry the Wi-Fi credentials to a module without the AT channel. The SSID,
 * the password and the extra field each become one length byte and their UTF-8 bytes; the whole is
 * encrypted, and the cipher text is cut into frames of [index, frame count, up to 18 bytes], so
 * each frame fits one write at the default MTU (20 bytes) and the module puts them back in order.
 */
object ConfigFrameBuilder {

    private const val FRAME_SIZE = 20
    private const val HEADER_SIZE = 2

    fun createConfigFrames(cipher: ConfigCipher, ssid: String?, password: String?, extra: String?): List<ByteArray> {
        val plain = ByteArrayOutputStream()
        for (field in arrayOf(ssid, password, extra)) {
            val bytes = (field ?: "").toByteArray(StandardCharsets.UTF_8)
            require(bytes.size < 256) { "field too long for one length byte" }
            plain.write(bytes.size)
            plain.write(bytes)
        }
        val chunks = cipher.encrypt(plain.toByteArray()).toList().chunked(FRAME_SIZE - HEADER_SIZE)
        return chunks.mapIndexed { index, chunk ->
            byteArrayOf(index.toByte(), chunks.size.toByte()) + chunk.toByteArray()
        }
    }
}
