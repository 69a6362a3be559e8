package com.draradex.bleconfig

import android.content.Context
import android.text.TextUtils

@Suppress("DEPRECATION")
object NetworkInfoHelper {

    /**
     * The SSID of the Wi-Fi the phone is on, without the quotes Android puts around it.
     */
    fun currentWifi(context: Context?): String? =
        BleHelperUtil.wifiManager(context)?.connectionInfo?.ssid?.removeSurrounding("\"")

    /**
     * True when the phone is on the Wi-Fi named ssid; false for an empty ssid.
     */
    fun matchSsid(context: Context?, ssid: String?): Boolean =
        !TextUtils.isEmpty(ssid) && currentWifi(context) == ssid
}
