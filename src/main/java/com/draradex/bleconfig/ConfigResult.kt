package com.draradex.bleconfig

/**
 * What the module reports once it is on the Wi-Fi: the text "OK,<its address on that network>".
 */
class ConfigResult(val ip: String) {

    companion object {
        /**
         * The result in text, or null when the text is not one.
         */
        fun parse(text: String?): ConfigResult? {
            val fields = text?.trim()?.split(",") ?: return null
            if (fields.size != 2 || fields[0] != "OK" || fields[1].isEmpty()) return null
            return ConfigResult(fields[1])
        }
    }
}
