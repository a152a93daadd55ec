/*
 * Drives DeviceCommunicationPlugin the way the Dart side would: call methods by name and read JSON
 * events, each tagged with an integer dataType. Each test builds a fresh DartSide, attaches the
 * plugin, and plays the device through the SPP socket: fromDevice drains what the app wrote,
 * device feeds one packet and waits until it is read, and passSeconds runs one timer tick per
 * second. Saved state lives in SPUtils under connected_device_info and orderId_address keys;
 * restoreSaved seeds the first key so that attach resumes an earlier session.
 */
package io.flutter.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.selvobex.sleepwell.data.DeviceMonitorInfo
import com.selvobex.sleepwell.manager.DeviceInfoManager
import com.selvobex.sleepwell.manager.XLogManager
import com.selvobex.sleepwell.util.PackDataUtil
import io.flutter.plugins.DartSide.Companion.ADDRESS
import io.flutter.plugins.DartSide.Companion.ORDER
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each job as the Dart side drives it: calls and events through the channel names, the device
 * through the SPP socket's pipes.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCommunicationPluginTest {
    /**
     * Built for each test, so its init resets the singletons and preferences before anything runs.
     */
    private val dart = DartSide()

    /**
     * Brings the plugin to a connected, collecting state, then drops the handshake bytes and the
     * events so far, so a test sees only what follows.
     */
    private fun monitoring() {
        dart.attach()
        dart.connect()
        dart.call("startCollectingData")
        dart.fromDevice()
        dart.events.clear()
    }

    /**
     * Seeds a saved last-connected record before attach, which then reconnects on its own; event 5
     * marks the link as up.
     */
    private fun restoreSaved(monitorStatus: Int, timeSeconds: Long) {
        val saved = DeviceMonitorInfo(ORDER, "SW", ADDRESS, monitorStatus, 1, timeSeconds)
        SPUtils.getInstance().put("connected_device_info", GsonUtils.toJson(saved))
        dart.attach()
        dart.await { 5 in dart.types() }
    }

    /**
     * Sends the order and address the records are keyed by, and returns the answer value.
     */
    private fun call(method: String) = dart.call(method, "orderId" to ORDER, "address" to ADDRESS).value

    @Test
    fun attachRegistersChannelsAndListenGetsStatusAndSeconds() {
        dart.attach()
        // Listening first gives status (16) and then seconds (9), both zero from a clean state.
        assertEquals(listOf(16, 9), dart.types())
        assertEquals(0, dart.last(16).getInt("status"))
        assertEquals(0, dart.last(9).getInt("timeSeconds"))
    }

    @Test
    fun bluetoothEnabledFollowsAdapter() {
        dart.attach()
        assertEquals(true, dart.call("isBluetoothEnabled").value)
        dart.bluetooth(false)
        assertEquals(false, dart.call("isBluetoothEnabled").value)
    }

    @Test
    fun connectAnswersTrueSavesRecordThenEvent5() {
        dart.attach()
        // DartSide.connect waits for the answer, so true means the link is already made.
        assertEquals(true, dart.connect().value)
        dart.await { 5 in dart.types() }
        assertEquals(true, dart.call("isConnected", "address" to ADDRESS).value)
        assertEquals(false, dart.call("isConnected", "address" to "00:11:22:33:44:66").value)
        // The device record is saved under the orderId_address key.
        val saved = JSONObject(SPUtils.getInstance().getString("${ORDER}_$ADDRESS"))
        assertEquals("SW", saved.getString("deviceName"))
    }

    @Test
    fun connectWithoutAddressAnswersFalseAtOnceWithoutOrderAfter30s() {
        dart.attach()
        // Without an order id the reply stays open, while without an address the answer is false
        // at once.
        val reply = dart.call("connect", "address" to ADDRESS)
        assertEquals(false, dart.call("connect", "orderId" to ORDER).value)
        // Twenty-nine ticks leave the reply open, and the thirtieth answers it false with no link
        // made.
        dart.passSeconds(29)
        assertFalse(reply.answered)
        dart.passSeconds(1)
        assertEquals(false, reply.value)
        assertEquals(false, dart.call("isConnected", "address" to ADDRESS).value)
    }

    @Test
    fun shakeHandsSendsHandshakeOnlyOverALink() {
        dart.attach()
        // With no link the handshake is refused.
        assertEquals(false, dart.call("shakeHands").value)
        dart.connect()
        assertEquals(true, dart.call("shakeHands").value)
        // The handshake is all that was written, byte for byte.
        assertArrayEquals(HANDSHAKE, dart.fromDevice())
    }

    @Test
    fun startCollectingDataShakesHandsStartsDeviceAndTimer() {
        dart.attach()
        dart.connect()
        // Start writes the handshake at once and sets status 1, but the START command is not in
        // that first write.
        assertEquals(true, dart.call("startCollectingData").value)
        assertArrayEquals(HANDSHAKE, dart.fromDevice())
        assertEquals(1, dart.last(16).getInt("status"))
        dart.passSeconds(2)
        // START has arrived after two ticks, and the counter shows 2.
        assertArrayEquals(START, dart.fromDevice())
        assertEquals(2, dart.last(9).getInt("timeSeconds"))
        assertEquals(1, call("getMonitorStatus"))
    }

    @Test
    fun timerStartedTwiceCountsOneSecondPerSecond() {
        dart.attach()
        dart.connect()
        dart.call("startCollectingData")
        dart.call("startCollectingData")
        dart.passSeconds(3)
        assertEquals(3, dart.last(9).getInt("timeSeconds"))
    }

    @Test
    fun stopPauseAndContinue() {
        monitoring()
        dart.passSeconds(3)
        // Drains the START command the timer sent, so only the stop command is read next.
        dart.fromDevice()
        assertEquals(true, dart.call("stopCollectingData").value)
        // Stop writes type 0x25 with code 0.
        assertArrayEquals(PackDataUtil.packData("A", 0x25, 0x00, ""), dart.fromDevice())
        assertEquals(true, dart.call("pauseTimer").value)
        // Pausing sets status 2 and freezes the count at 3 while two more seconds pass.
        assertEquals(2, dart.last(16).getInt("status"))
        dart.passSeconds(2)
        assertEquals(3, dart.last(9).getInt("timeSeconds"))
        assertEquals(true, dart.call("continueMonitoring").value)
        // Continue writes type 0x23 with code 1.
        assertArrayEquals(PackDataUtil.packData("A", 0x23, 0x01, ""), dart.fromDevice())
    }

    @Test
    fun disconnectSendsEvent6AndSavesTimeAndStatus() {
        monitoring()
        dart.passSeconds(3)
        assertEquals(true, dart.call("disconnect").value)
        // Event 6 reports the closed link.
        dart.await { 6 in dart.types() }
        assertEquals(false, dart.call("isConnected", "address" to ADDRESS).value)
        // as after a restart: the order's record is read from storage
        (DartSide.getField(DeviceInfoManager.instance, "mDeviceMonitorInfoMap") as MutableMap<*, *>).clear()
        // Status 2 and 3 seconds come back from what disconnect saved.
        assertEquals(2, call("getMonitorStatus"))
        val saved = JSONObject(SPUtils.getInstance().getString("connected_device_info"))
        assertEquals(3, saved.getInt("timeSeconds"))
    }

    @Test
    fun deviceClosingTheLinkSendsEvent6() {
        dart.attach()
        dart.connect()
        // Closing the socket's input, as the device's end would, ends the link.
        shadowOf(dart.socket()).inputStreamFeeder.close()
        dart.await { 6 in dart.types() }
        assertEquals(false, dart.call("isConnected", "address" to ADDRESS).value)
    }

    @Test
    fun deviceFramesWhileMonitoringBecomeEventsAndLog() {
        monitoring()
        // Each health frame gives event 1, and after the fifth come events 7 and 8 holding the
        // first five values.
        repeat(6) { dart.device(HEALTH) }
        val health = dart.last(1)
        // These are the words of HEALTH's payload in order.
        assertEquals(listOf(97, 72, 5, 2, 3), listOf("bloodOxygen", "pulseRate", "ambientLight", "bodyPosition", "bodyMovement").map { health.getInt(it) })
        assertEquals("[97,97,97,97,97]", dart.last(7).getJSONArray("dataArray").toString())
        assertEquals("[3,3,3,3,3]", dart.last(8).getJSONArray("dataArray").toString())
        // One hundred words of 0x8000 and then 100 of 0x7FFF: chest breathing ends at -1.7 and
        // abdominal starts at 1.7.
        dart.device(frame(2, "0080".repeat(100) + "FF7F".repeat(100)))
        assertEquals(-1.7, dart.last(2).getJSONArray("chestBreathing").getDouble(99), 0.0)
        assertEquals(1.7, dart.last(2).getJSONArray("abdominalBreathing").getDouble(0), 0.0)
        // Thermal airflow scales 0x7FFF to 3.3, while pressurized airflow stays raw: 0x04D2 =
        // 1234.
        dart.device(frame(3, "FF7F".repeat(100) + "D204".repeat(100)))
        assertEquals(3.3, dart.last(3).getJSONArray("thermalAirFlow").getDouble(0), 0.0)
        assertEquals(1234.0, dart.last(3).getJSONArray("pressurizedAirFlow").getDouble(0), 0.0)
        dart.device(STARTED)
        dart.device(BATTERY)
        assertEquals(80, dart.last(42).getInt("batteryLevel"))
        // Seconds events are left out; STARTED gives 32 and BATTERY gives 42.
        assertEquals(listOf(1, 1, 1, 1, 1, 7, 8, 1, 2, 3, 32, 42), dart.types().filter { it != 9 })
        val log = File(DartSide.getField(XLogManager.instance, "mLogFilePath") as String, "report_$ORDER.txt")
        // The frames' hex is appended to report_<order>.txt in XLogManager's folder; await allows
        // for the write arriving later.
        dart.await { log.exists() && log.readText().contains(BATTERY.replace(" ", "")) }
    }

    @Test
    fun healthAndBreathingDroppedWhenNotMonitoringAirflowAlwaysSent() {
        // Linked but not collecting: health and breathing frames give no events and no log, while
        // airflow still gives event 3.
        dart.attach()
        dart.connect()
        dart.device(HEALTH)
        dart.device(frame(2, "0000".repeat(200)))
        dart.device(frame(3, "0000".repeat(200)))
        dart.await { 3 in dart.types() }
        assertEquals(listOf(16, 9, 5, 3), dart.types())
        assertFalse(XLogManager.instance.isLogFileExists(ORDER))
    }

    @Test
    fun twoWholeFramesInOnePacketAreBothHandled() {
        dart.attach()
        dart.connect()
        // Two whole frames in one packet give two events in order.
        dart.device(STARTED + BATTERY)
        dart.device(STARTED)
        dart.await { dart.types().count { it == 32 } == 2 }
        // drop(3) skips the 16, 9 and 5 from attach and connect.
        assertEquals(listOf(32, 42, 32), dart.types().drop(3))
    }

    @Test
    fun framesSplitAndMergedAcrossPackets() {
        dart.attach()
        dart.connect()
        val battery = BATTERY.replace(" ", "")
        val started = STARTED.replace(" ", "")
        // Halving the hex counts gives bytes: BATTERY split 10 and 2, then BATTERY's end merged
        // with STARTED's first 5 bytes, then a 211-byte breathing frame split at 150 with STARTED
        // after it.
        dart.device(battery.take(20))
        dart.device(battery.drop(20))
        dart.device(battery.take(20))
        dart.device(battery.drop(20) + started.take(10))
        dart.device(started.drop(10))
        dart.device(frame(2, "0000".repeat(100)).take(300))
        dart.device(frame(2, "0000".repeat(100)).drop(300) + started)
        dart.await { dart.types().count { it == 32 } == 2 }
        // The breathing frame gives no event while not collecting, but parsing it must still leave
        // the STARTED behind it whole.
        assertEquals(listOf(42, 42, 32, 32), dart.types().drop(3))
    }

    @Test
    fun resetMonitorDeletesLogAndZeroesTimeAndStatus() {
        monitoring()
        dart.device(HEALTH)
        dart.passSeconds(2)
        dart.await { XLogManager.instance.isLogFileExists(ORDER) }
        // Reset deletes the order's log and sets status 0; afterwards no seconds events come.
        assertEquals(true, call("resetMonitor"))
        assertFalse(XLogManager.instance.isLogFileExists(ORDER))
        assertEquals(0, call("getMonitorStatus"))
        dart.events.clear()
        dart.passSeconds(2)
        assertFalse(9 in dart.types())
        dart.call("disconnect")
        dart.await { 6 in dart.types() }
        // The seconds saved at disconnect are 0 too.
        assertEquals(0, JSONObject(SPUtils.getInstance().getString("connected_device_info")).getInt("timeSeconds"))
    }

    @Test
    fun restoreReconnectsAndResumesTimerFromSavedSeconds() {
        // Saved status 1 at 100 s: attach reconnects, shakes hands, sets status 1 and counts on
        // from 100.
        restoreSaved(1, 100)
        assertArrayEquals(HANDSHAKE, dart.fromDevice())
        assertEquals(1, dart.last(16).getInt("status"))
        dart.passSeconds(2)
        assertEquals(102, dart.last(9).getInt("timeSeconds"))
        assertArrayEquals(START, dart.fromDevice())
    }

    @Test
    fun restoreOfAStoppedSessionRestartsCollectionWithoutTimer() {
        // Saved status 2: the handshake and START are both sent, but no timer runs and no further
        // status or seconds events come.
        restoreSaved(2, 100)
        dart.passSeconds(2)
        assertEquals(listOf(16, 9, 5), dart.types())
        assertArrayEquals(HANDSHAKE + START, dart.fromDevice())
    }

    @Test
    fun monitoringCompletesAfter6_5HoursUnlessSkippedAndLogIsThenUpToStandard() {
        // 23398 plus two ticks is 23400 s, which is 6.5 hours, when event 17 comes.
        restoreSaved(1, 23398)
        dart.device(HEALTH)
        dart.await { XLogManager.instance.isLogFileExists(ORDER) }
        dart.passSeconds(1)
        assertFalse(17 in dart.types())
        dart.passSeconds(1)
        assertTrue(17 in dart.types())
        // Right after event 17 the log is not up to standard; after skipNotify, which gets no
        // reply, and one more tick it is, and no further 17 comes.
        assertEquals(false, call("isLogUpToStandard"))
        assertFalse(dart.call("skipNotify").answered)
        dart.events.clear()
        dart.passSeconds(1)
        assertFalse(17 in dart.types())
        assertEquals(true, call("isLogUpToStandard"))
        // Deleting the log answers true and makes the check false; a second delete finds no file
        // and answers false.
        assertEquals(true, dart.call("deleteDeviceLog", "orderId" to ORDER).value)
        assertEquals(false, call("isLogUpToStandard"))
        assertEquals(false, dart.call("deleteDeviceLog", "orderId" to ORDER).value)
    }

    @Test
    fun scanStartsAndStopsDiscoveryWithoutReply() {
        dart.attach()
        // Both scan calls go unanswered; only the adapter's discovery state changes.
        assertFalse(dart.call("startScan").answered)
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        assertFalse(dart.call("stopScan").answered)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
    }

    @Test
    fun bluetoothPermissionAnswersAtOnceOrFromTheCallback() {
        dart.attach()
        dart.connect()
        // With the permission granted, both calls answer true at once.
        assertEquals(true, dart.call("isBluetoothPermissionsGranted").value)
        assertEquals(true, dart.call("requestBluetoothPermissions").value)
        shadowOf(dart.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(false, dart.call("isBluetoothPermissionsGranted").value)
        // When it is denied, the request opens UtilsTransActivity and waits for the callback.
        val reply = dart.call("requestBluetoothPermissions")
        // not answered by the timeout of the connect that succeeded
        dart.passSeconds(30)
        assertFalse(reply.answered)
        assertEquals(UtilsTransActivity::class.java.name, shadowOf(dart.app).nextStartedActivity.component?.className)
        // The denial callback answers the waiting request false.
        DeviceCommunicationPlugin.getInstance().getMethodHandler().onDenied()
        assertEquals(false, reply.value)
    }

    @Test
    fun appDetailsSettingsOpensAndUnknownMethodIsNotImplemented() {
        dart.attach()
        // The settings screen registered by DartSide can be found, so the launch answers true.
        assertEquals(true, dart.call("launchAppDetailsSettings").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dart.app).nextStartedActivity.action)
        assertTrue(dart.call("unknown").notImplemented)
    }

    companion object {
        /**
         * The handshake exactly as packData builds it, shared by the asserts on what the app
         * writes.
         */
        val HANDSHAKE: ByteArray = PackDataUtil.packData("A", 0x20, 0x00, "link_FSA")
        val START: ByteArray = PackDataUtil.packData("A", 0x24, 0x01, "")
        /**
         * A 21-byte frame of type 1, whose payload words read 97, 72, 5, 2, 3 and 0.
         */
        const val HEALTH = "46 53 01 01 00 11 00 61 00 48 00 05 00 02 00 03 00 00 00 50 53"
        const val STARTED = "46 53 01 20 00 07 00 00 00 50 53"
        const val BATTERY = "46 53 01 2A 00 08 00 50 00 00 50 53"

        /** A device frame of the data type with the hex payload. */
        fun frame(dataType: Int, payload: String): String {
            // The length is 7 plus the payload bytes: 200 words are 400 bytes, so the length is
            // 407 = 0x0197, written low byte first as 97 01 after a zero byte.
            val length = 7 + payload.length / 2
            return "465301%02X00%02X%02X%s00005053".format(dataType, length and 0xFF, length shr 8, payload)
        }
    }
}
