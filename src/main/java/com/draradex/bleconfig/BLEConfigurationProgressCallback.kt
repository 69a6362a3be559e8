package com.draradex.bleconfig

/**
 * The app's callback for the steps of a config run: 1 checks, 2 scan, 3 connect, 4 MTU, 7 device
 * password check, 5 sending the config, 6 waiting for the result.
 */
fun interface BLEConfigurationProgressCallback {
    fun onProgress(code: Int)
}
