/*
 * Defines the integer result codes for the BLE configuration flow as compile-time constants that
 * callers compare against directly. No value is used twice. Success and in-progress states are
 * positive (1, 1000 to 1004, 3000) and failures are negative. Failures fall into ranges: -1000 to
 * -1020 cover the proximity check, Bluetooth state, connection, UDP, location and timeout errors.
 * -2001 to -2006 cover local rule checks, device password verification and other errors. -3000 to
 * -3003 cover the password stored on the remote device, -4000 to -4001 certificate authentication,
 * and -5000 to -5001 mobile-data provisioning.
 */
package com.draradex.bleconfig.constant

/**
 * 结果错误码
 */
object ResultCode {

    /**
     * The generic pair -1 and 1 sits outside the typed ranges and matches no BLE_CODE_TYPE value,
     * so the value alone shows whether a result is generic or specific.
     */
    const val BLE_CODE_COMMON_ERROR = -1
    /**
     * The generic success is 1, but the typed success BLE_CODE_TYPE_OK is 1000, so a check for
     * success must compare against the constant it actually expects.
     */
    const val BLE_CODE_COMMON_OK = 1

    /**
     * 蓝牙未开启
     */
    const val BLE_CODE_TYPE_NOT_POWER_ON = -1001
    /**
     * 成功
     */
    const val BLE_CODE_TYPE_OK = 1000
    /**
     * 检查通过
     */
    const val BLE_CODE_TYPE_CHECK_OK = 1001
    /**
     * 设备密码校验通过
     */
    const val BLE_CODE_TYPE_PASSWORD_OK = 1002
    /**
     * 身份认证通过
     */
    const val BLE_CODE_TYPE_AUTH_OK = 1003
    /**
     * 手机流量配网结果
     */
    const val BLE_CODE_TYPE_MOBILE_DATA_OK = 1004
    /**
     * 连接中
     */
    const val BLE_CODE_TYPE_CONNECTING = 3000

    /**
     * 检查结果不通过 请移动网关在原厂配网设备附近再试
     */
    const val BLE_CODE_TYPE_CHECK_FAILED = -1000

    /**
     * 已连接 但连接的wifi不正确
     */
    const val BLE_CODE_TYPE_CONNECTED_WRONG_SSID = -1002
    /**
     * 扫描失败
     */
    const val BLE_CODE_TYPE_SCAN_FAILED = -1003
    /**
     * 连接失败
     */
    const val BLE_CODE_TYPE_CONNECT_FAILED = -1004
    /**
     * 蓝牙连接发现服务失败
     */
    const val BLE_CODE_TYPE_FIND_SERVICE_FAILED = -1005

    /**
     * 蓝牙设备连接找不到特定的特征
     */
    const val BLE_CODE_TYPE_FIND_CHARACTERISTICS_FAILED = -1006

    /**
     * 蓝牙写入失败
     */
    const val BLE_CODE_TYPE_WRITE_FAILED = -1007
    /**
     * 蓝牙连接断开
     */
    const val BLE_CODE_TYPE_DISCONNECTED = -1008
    /**
     * UDP连接失败
     */
    const val BLE_CODE_TYPE_UDP_CONNECT_FAILED = -1009
    /**
     * UDP发送失败
     */
    const val BLE_CODE_TYPE_UDP_SEND_FAILED = -1010
    /**
     * 位置信息错误
     */
    const val BLE_CODE_TYPE_LOCATION_ERROR = -1011
    /**
     * 蓝牙不可用
     */
    const val BLE_CODE_TYPE_BLUETOOTH_ERROR = -1012
    /**
     * 位置信息不可用
     */
    const val BLE_CODE_TYPE_LOCATION_DISABLE = -1013
    /**
     * 设置蓝牙MTU失败
     */
    const val BLE_CODE_TYPE_SET_MTU_FAILED = -1014
    /**
     * 请求超时
     */
    const val BLE_CODE_TYPE_TIMEOUT = -1020
    /**
     * 其它错误
     */
    const val BLE_CODE_TYPE_OTHER_ERROR = -2006

    /**
     * 规则检查:SSID错误
     */
    const val BLE_CODE_TYPE_SSID_ERROR = -2004

    /**
     * 规则检查:SSID规则不符合
     */
    const val BLE_SSID_RULE_ERROR = -2001

    /**
     * 规则检查:连接密码规则不符合
     */
    const val BLE_PASSWORD_ERROR = -2002

    /**
     * 规则检查:SN 非法
     */
    const val BLE_SN_ERROR = -2003

    /**
     * 校验设备密码失败
     */
    const val BLE_CODE_TYPE_PASSWORD_ERROR = -2005


    /**
     * 远程设备没有可以连接的证书
     */
    const val BLE_DEVICE_AUTH_FAILED = -4000
    /**
     * 远程设备不支持该功能
     */
    const val BLE_DEVICE_AUTH_NOT_SUPPORT = -4001


    /**
     * 远程设备没有存储设备接入密码
     */
    const val BLE_DEVICE_PASSWORD_NONE = -3000

    /**
     * 远程设备存储的密码规则不符合
     */
    const val BLE_DEVICE_PASSWORD_RULE_ERROR = -3001

    /**
     * 远程设备存储的密码错误
     */
    const val BLE_DEVICE_PASSWORD_ERROR = -3002

    /**
     * 远程设备不支持该功能
     */
    const val BLE_DEVICE_PASSWORD_NOT_SUPPORT = -3003

    /**
     * 远程设备通过手机流量配网失败
     */
    const val BLE_DEVICE_MOBILE_DATA_FAILED = -5000

    /**
     * 远程设备不支持通过手机流量配网
     */
    const val BLE_DEVICE_MOBILE_DATA_NOT_SUPPORT = -5001
}
