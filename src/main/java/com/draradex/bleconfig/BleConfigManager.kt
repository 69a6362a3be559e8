/*
 * Runs one BLE Wi-Fi provisioning session against a device found by an advertised name built from
 * its serial number. The caller calls initialize, which sets isInitialized, then setup, which
 * stores the run flags and callbacks and creates a BLEHelper, then startConfig. startConfig runs
 * its preflight checks on the caller's thread and either reports a failing ResultCode or hands off
 * to startConfigFlow. That flow runs in one GlobalScope coroutine: scan, connect, MTU and
 * notifications, then either the AT channel path (password check, data mode, auth, AT+CONFIG) or
 * the frame path (encrypted frames, config_ack, then a BLE or UDP result on a bound Wi-Fi
 * network). Before each write, a step installs its own BleCallback on the shared bleHelper and
 * suspends until that callback resumes it or a timeout expires. The flow's finally block always
 * calls cleanup, which resets the flags, unbinds the network and releases the helper, the socket,
 * the result callback and the context.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.text.TextUtils
import com.draradex.bleconfig.constant.DeviceDataMode
import com.draradex.bleconfig.constant.ResultCode
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Used as a process-wide singleton through instance. All state lives in mutable fields that the
 * caller's thread, the Main dispatcher and the config coroutine read and write without any
 * locking.
 */
class BleConfigManager {

    /**
     * release sets this to null when a run ends, so every later helper call receives null until
     * setup or initialize stores a context again.
     */
    private var context: Context? = null
    private var bleHelper: BLEHelper? = null
    private var connectivityManager: ConnectivityManager? = null // 网络连接管理器
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * registerNetworkCallback sets this to true once it has built a callback, and
     * unregisterNetwork sets it back to false. cleanup reads it to decide whether to reset the
     * process default network.
     */
    private var isNetworkBound = false
    private var appKey: String? = null
    private var resultCallback: BLEConfigurationResultCallback? = null
    private var progressCallback: BLEConfigurationProgressCallback? = null

    private var isInitialized = false
    /**
     * Guards against re-entry: setup and startConfig return without doing anything while it is
     * true. startConfigFlow sets it, and only cleanup clears it.
     */
    private var isRunning = false
    private var isGattConnected = false
    private var isPasswordChecked = false
    /**
     * Recomputed at the start of each run; see the rule in startConfigFlow.
     */
    private var isNeedCheckPassword = false
    /**
     * True whenever setup received a mode other than NONE. It skips both SSID checks in
     * startConfig and makes sendWifiConfig send the data mode command before AT+CONFIG.
     */
    private var isDataModeSet = false
    /**
     * When set, an AT-channel run ends right after the password check with PASSWORD_OK. A
     * frame-path run ends with DEVICE_PASSWORD_NOT_SUPPORT.
     */
    private var isOnlyCheckPassword = false
    /**
     * When set, sendWifiConfig sends only the auth command and returns its result, with no
     * AT+CONFIG.
     */
    private var isOnlyChangeAuth = false
    /**
     * When set, the auth command is sent before AT+CONFIG, and its result is not checked.
     */
    private var isNeedChangeAuth = false
    /**
     * Chooses the last argument of the auth command: 1 when true, 0 when false.
     */
    private var isOpenAuth = true
    /**
     * connectJob holds the short coroutine from launchConfig and configJob holds the main flow.
     * cleanup cancels both, and release sets both to null.
     */
    private var connectJob: Job? = null
    private var configJob: Job? = null

    /**
     * 整体配置流程开始时间
     */
    private var startTimeMillis: Long = 0

    /**
     * 整体配置流程结束时间
     */
    private var endTimeMillis: Long = 0

    /**
     * 扫描到设备的时间
     */
    private var checkTimeMillis: Long = 0

    /**
     * Stamped each time an AT command is written and just before the frame path starts waiting for
     * the result.
     */
    private var lastTimeMillis: Long = 0

    /**
     * Stamped right after the MTU step, whatever its outcome.
     */
    private var lastEventMillis: Long = 0

    /**
     * The code reported when the current step fails or an exception escapes the flow. The flow
     * overwrites it before each step, and connectBle can refine it to CONNECT_FAILED or
     * FIND_SERVICE_FAILED.
     */
    private var lastErrorCode: Int = ResultCode.BLE_CODE_COMMON_ERROR

    /**
     * 模块当前设置的数据通道
     */
    private var deviceDataMode = DeviceDataMode.NONE
    /**
     * The exact advertised name that scanBleDevice looks for, built in startConfigFlow from the
     * serial with the "AP_" prefix.
     */
    private var apSsid: String? = null

    // ==================== 结果与进度回调 ====================
    private fun reportResult(code: Int) {
        // Runs on whichever thread calls it: startConfig calls it directly on the caller's thread,
        // while the flow goes through dispatchResult on Main. Codes above 1 are logged as success
        // and every other code as failed, and the callback receives the code unchanged.
        endTimeMillis = TimeSource.now()
        BleLogger.instance.log("config result: ${if (code > 1) "success" else "failed"}, code: $code", 0)
        BleLogger.instance.log("------------end config------------", 0)
        resultCallback?.onResult(code)
    }

    /**
     * Progress codes used by this class: 1 when checks start, 2 scan, 3 connect, 4 MTU, 5 sending
     * the config, 6 waiting or AT command sent, 7 password check.
     */
    private fun notifyProgress(code: Int) {
        progressCallback?.onProgress(code)
    }

