/*
 * Wraps Android's BLE central API: a scan whose hits go to the current BleCallback, one GATT
 * connection opened by connect, and reads, writes and notification switches on characteristics of
 * the service set by setServiceUuid. Callers set the UUIDs and a BleCallback, then call startScan,
 * connect, setMtu, the notify calls and the writes, and the outcome of each comes back later
 * through the callback. readData alone turns its asynchronous answer into a blocking return,
 * through a queue that the GATT callback feeds. release or close ends the connection, and connect
 * can then open a new one.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The Android BLE central of the flow: it scans, holds one GATT connection to the module's service
 * and delivers every event to the one BleCallback set last. The calls that the API levels before
 * 33 know are used, so it runs on all of them.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class BLEHelper private constructor(private val context: Context?) {

    /**
     * Null when the context is null or gives no BluetoothManager; the scan calls then do nothing
     * and connect returns false.
     */
    private val adapter: BluetoothAdapter? = adapterOf(context)

    /**
     * Volatile, so a connection set or cleared on one thread is seen by calls made on another.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null

    /**
     * Replaced as the flow moves from step to step; an event that arrives while it is null is
     * dropped.
     */
    @Volatile
    private var callback: BleCallback? = null

    /**
     * Hands values from onCharacteristicRead to the thread blocked in readData; a failed read
     * arrives as an empty array, so the waiter still wakes.
     */
    private val reads = LinkedBlockingQueue<ByteArray>()
    /**
     * All four are parsed by their setters with UUID.fromString and looked up through
     * characteristic(). On a UUID that is not set or not in the service, a write does nothing,
     * readData returns null and a notify switch reports false.
     */
    private var serviceUuid: UUID? = null
    private var writeUuid: UUID? = null
    private var notifyUuid: UUID? = null
    private var readUuid: UUID? = null

    /**
     * True while the helper has an adapter that is on. It is not the GATT state.
     */
    val isConnected: Boolean
        get() = adapter?.isEnabled == true

    /**
     * Whether the connected device's service holds the AT characteristic.
     */
    val isAtChannelSupported: Boolean
        get() = characteristic(AT_UUID) != null

    /**
     * Every hit is forwarded unfiltered; choosing the device is up to the current callback.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            callback?.onScanResult(result.device)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The connection counts once the services are known.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Success is not reported here, because characteristic() can only find the service
                // once discovery has finished.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop, including one during an unfinished connect, is reported as false; the
                // other states are ignored.
                callback?.onConnectStateChanged(false)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery reports the same false as a disconnect, so the waiting step sees
            // one outcome either way.
            callback?.onConnectStateChanged(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Only success is passed on; the MTU the link agreed on is not kept.
            callback?.onMtuChanged(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // True only when the write succeeded and the value written was the enable value, so a
            // successful disable also reports false.
            callback?.onNotifyStateChanged(status == BluetoothGatt.GATT_SUCCESS &&
                    descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        }

        // The API 33 form, which gets the value directly; notifications are decoded as UTF-8 text.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            callback?.onDataReceived(String(value, StandardCharsets.UTF_8))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The older form reads the value from the characteristic and hands it to the form
            // above, so both API paths behave alike.
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // A failed read is queued as an empty array; readData returns it, and ResultDecoder
            // treats it as no data and tries again.
            reads.offer(if (status == BluetoothGatt.GATT_SUCCESS) value else ByteArray(0))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }
    }

    fun setServiceUuid(uuid: String) {
        serviceUuid = UUID.fromString(uuid)
    }

    fun setWriteUuid(uuid: String) {
        writeUuid = UUID.fromString(uuid)
    }

    fun setNotifyUuid(uuid: String) {
        notifyUuid = UUID.fromString(uuid)
    }

    fun setReadUuid(uuid: String) {
        readUuid = UUID.fromString(uuid)
    }

    fun setCallback(callback: BleCallback?) {
        this.callback = callback
    }

    fun startScan() {
        // No filters or settings, so every advertiser in range reaches onScanResult.
        adapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopScan() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Starts the GATT connection to mac and returns whether it started.
     */
    fun connect(mac: String?): Boolean {
        // checkBluetoothAddress rejects null and any string not in the upper-case
        // XX:XX:XX:XX:XX:XX form, so a lower-case address returns false here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return false
        // autoConnect false asks for a direct connection. A connection still held is replaced here
        // without being released, so a new run calls release or close first.
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback)
        // True only means the attempt began; the outcome arrives through onConnectStateChanged.
        return gatt != null
    }

    /**
     * Only sends the request, and onMtuChanged gives the outcome. False when there is no
     * connection or the stack refuses the request.
     */
    fun setMtu(mtu: Int): Boolean = gatt?.requestMtu(mtu) == true

    fun setNotifyEnabled(enable: Boolean) = enableNotify(notifyUuid, enable)

    fun setAtNotifyEnabled(enable: Boolean) = enableNotify(AT_UUID, enable)

    fun writeData(data: ByteArray) = write(writeUuid, data)

    fun writeAtData(data: ByteArray) = write(AT_UUID, data)

    /**
     * Reads the read characteristic and waits timeoutMs at most for its value; null when none
     * comes. Blocks: call it off the main thread.
     */
    fun readData(timeoutMs: Long): ByteArray? {
        val characteristic = characteristic(readUuid) ?: return null
        // Cleared first, so a late answer to an earlier read that timed out is not taken for this
        // one.
        reads.clear()
        // A refused request returns at once instead of waiting out the timeout.
        if (gatt?.readCharacteristic(characteristic) != true) return null
        // Null on timeout; an empty array when the read failed.
        return reads.poll(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Drops the GATT connection.
     */
    fun release() {
        gatt?.disconnect()
        // close after disconnect frees the stack's client for this connection and ends its
        // callbacks.
        gatt?.close()
        // Cleared so that characteristic() and the other calls find no connection until connect
        // runs again.
        gatt = null
    }

    fun close() {
        stopScan()
        release()
    }

    /**
     * Null when there is no connection, the service was not discovered or the characteristic is
     * absent. isAtChannelSupported and every read, write and notify call go through here.
     */
    private fun characteristic(uuid: UUID?): BluetoothGattCharacteristic? =
        gatt?.getService(serviceUuid)?.getCharacteristic(uuid)

    private fun enableNotify(uuid: UUID?, enable: Boolean) {
        val characteristic = characteristic(uuid)
        val descriptor = characteristic?.getDescriptor(CLIENT_CONFIG_UUID)
        // Both local steps must succeed. setCharacteristicNotification only routes notifications
        // inside the phone; the descriptor write below is what tells the module to send them.
        if (descriptor == null || gatt?.setCharacteristicNotification(characteristic, enable) != true) {
            // Reported at once, since no descriptor write will be made that could report it later.
            callback?.onNotifyStateChanged(false)
            return
        }
        descriptor.value = if (enable) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        // When the write is accepted, onDescriptorWrite reports the outcome later; when it is
        // refused, false is reported now.
        if (gatt?.writeDescriptor(descriptor) != true) {
            callback?.onNotifyStateChanged(false)
        }
    }

    private fun write(uuid: UUID?, data: ByteArray) {
        // Data for a missing characteristic is dropped without a report; no write outcome reaches
        // the callback, since no write callback is overridden.
        val characteristic = characteristic(uuid) ?: return
        characteristic.value = data
        gatt?.writeCharacteristic(characteristic)
    }

    companion object {
        /**
         * The module's AT characteristic, in the same service as the four the flow sets.
         */
        private val AT_UUID = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb")
        /**
         * The standard GATT descriptor through which a client turns a characteristic's
         * notifications on or off.
         */
        private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun create(context: Context?): BLEHelper = BLEHelper(context)

        /**
         * Checks the adapter without creating a helper.
         */
        fun isBluetoothEnabled(context: Context?): Boolean = adapterOf(context)?.isEnabled == true

        private fun adapterOf(context: Context?): BluetoothAdapter? =
            (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }
}
