package com.draradex.bleconfig

import android.content.Context
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

/**
 * The one UDP socket on which the module's result arrives when it does not come over BLE.
 */
class SocketHolder private constructor() {

    @Volatile
    var socket: DatagramSocket? = null
        private set

    val isOpen: Boolean
        get() = socket?.isClosed == false

    /**
     * Opens the socket on port, each receive waiting timeoutMs at most. A socket still open is
     * closed first.
     */
    @Suppress("UNUSED_PARAMETER")
    @Throws(IOException::class)
    fun open(context: Context?, port: Int, timeoutMs: Int) {
        close(true)
        val newSocket = DatagramSocket(null)
        newSocket.reuseAddress = true
        newSocket.soTimeout = timeoutMs
        newSocket.bind(InetSocketAddress(port))
        socket = newSocket
    }

    /**
     * One datagram from the module, parsed into a ConfigResult; null when none comes in time or
     * no socket is open.
     */
    @Throws(IOException::class)
    fun receiveResult(): ConfigResult? {
        val current = socket ?: return null
        val packet = DatagramPacket(ByteArray(512), 512)
        try {
            current.receive(packet)
        } catch (e: SocketTimeoutException) {
            return null
        }
        return ConfigResult.parse(String(packet.data, packet.offset, packet.length, StandardCharsets.UTF_8))
    }

    /**
     * Closes the socket; with release the holder also forgets it, so the next run opens a fresh one.
     */
    fun close(release: Boolean) {
        socket?.close()
        if (release) {
            socket = null
        }
    }

    companion object {
        private val holder = SocketHolder()

        fun instance(): SocketHolder = holder
    }
}