    /**
     * Fire-and-forget: returns before the callback runs, so nothing orders it against later calls.
     */
    private fun postResultOnMain(code: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            reportResult(code)
        }
    }

    /**
     * Used inside a suspendCancellableCoroutine block, where a suspending withContext cannot be
     * called. The progress update is posted to Main without waiting for it.
     */
    private fun postStatusOnMain(code: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            notifyProgress(code)
        }
    }

    /**
     * Suspends the flow until the progress callback on Main has returned, so callbacks arrive in
     * the same order as the steps.
     */
    private suspend fun dispatchProgress(code: Int) {
        withContext(Dispatchers.Main) {
            notifyProgress(code)
        }
    }

    /**
     * Like dispatchProgress, it waits for the callback to return. The result callback therefore
     * runs before the finally block's cleanup releases anything.
     */
    private suspend fun dispatchResult(code: Int) {
        withContext(Dispatchers.Main) {
            reportResult(code)
        }
    }

    // ==================== 公开：初始化 / 配置入口 ====================

    fun initialize(mContext: Context?, appKey: String?, callback: BLEConfigurationResultCallback?) {
        // Succeeds only when both appKey and the application id from BleHelperUtil are non-empty.
        // Otherwise it clears isInitialized and reports CHECK_FAILED right away on the caller's
        // thread.
        this.context = mContext
        this.appKey = appKey
        this.resultCallback = callback

        val appId = BleHelperUtil.getApplicationId(mContext)
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appId)) {
            launchConfig(appKey, appId, callback)
            return
        }
        isInitialized = false
        callback?.onResult(ResultCode.BLE_CODE_TYPE_CHECK_FAILED)
    }

    /**
     * Ignored while a run is active. Every flag is overwritten, so any flag the caller leaves out
     * goes back to its default, and bleHelper is replaced by a new helper from BLEHelper.create.
     */
    fun setup(
        mContext: Context?,
        isOnlyCheckPassword: Boolean = false,
        isOnlyChangeAuth: Boolean = false,
        isNeedChangeAuth: Boolean = false,
        isOpenAuth: Boolean = true,
        deviceDataMode: DeviceDataMode = DeviceDataMode.NONE,
        callback: BLEConfigurationResultCallback,
        progressCallback: BLEConfigurationProgressCallback?
    ) {
        if (isRunning) return

        this.context = mContext
        this.isOnlyCheckPassword = isOnlyCheckPassword
        this.isOnlyChangeAuth = isOnlyChangeAuth
        this.isNeedChangeAuth = isNeedChangeAuth
        this.isOpenAuth = isOpenAuth
        this.deviceDataMode = deviceDataMode
        // Derived from the mode, so passing NONE also turns off the data mode command.
        this.isDataModeSet = deviceDataMode != DeviceDataMode.NONE
        this.resultCallback = callback
        this.progressCallback = progressCallback

        bleHelper = BLEHelper.create(mContext)
    }

    /**
     * Checks run in a fixed order, and the first failing check reports its code and returns.
     * Progress 1 is sent before the isInitialized check, so every call that gets past the
     * isRunning guard emits it.
     */
    fun startConfig(sn: String?, ssid: String?, password: String = "", devicePassword: String = "") {
        if (isRunning) return

        // The log buffer is flushed before the new "start check" section is written.
        BleLogger.instance.forceFlush()
        BleLogger.instance.log("------------start check------------", 0)
        notifyProgress(1)

        if (!isInitialized) {
            reportResult(ResultCode.BLE_CODE_TYPE_CHECK_FAILED)
            return
        }
        if (!BleValidator.isValidSn(sn)) {
            reportResult(ResultCode.BLE_SN_ERROR)
            return
        }
        // A valid SSID is required only for a plain Wi-Fi run; password-only, auth-only and
        // data-mode runs accept any SSID.
        if (!isOnlyCheckPassword && !isOnlyChangeAuth && !isDataModeSet) {
            if (!BleValidator.isValidSsid(ssid)) {
                reportResult(ResultCode.BLE_SSID_RULE_ERROR)
                return
            }
        }

        // 密码不写入日志
        BleLogger.instance.log("Device SN: $sn" +
                "\nDevice Password: ******" +
                "\nWiFi SSID: $ssid" +
                "\nWiFi Password: ******" +
                "\nCurrent Connect WIFI: ${NetworkInfoHelper.currentWifi(context)}", 0
        )

        // The comparison with true is false both when bleHelper is null and when it reports false.
        // Skipping setup therefore stops here with NOT_POWER_ON.
        val alive = bleHelper?.isConnected == true
        if (!alive || !BLEHelper.isBluetoothEnabled(context)) {
            reportResult(ResultCode.BLE_CODE_TYPE_NOT_POWER_ON)
            return
        }

        // The Wi-Fi-off and Wi-Fi-not-connected cases are reported with literal codes rather than
        // ResultCode constants.
        if (!BleHelperUtil.isWifiEnabled(context)) {
            reportResult(-1011)
            return
        }
        if (!BleHelperUtil.isWifiConnected(context)) {
            reportResult(-1012)
            return
        }
        if (!BleHelperUtil.isLocationEnabled(context)) {
            reportResult(ResultCode.BLE_CODE_TYPE_LOCATION_DISABLE)
            return
        }
        // On a plain run the phone must already be on the SSID that is being provisioned.
        if (!isOnlyCheckPassword && !isOnlyChangeAuth && !isDataModeSet) {
            if (!NetworkInfoHelper.matchSsid(context, ssid)) {
                reportResult(ResultCode.BLE_CODE_TYPE_CONNECTED_WRONG_SSID)
                return
            }
        }

        BleLogger.instance.log("------------end check------------", 0)
        BleLogger.instance.log("------------start config------------", 0)
        // Returns as soon as the coroutine is launched; the outcome arrives only through the
        // result callback.
        startConfigFlow(sn, ssid, password, devicePassword)
    }

    // ==================== 主流程 ====================
    private fun startConfigFlow(
        sn: String?,
        ssid: String?,
        password: String? = "",
        devicePassword: String? = ""
    ) {
        // Per-run state is reset before launching. isRunning becomes true synchronously, so a
        // second startConfig on the same thread returns early.
        startTimeMillis = TimeSource.now()
        isNetworkBound = false
        isRunning = true
        isGattConnected = false
        // If this name comes back empty, scanBleDevice returns null at once and the run reports a
        // scan failure.
        apSsid = BleValidator.buildApName(sn, "AP_")
        isPasswordChecked = false
        // The device password is checked on a password-only run and whenever one is given.
        isNeedCheckPassword = isOnlyCheckPassword || !TextUtils.isEmpty(devicePassword)

        // release does not set bleHelper to null, so a helper left from a finished run is reused
        // here unless setup replaced it.
        if (bleHelper == null) {
            bleHelper = BLEHelper.create(context)
        }
        // The four UUIDs are set again on every run, before scanning and connecting.
        bleHelper?.setServiceUuid("0000fee7-0000-1000-8000-00805f9b34fb")
        bleHelper?.setWriteUuid("0000fec8-0000-1000-8000-00805f9b34fb")
        bleHelper?.setNotifyUuid("0000fec7-0000-1000-8000-00805f9b34fb")
        bleHelper?.setReadUuid("0000fed4-0000-1000-8000-00805f9b34fb")
        // Clearing the callback first means no event can reach an earlier step's lambda before
        // scanBleDevice installs its own.
        bleHelper?.setCallback(null)

        // Launched without a dispatcher, so the flow runs on Dispatchers.Default. Every
        // return@launch still passes through the finally block.
        configJob = GlobalScope.launch {
            try {
                // 1. 扫描 BLE
                dispatchProgress(2)
                val device = scanBleDevice(apSsid)
                // Set after the scan returns, so the scan-failure code is in place for the checks
                // below.
                lastErrorCode = ResultCode.BLE_CODE_TYPE_SCAN_FAILED

                // Codes are checked in order: scan failure, then NOT_POWER_ON if the helper says
                // it is not connected, then LOCATION_DISABLE, which wins when both apply.
                if (device == null || TextUtils.isEmpty(device.address)) {
                    bleHelper?.stopScan()
                    if (bleHelper?.isConnected == false) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    }
                    if (!BleHelperUtil.isLocationEnabled(context)) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_LOCATION_DISABLE
                    }
                    dispatchResult(lastErrorCode)
                    return@launch
                }

                // 2. 连接 BLE
                checkTimeMillis = TimeSource.now()
                delay(100L)
                dispatchProgress(3)
                lastErrorCode = ResultCode.BLE_CODE_TYPE_CONNECT_FAILED
                // A retry count of 3 gives up to 4 attempts. A failed connectBle has already
                // replaced lastErrorCode with CONNECT_FAILED or FIND_SERVICE_FAILED before it is
                // reported.
                if (!connectBleWithRetry(apSsid, device.address, 3)) {
                    bleHelper?.release()
                    if (bleHelper?.isConnected == false) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    }
                    dispatchResult(lastErrorCode)
                    return@launch
                }

                // 3. 设置 MTU（结果不影响后续流程）
                dispatchProgress(4)
                lastErrorCode = ResultCode.BLE_CODE_TYPE_SET_MTU_FAILED
                // The result is ignored. In the worst case this takes 4 attempts of 3 s plus three
                // 1 s pauses, which is 15 s.
                setMtuWithRetry(203, 3)
                lastEventMillis = TimeSource.now()
                // The notify step that follows fails with this code unless the link is down.
                lastErrorCode = ResultCode.BLE_CODE_TYPE_FIND_CHARACTERISTICS_FAILED

                val channelType = if (bleHelper?.isAtChannelSupported == true) "support and use AT channel" else "AT channel not supported"
                BleLogger.instance.log("check ble type is : $channelType")

                // The AT branch always ends inside this block; only helpers without AT support
                // fall through to the frame path.
                if (bleHelper?.isAtChannelSupported == true) {
                    // AT 通道
                    if (!setCharacteristicNotify(true)) {
                        bleHelper?.release()
                        if (bleHelper?.isConnected == false) {
                            lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                        }
                        dispatchResult(lastErrorCode)
                        return@launch
                    }

                    if (isNeedCheckPassword) {
                        dispatchProgress(7)
                        // Reached, for example, by a password-only run with an empty device
                        // password, which reports PASSWORD_NONE without writing anything.
                        if (TextUtils.isEmpty(devicePassword)) {
                            bleHelper?.release()
                            dispatchResult(ResultCode.BLE_DEVICE_PASSWORD_NONE)
                            return@launch
                        }
                        if (!BleValidator.isValidDevicePassword(devicePassword)) {
                            bleHelper?.release()
                            dispatchResult(ResultCode.BLE_DEVICE_PASSWORD_RULE_ERROR)
                            return@launch
                        }
                        delay(100L)
                        // Set first, so that a COMMON_ERROR from checkDevicePassword is reported
                        // as PASSWORD_ERROR.
                        lastErrorCode = ResultCode.BLE_DEVICE_PASSWORD_ERROR
                        val checkCode = checkDevicePassword(sn, devicePassword)
                        if (checkCode != ResultCode.BLE_CODE_COMMON_OK) {
                            bleHelper?.release()
                            // If the helper reports that the link is down, NOT_POWER_ON is
                            // reported. Otherwise COMMON_ERROR becomes lastErrorCode and any other
                            // code is passed through. A null helper counts as not down.
                            var code = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                            if (bleHelper?.isConnected != false) {
                                code = if (checkCode == ResultCode.BLE_CODE_COMMON_ERROR) lastErrorCode else checkCode
                            }
                            dispatchResult(code)
                            return@launch
                        }
                    }

                    // A password-only run ends here once the check has passed.
                    if (isOnlyCheckPassword) {
                        bleHelper?.release()
                        dispatchResult(ResultCode.BLE_CODE_TYPE_PASSWORD_OK)
                        return@launch
                    }

                    dispatchProgress(5)
                    delay(100L)
                    lastErrorCode = ResultCode.BLE_CODE_TYPE_TIMEOUT
                    val configCode = sendWifiConfig(sn, ssid, password, devicePassword)
                    if (configCode == ResultCode.BLE_CODE_COMMON_OK) {
                        dispatchResult(ResultCode.BLE_CODE_TYPE_OK)
                        return@launch
                    }
                    // Uses the same mapping as the password check, with lastErrorCode set to
                    // TIMEOUT. For example, a 60 s silence in sendAtCommand returns COMMON_ERROR,
                    // which is reported as TIMEOUT while the link is up.
                    var code = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    if (bleHelper?.isConnected != false) {
                        code = if (configCode == ResultCode.BLE_CODE_COMMON_ERROR) lastErrorCode else configCode
                    }
                    dispatchResult(code)
                    return@launch
                }

                // 不支持 AT 通道时，发送 WiFi 帧
                if (isOnlyCheckPassword) {
                    bleHelper?.release()
                    dispatchResult(ResultCode.BLE_DEVICE_PASSWORD_NOT_SUPPORT)
                    return@launch
                }

                if (!setCharacteristicNotify(false)) {
                    if (bleHelper?.isConnected == false) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    }
                    dispatchResult(lastErrorCode)
                    return@launch
                }

                dispatchProgress(5)
                lastErrorCode = ResultCode.BLE_CODE_TYPE_WRITE_FAILED
                // Succeeds only if every frame got a reply; see sendConfigFrames.
                if (!sendConfigFrames(ssid, password)) {
                    if (bleHelper?.isConnected == false) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    }
                    dispatchResult(lastErrorCode)
                    return@launch
                }

                lastErrorCode = ResultCode.BLE_CODE_TYPE_WRITE_FAILED
                // After all frames are sent, a plain "config_ack" must get a non-empty reply while
                // GATT is still connected.
                if (!sendConfigAck()) {
                    if (bleHelper?.isConnected == false) {
                        lastErrorCode = ResultCode.BLE_CODE_TYPE_NOT_POWER_ON
                    }
                    dispatchResult(lastErrorCode)
                    return@launch
                }

                // The phone must still be on the SSID being provisioned before the run waits for
                // the result.
                if (!NetworkInfoHelper.matchSsid(context, ssid)) {
                    dispatchResult(ResultCode.BLE_CODE_TYPE_CONNECTED_WRONG_SSID)
                    return@launch
                }
                lastTimeMillis = TimeSource.now()
                dispatchProgress(6)
                // Registers for a Wi-Fi network that matches ssid. When it appears, the socket is
                // opened and the process is bound to that network, so the UDP wait below can
                // receive a reply.
                registerNetworkCallback(ssid)
                // checkConfigResult waits up to 20 s and returns true if either the BLE result or
                // the UDP result arrives.
                dispatchResult(if (checkConfigResult()) ResultCode.BLE_CODE_TYPE_OK else ResultCode.BLE_CODE_TYPE_TIMEOUT)

            } catch (e: Exception) {
                e.printStackTrace()
                BleLogger.instance.log("config failed: $e")
                dispatchResult(lastErrorCode)

            } finally {
                // Runs on every exit path, success included, so the link, socket and network
                // binding never outlive the run.
                cleanup()
            }
        }
    }

    // ==================== 配网私有方法 ====================

    /**
     * 扫描 BLE 设备
     */
    private suspend fun scanBleDevice(name: String?): BluetoothDevice? {
        // An empty name returns null without scanning. Only a device whose name exactly equals the
        // target counts, and the first match stops the scan.
        if (TextUtils.isEmpty(name)) return null
        BleLogger.instance.log("scan ble", 0)
        isGattConnected = false
        var foundDevice: BluetoothDevice? = null
        // On timeout this yields null and the suspended wait is cancelled. The scan keeps running,
        // and the caller stops it when it gets a null result.
        val result = withTimeoutOrNull(15000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onScanResult(device: BluetoothDevice) {
                        if (TextUtils.equals(device.name, name)) {
                            foundDevice = device
                            bleHelper?.stopScan()
                            // More matching results can arrive before stopScan takes effect.
                            // Resuming an already resumed continuation throws
                            // IllegalStateException, so only the first match resumes.
                            if (cont.isActive) {
                                cont.resume(true)
                            }
                        }
                    }
                })
                bleHelper?.startScan()
            }
        }
        if (result != null) {
            foundDevice?.let { return it }
        }
        return null
    }

    /**
     * Makes at most retryCount + 1 attempts. For example, with a retry count of 3 the loop stops
     * after attempt 4, so the worst case is 4 × 6 s plus three 1 s pauses, 27 s in all.
     */
    suspend fun connectBleWithRetry(bleName: String?, macName: String?, retryCount: Int = 0): Boolean {
        if (TextUtils.isEmpty(bleName) || TextUtils.isEmpty(macName)) return false
        var attempt = 0
        var connected: Boolean

        do {
            attempt++
            if (attempt > 1) {
                // 重试前先断开，并等待 1 秒
                bleHelper?.release()
                // Before each retry the previous attempt's link is released and the code waits one
                // second.
                delay(1000L)
            }
            BleLogger.instance.log("connect ble for the $attempt time", 0)
            connected = connectBle(bleName, macName)
        } while (!connected && attempt <= retryCount)

        return connected
    }

    /**
     * 连接到 GATT
     */
    private suspend fun connectBle(bleName: String?, macName: String?): Boolean {
        // Both names must be non-empty; macName is passed to connect and bleName is only checked.
        if (TextUtils.isEmpty(bleName) || TextUtils.isEmpty(macName)) return false
        var connectStarted: Boolean? = null
        isGattConnected = false
        val result = withTimeoutOrNull(6000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onConnectStateChanged(connected: Boolean) {
                        // isGattConnected becomes true on a connect event and false on a disconnect
                        // event, and sendConfigAck and sendCommand only report success while it is
                        // true.
                        isGattConnected = connected
                        if (connected && cont.isActive) {
                            cont.resume(true)
                        }
                    }
                })
                // Assigned after the callback is installed, so a connect event that fires during
                // connect() is not lost.
                connectStarted = bleHelper?.connect(macName)
            }
        }
        // Needs both a resume and isGattConnected still true; a disconnect before the check turns
        // a resumed wait into failure. A disconnect alone does not resume, so the wait runs on to
        // 6 s.
        if (result != null && isGattConnected) {
            return true
        }
        // connect() returned true, so the attempt started and then failed: CONNECT_FAILED. It
        // returned false, or the helper was null: FIND_SERVICE_FAILED.
        lastErrorCode = if (connectStarted == true) ResultCode.BLE_CODE_TYPE_CONNECT_FAILED else ResultCode.BLE_CODE_TYPE_FIND_SERVICE_FAILED
        return false
    }

    /**
     * Same retry shape as connectBleWithRetry, but nothing is released between tries.
     */
    suspend fun setMtuWithRetry(mtu: Int = 203, retryCount: Int = 0): Boolean {
        var attempt = 0
        var success: Boolean

        do {
            attempt++
            if (attempt > 1) {
                delay(1000L)
            }
            BleLogger.instance.log("set mtu for the $attempt time", 0)
            success = setMtu(mtu)
        } while (!success && attempt <= retryCount)

        return success
    }

    /**
     * 设置 MTU
     */
    private suspend fun setMtu(mtu: Int): Boolean {
        // Success needs three things: the request not refused (null is allowed), a callback within
        // 3 s, and changed equal to true. A callback reporting false resumes at once, so failure
        // comes fast in that case.
        var requested: Boolean? = null
        var changed: Boolean? = null
        val result = withTimeoutOrNull(3000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onMtuChanged(success: Boolean) {
                        changed = success
                        if (cont.isActive) {
                            cont.resume(success)
                        }
                    }
                })
                requested = bleHelper?.setMtu(mtu)
                BleLogger.instance.log("set mtu status: $requested", 0)
            }
        }
        if (requested != false && result != null && changed == true) {
            return true
        }
        return false
    }

    /**
     * 设置特征通知
     */
    private suspend fun setCharacteristicNotify(isAtChannel: Boolean = false): Boolean {
        // Waits up to 10 s for the notify callback, and only an enabled state counts as success.
        BleLogger.instance.log("set characteristic notify enable", 0)
        var enabled: Boolean? = false
        val result = withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onNotifyStateChanged(isEnabled: Boolean) {
                        enabled = isEnabled
                        if (cont.isActive) {
                            cont.resume(isEnabled)
                        }
                    }
                })
                // The AT channel and the frame channel enable notifications through different
                // helper calls.
                if (isAtChannel) {
                    bleHelper?.setAtNotifyEnabled(true)
                } else {
                    bleHelper?.setNotifyEnabled(true)
                }
            }
        }
        if (result != null && enabled == true) {
            return true
        }
        return false
    }

    /**
     * 设置模块通信内容
     */
    private suspend fun setDataMode(
        deviceDataMode: DeviceDataMode = DeviceDataMode.NONE,
        sn: String?,
        devicePassword: String?
    ): Boolean {
        // USE_MOBILE_DATA picks the first command string and every other mode picks the second.
        val useMobileData = (deviceDataMode == DeviceDataMode.USE_MOBILE_DATA)
        var success = false
        val cmd = if (useMobileData) {
            "AT+IGTNETT=214028,0,0\r\n"
        } else {
            "AT+IGTNETT=214028,1,1\r\n"
        }
        // The result of the timeout call is ignored: success changes only when sendDataModeCommand
        // returns, so it stays false on a timeout.
        withTimeoutOrNull(10000L) {
            success = sendDataModeCommand(useMobileData, sn, devicePassword, cmd.toByteArray(StandardCharsets.UTF_8))
        }
        return success
    }

    /**
     * 设置模块验证
     */
    private suspend fun setDeviceAuth(sn: String?, devicePassword: String?, isOpen: Boolean = true): Boolean {
        var success = false
        // For example, isOpen true produces "AT+IGDEVAUTH=214028,7,1\r\n" and false produces the
        // same string ending in 0.
        val cmd = String.format("AT+IGDEVAUTH=214028,7,%d\r\n", if (isOpen) 1 else 0)
        withTimeoutOrNull(10000L) {
            success = sendAuthCommand(sn, devicePassword, cmd.toByteArray(StandardCharsets.UTF_8))
        }
        return success
    }

    /**
     * 通过 AT 通道发送 WiFi 配置
     */
    private suspend fun sendWifiConfig(
        sn: String?,
        ssid: String?,
        password: String? = "",
        devicePassword: String?
    ): Int {
        var resultCode = ResultCode.BLE_CODE_TYPE_TIMEOUT
        // The SSID and password go through BleValidator's encoders before being placed into
        // "AT+CONFIG=<ssid>,<password>\r\n".
        val cmd = String.format(
            "AT+CONFIG=%s,%s\r\n",
            BleValidator.encodeSsid(ssid, true),
            BleValidator.encodePassword(password)
        )
        // This 60 s budget covers the data mode command, the auth command and AT+CONFIG together.
        // For example, if both optional commands use their full 10 s, AT+CONFIG has only 40 s
        // left, even though sendAtCommand would wait up to 60 s on its own. The results of the two
        // optional commands are not checked, except on an auth-only run: it changes the auth, sends
        // no AT+CONFIG and ends with the auth command's result.
        val result = withTimeoutOrNull(60000L) {
            withContext(Dispatchers.IO) {
                if (isDataModeSet) {
                    setDataMode(deviceDataMode, sn, devicePassword)
                }
                if (isNeedChangeAuth || isOnlyChangeAuth) {
                    val authChanged = setDeviceAuth(sn, devicePassword, isOpenAuth)
                    if (isOnlyChangeAuth) {
                        resultCode = if (authChanged) ResultCode.BLE_CODE_COMMON_OK else ResultCode.BLE_CODE_COMMON_ERROR
                        return@withContext
                    }
                }
                resultCode = sendAtCommand(sn, devicePassword, cmd.toByteArray(StandardCharsets.UTF_8))
            }
        }
        // An overall timeout returns TIMEOUT directly, while a failure inside sendAtCommand
        // returns COMMON_ERROR. The caller reports both as TIMEOUT while the link is up.
        if (result == null) {
            return ResultCode.BLE_CODE_TYPE_TIMEOUT
        }
        return resultCode
    }

    /**
     * 校验设备密码
     */
    private suspend fun checkDevicePassword(sn: String?, devicePassword: String?): Int {
        // Sends "AT+VER". Any non-empty reply within 10 s counts as OK, so the outcome depends
        // only on whether the device answers.
        var resultCode = ResultCode.BLE_CODE_TYPE_TIMEOUT
        val result = withTimeoutOrNull(10000L) {
            withContext(Dispatchers.IO) {
                resultCode = sendCheckCommand(sn, devicePassword, "AT+VER\r\n".toByteArray(StandardCharsets.UTF_8))
            }
        }
        // A timeout becomes COMMON_ERROR, which the caller maps to PASSWORD_ERROR.
        return if (result == null) ResultCode.BLE_CODE_COMMON_ERROR else resultCode
    }

    private suspend fun sendAtCommand(
        sn: String?,
        devicePassword: String?,
        data: ByteArray?,
        isEquals: Boolean? = false,
        expectedResultList: Array<String>? = null,
        unexpectedResultList: Array<String>? = null
    ): Int {
        // Empty or null data returns COMMON_ERROR without writing anything.
        if (data == null || data.isEmpty()) return ResultCode.BLE_CODE_COMMON_ERROR
        var resultCode = ResultCode.BLE_CODE_COMMON_ERROR
        val result = withTimeoutOrNull(60000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        // Any non-empty reply is OK and an empty one is an error; the reply's
                        // content is not inspected here.
                        resultCode = if (TextUtils.isEmpty(response)) ResultCode.BLE_CODE_COMMON_ERROR else ResultCode.BLE_CODE_COMMON_OK
                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                })
                BleLogger.instance.log("send at command", 0)
                bleHelper?.writeAtData(data)
                // Progress 6 is posted right after the write, while the command is still waiting
                // for its reply.
                postStatusOnMain(6)
                lastTimeMillis = TimeSource.now()
            }
        }
        if (result != null) {
            return resultCode
        }
        return ResultCode.BLE_CODE_COMMON_ERROR
    }

    /**
     * Same shape as sendAtCommand, but with a 10 s limit and no progress update.
     */
    private suspend fun sendCheckCommand(sn: String?, devicePassword: String?, data: ByteArray?): Int {
        if (data == null || data.isEmpty()) return ResultCode.BLE_CODE_COMMON_ERROR
        var resultCode = ResultCode.BLE_CODE_COMMON_ERROR
        val result = withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        resultCode = if (TextUtils.isEmpty(response)) ResultCode.BLE_CODE_COMMON_ERROR else ResultCode.BLE_CODE_COMMON_OK
                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                })
                BleLogger.instance.log("send check command", 0)
                bleHelper?.writeAtData(data)
            }
        }
        if (result != null) {
            return resultCode
        }
        return ResultCode.BLE_CODE_COMMON_ERROR
    }

    /**
     * 发送 config_ack
     */
    private suspend fun sendConfigAck(): Boolean {
        // Waits up to 12 s for a non-empty reply, and succeeds only if GATT is still connected
        // when the wait ends.
        var acked: Boolean? = false
        val result = withTimeoutOrNull(12000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        acked = !TextUtils.isEmpty(response)
                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                })
                BleLogger.instance.logInfo("send command config_ack")
                // Written through writeData on the frame channel, not through writeAtData.
                bleHelper?.writeData("config_ack".toByteArray(StandardCharsets.UTF_8))
            }
        }
        if (isGattConnected && result != null && acked == true) {
            return true
        }
        return false
    }

    private suspend fun sendDataModeCommand(
        useMobileData: Boolean = false,
        sn: String?,
        devicePassword: String?,
        data: ByteArray?,
        isEquals: Boolean? = false,
        expectedResultList: Array<String>? = null,
        unexpectedResultList: Array<String>? = null
    ): Boolean {
        // The coroutine resumes with the reply's result. Success stays false after a 10 s timeout,
        // and an empty reply also gives false.
        if (data == null || data.isEmpty()) return false
        var success = false
        withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        success = !TextUtils.isEmpty(response)
                        if (cont.isActive) {
                            cont.resume(success)
                        }
                    }
                })
                val message = if (useMobileData) {
                    "send use mobile data mode command"
                } else {
                    "send only wifi data mode command"
                }
                BleLogger.instance.log(message, 0)
                bleHelper?.writeAtData(data)
                lastTimeMillis = TimeSource.now()
            }
        }
        return success
    }

    private suspend fun sendAuthCommand(
        sn: String?,
        devicePassword: String?,
        data: ByteArray?,
        isEquals: Boolean? = false,
        expectedResultList: Array<String>? = null,
        unexpectedResultList: Array<String>? = null
    ): Boolean {
        // Same shape as sendDataModeCommand: success means a non-empty reply within 10 s.
        if (data == null || data.isEmpty()) return false
        var success = false
        withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        success = !TextUtils.isEmpty(response)
                        if (cont.isActive) {
                            cont.resume(success)
                        }
                    }
                })
                BleLogger.instance.log("send auth command", 0)
                bleHelper?.writeAtData(data)
                lastTimeMillis = TimeSource.now()
            }
        }
        return success
    }

    private suspend fun sendCommand(
        data: ByteArray?,
        needResponse: Boolean = true,
        isEquals: Boolean? = true,
        expectedResultList: Array<String>? = null,
        unexpectedResultList: Array<String>? = null
    ): Boolean {
        // Each command waits at most 2 s. It counts as success only if GATT is still connected and
        // the reply is accepted.
        if (data == null || data.isEmpty()) return false
        var matched: Boolean? = false
        val result = withTimeoutOrNull(2000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                bleHelper?.setCallback(object : BleCallback() {
                    override fun onDataReceived(response: String?) {
                        // When needResponse is false any reply is accepted. Otherwise matchResult
                        // decides, and with both lists null it returns false.
                        matched = !needResponse ||
                                matchResult(response, isEquals, expectedResultList, unexpectedResultList)
                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                })
                BleLogger.instance.log("send command", 0)
                bleHelper?.writeData(data)
            }
        }
        if (isGattConnected && result != null && matched == true) {
            return true
        }
        return false
    }

    /**
     * 发送 WiFi 凭证帧
     */
    private suspend fun sendConfigFrames(ssid: String?, password: String? = ""): Boolean {
        // The cipher is handed to ConfigFrameBuilder, which builds the frames to send.
        val cipher = ConfigCipher("CIPHER_KEY_HERE_")
        val frames = ArrayList<ByteArray>()
        try {
            // If building throws, frames stays empty. The isNotEmpty check below then turns the
            // run into a failure without writing anything.
            frames.addAll(ConfigFrameBuilder.createConfigFrames(cipher, ssid, password, ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val sentFrames = ArrayList<ByteArray>(frames.size)
        val result = withTimeoutOrNull(15000L) {
            for (frame in frames) {
                // needResponse is false, so a frame counts as sent once any reply arrives within 2
                // s while the GATT is still connected. The whole send succeeds only if every
                // frame got a reply within the shared 15 s.
                if (sendCommand(frame, false)) {
                    sentFrames.add(frame)
                }
            }
        }
        // For example, if 3 frames were built and 2 got replies, 2 ≠ 3 and the result is false.
        return result != null && sentFrames.isNotEmpty() && sentFrames.size == frames.size
    }

    /**
     * 等待配网结果（BLE 回包或 UDP 回包）
     */
    private suspend fun checkConfigResult(): Boolean {
        // The BLE result is tried first; only when it returns null is the UDP wait tried. Both
        // share one 20 s limit, so if the BLE wait uses all 20 s the UDP wait is cancelled. On
        // timeout success stays null and the method returns false.
        var success: Boolean? = null
        withTimeoutOrNull(20000L) {
            // For example, if the BLE decode returns null after 8 s, the UDP wait gets the
            // remaining 12 s.
            success = (checkBleResult() ?: checkUdpResult()) != null
        }
        return success == true
    }

    /**
     * 检查 BLE 回包
     */
    private suspend fun checkBleResult(): ConfigResult? {
        // ResultDecoder reads through the current bleHelper with a fresh cipher, on the IO
        // dispatcher.
        BleLogger.instance.log("check config result by ble", 0)
        val decoder = ResultDecoder()
        val cipher = ConfigCipher("CIPHER_KEY_HERE_")
        var result: ConfigResult? = null
        val done = withTimeoutOrNull(20000L) {
            withContext(Dispatchers.IO) {
                result = decoder.decode(bleHelper, cipher)
            }
        }
        if (done != null && result != null) {
            return result
        }
        return null
    }

    /**
     * 检查 UDP 回包，结束后关闭 Socket
     */
    private suspend fun checkUdpResult(): ConfigResult? {
        // The finally block closes the socket in every case: a result, a timeout (the early return
        // still runs it) or an exception.
        BleLogger.instance.log("check config result by udp", 0)
        var result: ConfigResult? = null
        try {
            withTimeoutOrNull(20000L) {
                withContext(Dispatchers.IO) {
                    result = SocketHolder.instance().receiveResult()
                }
            } ?: return null
        } catch (e: Exception) {
            e.printStackTrace()
            result = null
        } finally {
            SocketHolder.instance().close(true)
        }
        return result
    }

    // ==================== 生命周期 ====================

    fun cleanup() {
        // Public, so the app can also call it to abort a run. Flags are cleared first, then the
        // jobs are cancelled, then the network is unbound and unregistered, and finally release
        // runs.
        isRunning = false
        isGattConnected = false
        connectJob?.cancel()
        configJob?.cancel()

        // 解绑网络进程
        if (isNetworkBound) {
            // API 23 and above use bindProcessToNetwork; older levels use the static
            // setProcessDefaultNetwork.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager?.bindProcessToNetwork(null)
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null)
            }
        }
        // Must run before release: release sets context to null, and unregisterNetwork does
        // nothing without a context.
        unregisterNetwork()
        release()
    }

    /**
     * Repeats initialize's emptiness check, so it is safe to call on its own.
     */
    private fun launchConfig(appKey: String?, applicationId: String?, callback: BLEConfigurationResultCallback?) {
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(applicationId)) {
            // The coroutine starts on the caller's thread, so isInitialized is already true when
            // initialize returns and a startConfig made right after it does not report -1000.
            connectJob = GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                isInitialized = true
            }
            return
        }
        isInitialized = false
        callback?.onResult(ResultCode.BLE_CODE_TYPE_CHECK_FAILED)
    }

    fun release() {
        // The callback is cleared first, so late helper events cannot reach the last step's
        // lambdas during shutdown.
        bleHelper?.setCallback(null)
        bleHelper?.release()
        bleHelper?.close()
        SocketHolder.instance().close(true)

        connectJob = null
        configJob = null
        // After this, results reach nobody until setup or initialize stores a callback again.
        resultCallback = null

        // 释放 context，防止内存泄漏
        context = null
    }

    // ==================== 数据网络相关 ====================
    private fun registerNetworkCallback(bindName: String?) {
        // Does nothing without a context.
        if (context == null) return

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Checks the network that becomes available. If it is not Wi-Fi, or the phone's SSID
            // no longer matches bindName, the binding is reset and the callback is unregistered,
            // so later networks are not tried.
            override fun onAvailable(network: Network) {
                if (connectivityManager == null) {
                    connectivityManager =
                        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                }
                if (connectivityManager == null) return
                val caps = connectivityManager!!.getNetworkCapabilities(network)
                val isWifiFlag = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                val isBindName = NetworkInfoHelper.matchSsid(context, bindName)
                if (!isWifiFlag || !isBindName) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager!!.bindProcessToNetwork(null)
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null)
                    }
                    unregisterNetwork()
                    return
                }

                // The socket bind is gated to API 22 and above. Opening or binding failures are
                // caught, and the process is still bound to the network.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        SocketHolder.instance().open(context, 49999, 2000)
                        if (SocketHolder.instance().isOpen) {
                            network.bindSocket(SocketHolder.instance().socket)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager!!.bindProcessToNetwork(network)
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network)
                }
            }

            // When the network is lost, the binding is reset and the callback is unregistered.
            override fun onLost(network: Network) {
                super.onLost(network)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager!!.bindProcessToNetwork(null)
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null)
                }
                unregisterNetwork()
            }

            override fun onUnavailable() {
                super.onUnavailable()
            }
        }
        // The ConnectivityManager is fetched once and cached across runs.
        if (connectivityManager == null) {
            connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        if (connectivityManager != null && networkCallback != null) {
            // Set before registering. If registration throws, cleanup still resets the binding and
            // tries to unregister, and that unregister's exception is caught.
            isNetworkBound = true
            try {
                // Matches Wi-Fi networks that are both not restricted and trusted.
                val networkRequest = NetworkRequest.Builder()
                networkRequest.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                networkRequest.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                networkRequest.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                connectivityManager!!.registerNetworkCallback(
                    networkRequest.build(),
                    networkCallback!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun unregisterNetwork() {
        // Needs a context and an active registration. Calling it twice, for example from onLost
        // and then from cleanup, unregisters only once.
        val ctx = context
        if (ctx != null && isNetworkBound) {
            if (connectivityManager == null) {
                connectivityManager =
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            if (connectivityManager == null) return
            if (networkCallback == null) return
            // Cleared before unregisterNetworkCallback, so the registration counts as gone even if
            // that call throws.
            isNetworkBound = false
            try {
                connectivityManager!!.unregisterNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun matchResult(
        data: String?,
        isEquals: Boolean? = true,
        expectedResultList: Array<String>? = null,
        unexpectedResultList: Array<String>? = null
    ): Boolean {
        // A null reply never matches.
        if (data == null) {
            return false
        }

        // Unexpected values are checked first and take priority. With isEquals true the comparison
        // is case-insensitive equality, otherwise case-insensitive containment. For example, the
        // reply "OK ERROR" with unexpected "error" fails even if "ok" is expected.
        if (unexpectedResultList != null && unexpectedResultList.isNotEmpty()) {
            for (unexpectedResult in unexpectedResultList) {
                if (isEquals == true) {
                    if (data.equals(unexpectedResult, ignoreCase = true)) {
                        return false
                    }
                } else {
                    if (data.contains(unexpectedResult, ignoreCase = true)) {
                        return false
                    }
                }
            }
        }

        // The first expected value that matches returns true. With no expected list, a reply that
        // passes the unexpected check still returns false. For example, the reply "OK\r\n" with
        // isEquals false and expected "ok" returns true.
        if (expectedResultList != null && expectedResultList.isNotEmpty()) {
            for (expectedResult in expectedResultList) {
                if (isEquals == true) {
                    if (data.equals(expectedResult, ignoreCase = true)) {
                        return true
                    }
                } else {
                    if (data.contains(expectedResult, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Created lazily under synchronization on first access. The constructor is still public,
         * so separate instances with their own state can also be made.
         */
        val instance: BleConfigManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BleConfigManager()
        }
    }
}
