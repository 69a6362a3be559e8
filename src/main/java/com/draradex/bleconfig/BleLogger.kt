package com.draradex.bleconfig

import android.util.Log

/**
 * The library's log, written to Android's log under the tag "BleConfig". Lines are held back and
 * written 20 at a time, or all at once by forceFlush. Level 0 is debug, 1 info, 2 warn, 3 error.
 */
class BleLogger private constructor() {

    private val held = ArrayList<Pair<Int, String>>()

    @Synchronized
    fun log(msg: String, level: Int = 0) {
        held.add(level to msg)
        if (held.size >= 20) {
            forceFlush()
        }
    }

    fun logInfo(msg: String) = log(msg, 1)

    @Synchronized
    fun forceFlush() {
        for ((level, msg) in held) {
            Log.println(Log.DEBUG + level, TAG, msg)
        }
        held.clear()
    }

    companion object {
        private const val TAG = "BleConfig"

        val instance = BleLogger()
    }
}
