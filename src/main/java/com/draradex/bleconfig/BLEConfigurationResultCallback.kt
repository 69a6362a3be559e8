package com.draradex.bleconfig

/**
 * The app's callback for the result of initialize and of a config run: a code of ResultCode.
 */
fun interface BLEConfigurationResultCallback {
    fun onResult(code: Int)
}
