/*
 * Answers phone-state questions: whether Wi-Fi is on, whether the active network is a connected
 * Wi-Fi, whether location is on, and the package name. Each takes a nullable Context and gives
 * false or null when it is null or the system service is missing. wifiManager is shared with
 * NetworkInfoHelper.
 */
package com.draradex.bleconfig

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build

@Suppress("DEPRECATION")
object BleHelperUtil {

    /**
     * The application id is the app's package name.
     */
    fun getApplicationId(context: Context?): String? = context?.packageName

    fun isWifiEnabled(context: Context?): Boolean = wifiManager(context)?.isWifiEnabled == true

    /**
     * True when the phone's active network is a connected Wi-Fi network.
     */
    fun isWifiConnected(context: Context?): Boolean {
        val info = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        // The deprecated NetworkInfo type is read, so a connected network of another type, such as
        // mobile data, gives false.
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun isLocationEnabled(context: Context?): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // API 28 added a single location switch. Older releases count location as on when either
        // the GPS or the network provider is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Fetched from the application context, which keeps the Wi-Fi service from holding on to an
     * activity context.
     */
    internal fun wifiManager(context: Context?): WifiManager? =
        context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
}
