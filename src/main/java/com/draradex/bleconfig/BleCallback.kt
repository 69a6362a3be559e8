package com.draradex.bleconfig

import android.bluetooth.BluetoothDevice

/**
 * The events of BLEHelper. Each does nothing unless overridden; each step of the flow overrides
 * the one it waits for.
 */
open class BleCallback {
    open fun onScanResult(device: BluetoothDevice) {}

    open fun onConnectStateChanged(connected: Boolean) {}

    open fun onMtuChanged(success: Boolean) {}

    open fun onNotifyStateChanged(isEnabled: Boolean) {}

    open fun onDataReceived(response: String?) {}
}
