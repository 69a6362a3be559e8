/*
 * STAND-IN, compiled with the tests only: the gateway module, a BLE device that no machine here
 * has. It is played through Robolectric's Bluetooth shadows and does the module's side of the
 * protocol from what it is sent: found by a scan as AP_<sn>, it accepts the GATT connection, offers
 * the config service (with the AT characteristic only when it has the AT channel), answers each AT
 * command, frame and config_ack with a notification, reads the SSID and password back from
 * AT+CONFIG or from the decrypted frames, and reports its result, encrypted, on the read
 * characteristic, or as one datagram to this machine's loopback address. A test names
 * GatewayGattShadow in @Config(shadows = [...]) so that the writes reach the module.
 */
package com.draradex.bleconfig.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.Shadows.shadowOf

/**
 * @param atChannel the module has the AT characteristic
 * @param answerOverUdp the result is left off the read characteristic and sent by [sendUdpResult]
 * @param visible the scan finds the module
 * @param connects the module reports the GATT connection
 * @param notifies the module lets notifications be enabled
 * @param answers the module answers commands and frames
 * @param losesFrame the module loses the first frame: it neither keeps nor answers it
 */
@Suppress("DEPRECATION")
class GatewayModule(
    sn: String,
    private val atChannel: Boolean = true,
    private val answerOverUdp: Boolean = false,
    private val visible: Boolean = true,
    private val connects: Boolean = true,
    private val notifies: Boolean = true,
    private val answers: Boolean = true,
    private val losesFrame: Boolean = false
) {
    val name = "AP_$sn"

    /** The AT commands and config_acks received, in order. */
    val commands = CopyOnWriteArrayList<String>()

    @Volatile var ssid: String? = null
    @Volatile var password: String? = null
    @Volatile var gatt: BluetoothGatt? = null

    private val frames = HashMap<Int, ByteArray>()
    private val read = BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ, 0)

    fun install(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        if (visible) {
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
        }
        current = this
    }

    /** Sends the result as one datagram to port on this machine, once the module is configured. */
    fun sendUdpResult(port: Int) {
        val result = result() ?: return
        DatagramSocket().use { it.send(DatagramPacket(result, result.size, InetAddress.getLoopbackAddress(), port)) }
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        read.value = ByteArray(0)
        service.addCharacteristic(read)
        for (uuid in if (atChannel) listOf(NOTIFY, AT) else listOf(NOTIFY)) {
            val characteristic = BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
            characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
            if (notifies) shadowOf(gatt).allowCharacteristicNotification(characteristic)
        }
        shadowOf(gatt).addDiscoverableService(service)
        if (connects) shadowOf(gatt).notifyConnection(ADDRESS)
    }

    internal fun receive(characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        val reply = when (characteristic.uuid) {
            AT -> command(String(value, StandardCharsets.UTF_8).trim())
            WRITE -> when {
                String(value, StandardCharsets.UTF_8) == "config_ack" -> ack()
                losesFrame && value[0].toInt() == 0 -> return
                else -> frame(value)
            }
            else -> return
        }
        val gatt = gatt ?: return
        if (answers) {
            val to = characteristic.service.getCharacteristic(if (characteristic.uuid == AT) AT else NOTIFY)
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, to, reply.toByteArray(StandardCharsets.UTF_8))
        }
    }

    private fun command(command: String): String {
        commands.add(command)
        if (command.startsWith("AT+CONFIG=")) {
            val fields = readFields(command.removePrefix("AT+CONFIG="))
            if (fields.size != 2) return "ERROR"
            ssid = fields[0]
            password = fields[1]
            return "OK"
        }
        return if (command == "AT+VER" || command.startsWith("AT+IGTNETT=") || command.startsWith("AT+IGDEVAUTH=")) "OK" else "ERROR"
    }

    /** A field ends at a comma outside quotes; a backslash takes the next character as it is. */
    private fun readFields(text: String): List<String> {
        val fields = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            when {
                c == '\\' && i < text.length -> field.append(text[i++])
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { fields.add(field.toString()); field.setLength(0) }
                else -> field.append(c)
            }
        }
        fields.add(field.toString())
        return fields
    }

    /** A frame is [index, count, cipher text]; once all have come they are joined and decrypted. */
    private fun frame(value: ByteArray): String {
        val count = value[1].toInt()
        frames[value[0].toInt()] = value.copyOfRange(2, value.size)
        if (frames.size < count) return "OK"
        val plain = crypt(Cipher.DECRYPT_MODE, (0 until count).map { frames.getValue(it) }.reduce { a, b -> a + b })
        val fields = ArrayList<String>()
        var at = 0
        while (at < plain.size) {
            val length = plain[at].toInt() and 0xff
            fields.add(String(plain, at + 1, length, StandardCharsets.UTF_8))
            at += 1 + length
        }
        ssid = fields[0]
        password = fields[1]
        return "OK"
    }

    private fun ack(): String {
        commands.add("config_ack")
        val result = result() ?: return "ERROR"
        if (!answerOverUdp) read.value = crypt(Cipher.ENCRYPT_MODE, result)
        return "OK"
    }

    /** What the module reports once it is on the Wi-Fi: OK and its address there. */
    private fun result(): ByteArray? =
        if (ssid == null) null else "OK,${InetAddress.getLoopbackAddress().hostAddress}".toByteArray(StandardCharsets.UTF_8)

    private fun crypt(mode: Int, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(KEY.toByteArray(StandardCharsets.UTF_8), "AES"))
        return cipher.doFinal(data)
    }

    companion object {
        const val ADDRESS = "0A:1B:2C:3D:4E:5F"
        private const val KEY = "CIPHER_KEY_HERE_"
        private val SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb")
        private val WRITE = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb")
        private val NOTIFY = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb")
        private val READ = UUID.fromString("0000fed4-0000-1000-8000-00805f9b34fb")
        private val AT = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @Volatile var current: GatewayModule? = null
    }
}

/** Hands each write of the phone to the module installed last. */
@Implements(BluetoothGatt::class)
class GatewayGattShadow : ShadowBluetoothGatt() {
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val written = super.writeCharacteristic(characteristic)
        if (written) GatewayModule.current?.receive(characteristic)
        return written
    }
}
