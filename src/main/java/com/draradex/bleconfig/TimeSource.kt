/*
 * Wall-clock milliseconds, against which ResultDecoder measures its deadline.
 */
package com.draradex.bleconfig

object TimeSource {
    fun now(): Long = System.currentTimeMillis()
}
