/*
 * Drives BleConfigManager end to end under Robolectric, with GatewayGattShadow installed and a
 * GatewayModule from the stubs package put in place per case. Each test installs a module, calls
 * setup with the run's options, starts a run, and checks the result code, the progress codes and
 * what the module received. The manager is a shared instance, so @Before initializes it again
 * before each test, and each run clears the recorded lists. Results arrive asynchronously, so
 * awaitUntil polls them while idling the main looper.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.draradex.bleconfig.constant.DeviceDataMode
import com.draradex.bleconfig.stubs.GatewayGattShadow
import com.draradex.bleconfig.stubs.GatewayModule
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GatewayGattShadow::class])
@Suppress("DEPRECATION")
class BleConfigManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = BleConfigManager.instance
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val results = ArrayList<Int>()
    private val progress = ArrayList<Int>()
    private var onProgress: (Int) -> Unit = {}
    private val resultCallback = BLEConfigurationResultCallback { results.add(it) }
    private val progressCallback = BLEConfigurationProgressCallback { progress.add(it); onProgress(it) }

    @Before
    fun phoneOnHomeWifi() {
        joinWifi(SSID)
        manager.initialize(context, "app-key", null)
    }

    @Test
    fun initializeWithoutKeyStopsEveryRun() {
        // An empty key reports -1000 at initialize and again at each start, after progress code 1
        // only.
        manager.initialize(context, "", resultCallback)
        assertEquals(listOf(-1000), results)
        setup()
        manager.startConfig(SN, SSID, PASSWORD)
        assertEquals(listOf(-1000, -1000), results)
        assertEquals(listOf(1), progress)
        // A start right after initialize, as in the README, gets past the -1000 check, even while
        // the background threads are busy.
        val busy = CountDownLatch(1)
        // Occupies GlobalScope's default dispatcher with coroutines that block on the latch while
        // the next initialize and start run.
        repeat(Runtime.getRuntime().availableProcessors() + 1) { GlobalScope.launch { busy.await() } }
        try {
            manager.initialize(context, "app-key", resultCallback)
            // GW-01 fails the SN rule, so -2003 instead of -1000 shows the key from initialize is
            // already in force.
            assertEquals(-2003, check { manager.startConfig("GW-01", SSID, PASSWORD) })
        } finally {
            // Released in finally, so the blocked coroutines end even when the assertion fails.
            busy.countDown()
        }
    }

    @Test
    fun checksBeforeRunEndInTheirCodes() {
        GatewayModule(SN).install(context)
        setup()
        val bluetooth = shadowOf((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter)
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val location = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Each check breaks one condition and restores it before the next, so each code has a
        // single cause. GW-01 fails here because a hyphen is not a letter or digit.
        assertEquals(-2003, check { manager.startConfig("GW-01", SSID, PASSWORD) })
        // An empty SSID is 0 bytes, outside the range of 1 to 32 bytes.
        assertEquals(-2001, check { manager.startConfig(SN, "", PASSWORD) })
        assertEquals(-1001, check { bluetooth.setEnabled(false); manager.startConfig(SN, SSID, PASSWORD) })
        bluetooth.setEnabled(true)
        assertEquals(-1011, check { wifi.isWifiEnabled = false; manager.startConfig(SN, SSID, PASSWORD) })
        wifi.isWifiEnabled = true
        assertEquals(-1012, check {
            // With no active network at all, Wi-Fi counts as not connected.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            manager.startConfig(SN, SSID, PASSWORD)
        })
        // The network removed above is restored before the next check.
        joinWifi(SSID)
        assertEquals(-1013, check { location.setLocationEnabled(false); manager.startConfig(SN, SSID, PASSWORD) })
        location.setLocationEnabled(true)
        // Every check passes except that the phone is on SSID, not on Office, so the run ends in
        // -1002.
        assertEquals(-1002, check { manager.startConfig(SN, "Office", PASSWORD) })
        // Seven runs, each stopping after progress code 1.
        assertEquals(List(7) { 1 }, progress)
    }

    @Test
    fun configOverAtChannelSendsTheCredentials() {
        val module = GatewayModule(SN).also { it.install(context) }
        setup()
        // SSID and PASSWORD hold a comma, a double quote and a backslash, so equal values on the
        // module show that the escaped AT+CONFIG fields were read back unchanged.
        assertEquals(1000, run(SN, SSID, PASSWORD))
        // No 7 appears, because no device password was given.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), progress)
        assertEquals(SSID, module.ssid)
        assertEquals(PASSWORD, module.password)
    }

    @Test
    fun passwordOnlyRunChecksTheDevicePassword() {
        val module = GatewayModule(SN).also { it.install(context) }
        setup(isOnlyCheckPassword = true)
        // A password-only run stops after step 7 with 1002 and sends nothing but AT+VER.
        assertEquals(1002, run(SN, null, devicePassword = "gw1234"))
        assertEquals(listOf(1, 2, 3, 4, 7), progress)
        assertEquals(listOf("AT+VER"), module.commands)
    }

    @Test
    fun devicePasswordFailuresEndInTheirCodes() {
        GatewayModule(SN).install(context)
        setup(isOnlyCheckPassword = true)
        // A missing device password gives -3000, one that breaks the 6-to-16 letters-and-digits
        // rule gives -3001, and a module without the AT channel gives -3003.
        assertEquals(-3000, run(SN, null))
        setup(isOnlyCheckPassword = true)
        assertEquals(-3001, run(SN, null, devicePassword = "gw 12"))
        GatewayModule(SN, atChannel = false).install(context)
        setup(isOnlyCheckPassword = true)
        assertEquals(-3003, run(SN, null, devicePassword = "gw1234"))
    }

    @Test
    fun fullConfigWithDevicePasswordChecksItFirst() {
        val module = GatewayModule(SN).also { it.install(context) }
        setup()
        assertEquals(1000, run(SN, SSID, PASSWORD, "gw1234"))
        // 7 comes before 5: the device password is checked before the config is sent.
        assertEquals(listOf(1, 2, 3, 4, 7, 5, 6), progress)
        assertEquals("AT+VER", module.commands.first())
        assertTrue(module.commands.last().startsWith("AT+CONFIG="))
    }

    @Test
    fun dataModeIsSetBeforeTheConfig() {
        for ((mode, command) in listOf(DeviceDataMode.USE_MOBILE_DATA to "AT+IGTNETT=214028,0,0",
                DeviceDataMode.ONLY_WIFI_DATA to "AT+IGTNETT=214028,1,1")) {
            val module = GatewayModule(SN).also { it.install(context) }
            setup(deviceDataMode = mode)
            assertEquals(1000, run(SN, SSID, PASSWORD))
            assertEquals(command, module.commands.first())
            assertEquals(SSID, module.ssid)
        }
    }

    @Test
    fun deviceAuthIsChangedBeforeTheConfig() {
        // Each auth setting's AT+IGDEVAUTH command goes out before the config.
        for ((open, command) in listOf(true to "AT+IGDEVAUTH=214028,7,1", false to "AT+IGDEVAUTH=214028,7,0")) {
            val module = GatewayModule(SN).also { it.install(context) }
            setup(isNeedChangeAuth = true, isOpenAuth = open)
            assertEquals(1000, run(SN, SSID, PASSWORD))
            assertEquals(command, module.commands.first())
            assertEquals(SSID, module.ssid)
        }
        val module = GatewayModule(SN).also { it.install(context) }
        // An auth-only run sends just the auth command and needs no SSID.
        setup(isOnlyChangeAuth = true, isOpenAuth = false)
        assertEquals(1000, run(SN, null))
        assertEquals(listOf("AT+IGDEVAUTH=214028,7,0"), module.commands)
    }

    @Test
    fun configOverFramesReadsTheResultOverBle() {
        // Without the AT channel, the credentials go in frames and the result is read over BLE.
        val module = GatewayModule(SN, atChannel = false).also { it.install(context) }
        setup()
        assertEquals(1000, run(SN, SSID, PASSWORD))
        assertEquals(listOf(1, 2, 3, 4, 5, 6), progress)
        assertEquals(SSID, module.ssid)
        assertEquals(PASSWORD, module.password)
        assertEquals(listOf("config_ack"), module.commands)
    }

    @Test
    fun configOverFramesTakesTheResultOverUdp() {
        val module = GatewayModule(SN, atChannel = false, answerOverUdp = true).also { it.install(context) }
        setup()
        // The flow registers a network callback; the test answers it with this network marked as
        // Wi-Fi.
        val network = ShadowNetwork.newInstance(1)
        manager.startConfig(SN, SSID, PASSWORD)
        // Waits for the flow to register its callback before answering it.
        awaitUntil { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        val socket = SocketHolder.instance().socket!!
        // The socket must be bound to the offered network for the module's datagram to be taken.
        assertTrue(shadowOf(network).isSocketBound(socket))
        // The module sends its result to the port the socket bound.
        module.sendUdpResult(socket.localPort)
        assertEquals(1000, awaitResult())
        assertEquals(SSID, module.ssid)
        // After the result, the socket is closed, the callback is unregistered and the process is
        // bound to no network.
        assertTrue(socket.isClosed)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun configOverFramesWithoutResultTimesOut() {
        GatewayModule(SN, atChannel = false, answerOverUdp = true).install(context)
        setup()
        // No network is ever offered here, so no result arrives by either path and the run times
        // out with -1020.
        assertEquals(-1020, run(SN, SSID, PASSWORD))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun failuresInsideRunEndInTheirCodes() {
        GatewayModule(SN, visible = false).install(context)
        setup()
        // -1003 when the module is not seen in the scan, -1004 when it does not connect, -1006
        // when notifications cannot be enabled.
        assertEquals(-1003, run(SN, SSID, PASSWORD))
        GatewayModule(SN, connects = false).install(context)
        setup()
        assertEquals(-1004, run(SN, SSID, PASSWORD))
        GatewayModule(SN, notifies = false).install(context)
        setup()
        assertEquals(-1006, run(SN, SSID, PASSWORD))
        // Bluetooth goes off during the run: the step that fails then ends in -1001.
        GatewayModule(SN, notifies = false).install(context)
        setup()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth goes off as the MTU step begins, so the notify failure that follows is
        // reported as -1001 instead of -1006.
        onProgress = { if (it == 4) shadowOf(adapter).setEnabled(false) }
        assertEquals(-1001, run(SN, SSID, PASSWORD))
        onProgress = {}
        GatewayModule(SN, answers = false).install(context)
        setup(isOnlyCheckPassword = true)
        // -3002 when the module does not answer the device-password check; on the frames path, no
        // answer and a lost frame both end in -1007.
        assertEquals(-3002, run(SN, null, devicePassword = "gw1234"))
        GatewayModule(SN, atChannel = false, answers = false).install(context)
        setup()
        assertEquals(-1007, run(SN, SSID, PASSWORD))
        GatewayModule(SN, atChannel = false, losesFrame = true).install(context)
        setup()
        assertEquals(-1007, run(SN, SSID, PASSWORD))
        GatewayModule(SN, atChannel = false).install(context)
        setup()
        // The phone leaves SSID while the config is sent, so the run ends in -1002 even though the
        // checks passed.
        onProgress = { if (it == 5) joinWifi("Office") }
        assertEquals(-1002, run(SN, SSID, PASSWORD))
    }

    @Test
    fun runsAgainAfterARunEnds() {
        val first = GatewayModule(SN).also { it.install(context) }
        setup()
        assertEquals(1000, run(SN, SSID, PASSWORD))
        // The first run's connection is closed when it ends, and a second run against a new module
        // succeeds.
        assertTrue(shadowOf(first.gatt).isClosed)
        val second = GatewayModule(SN).also { it.install(context) }
        setup()
        assertEquals(1000, run(SN, SSID, PASSWORD))
        assertEquals(SSID, second.ssid)
    }

    @Test
    fun publicStepsConnectAndSetMtu() {
        val module = GatewayModule(SN).also { it.install(context) }
        setup()
        // The public steps suspend, so runBlocking waits for them.
        runBlocking {
            assertTrue(manager.connectBleWithRetry(module.name, GatewayModule.ADDRESS, 0))
            assertTrue(manager.setMtuWithRetry(203, 0))
        }
        // release closes the connection these steps opened.
        manager.release()
        assertTrue(shadowOf(module.gatt).isClosed)
    }

    private fun setup(
        isOnlyCheckPassword: Boolean = false,
        isOnlyChangeAuth: Boolean = false,
        isNeedChangeAuth: Boolean = false,
        isOpenAuth: Boolean = true,
        deviceDataMode: DeviceDataMode = DeviceDataMode.NONE
    ) {
        // Every run gets the same recording callbacks; only the options change.
        manager.setup(context, isOnlyCheckPassword = isOnlyCheckPassword, isOnlyChangeAuth = isOnlyChangeAuth,
            isNeedChangeAuth = isNeedChangeAuth,
            isOpenAuth = isOpenAuth, deviceDataMode = deviceDataMode, callback = resultCallback,
            progressCallback = progressCallback)
    }

    private fun joinWifi(ssid: String) {
        // Both parts are set, because the Wi-Fi-connected check reads the active network's type
        // while the SSID match reads WifiManager's connection info.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
    }

    /** The code of a run that ends before the flow starts. */
    private fun check(start: () -> Unit): Int {
        results.clear()
        start()
        // single() fails the test when the check reported no code or more than one.
        return results.single()
    }

    /** Starts a run as an app does and waits for its result. */
    private fun run(sn: String, ssid: String?, password: String = "", devicePassword: String = ""): Int {
        // Cleared so that results and progress hold only this run's codes.
        results.clear()
        progress.clear()
        manager.startConfig(sn, ssid, password, devicePassword)
        return awaitResult()
    }

    private fun awaitResult(): Int {
        awaitUntil { results.isNotEmpty() }
        // The flow ends the run (cleanup) right after the result is delivered.
        Thread.sleep(300)
        return results.single()
    }

    private fun awaitUntil(done: () -> Boolean) {
        // A 60 s ceiling keeps a hung run from blocking forever; when it is reached, single() in
        // awaitResult fails.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Idling the main looper delivers the callbacks posted to it, which would otherwise
            // not run under Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        private const val SN = "GW01"
        /**
         * Holds a comma, double quotes and a backslash, the characters the AT+CONFIG encoding
         * escapes.
         */
        private const val SSID = "Home, \"5G\" \\ 2"
        /**
         * The password carries the same characters, so its escaping is tested too.
         */
        private const val PASSWORD = "p,a\"ss\\word"
    }
}
