package com.draradex.bleconfig.constant

/**
 * 模块的数据通道
 */
enum class DeviceDataMode {
    /**
     * 不设置，保持模块当前的数据通道
     */
    NONE,

    /**
     * 使用手机流量
     */
    USE_MOBILE_DATA,

    /**
     * 只使用 WiFi 数据
     */
    ONLY_WIFI_DATA
}
