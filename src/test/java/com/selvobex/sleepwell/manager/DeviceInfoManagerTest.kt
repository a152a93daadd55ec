/*
 * Checks how DeviceInfoManager keeps device records per order. Records sit in an in-memory map
 * backed by SPUtils preferences under an orderId_address key, and a separate last-connected record
 * is written only when persistence is asked for, whether directly or through
 * DeviceConnectManager's status and time setters. DartSide is built first, so its init clears the
 * shared singletons and the preferences before each test.
 */
package com.selvobex.sleepwell.manager

import com.blankj.utilcode.util.SPUtils
import com.selvobex.sleepwell.data.DeviceMonitorInfo
import io.flutter.plugins.DartSide
import io.flutter.plugins.DartSide.Companion.ADDRESS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoManagerTest {
    /**
     * Declared before manager so that DartSide's reset runs before the singleton is read.
     */
    private val dart = DartSide()
    private val manager = DeviceInfoManager.instance

    /**
     * The saved last-connected record parsed as JSON, or null when none has been written.
     */
    private fun lastConnected() = manager.getLastConnectedDeviceInfo()?.let { JSONObject(it) }

    @Test
    fun recordsAreKeptInMemoryAndInPreferences() {
        manager.addDeviceMonitorInfo(DeviceMonitorInfo("o1", "SW", ADDRESS, monitorStatus = 1))
        // A record with an empty order id is not kept, and clearing the private map afterwards
        // makes the reads below come from preferences alone.
        manager.addDeviceMonitorInfo(DeviceMonitorInfo("", "SW", ADDRESS, monitorStatus = 1))
        (DartSide.getField(manager, "mDeviceMonitorInfoMap") as MutableMap<*, *>).clear()
        assertEquals(1, manager.getDeviceMonitorInfo("o1", ADDRESS)?.monitorStatus)
        assertNull(manager.getDeviceMonitorInfo("", ADDRESS))
        assertNull(manager.getDeviceMonitorInfo("o2", ADDRESS))
    }

    @Test
    fun theLastConnectedRecordIsWrittenOnlyWithPersistence() {
        val info = DeviceMonitorInfo("o1", "SW", ADDRESS, monitorStatus = 2)
        // A null record, even with persistence, leaves no last-connected entry, as the assert
        // after the next call shows.
        manager.updateDeviceInfo(null, true)
        manager.updateDeviceInfo(info)
        assertNull(lastConnected())
        assertSame(info, manager.getDeviceMonitorInfo("o1", ADDRESS))
        // Without the flag the record is kept only in memory.
        assertNull(SPUtils.getInstance().getString("o1_$ADDRESS", null))
        manager.updateDeviceInfo(info, true)
        assertEquals(2, lastConnected()?.getInt("monitorStatus"))
    }

    @Test
    fun statusAndTimeSettersWriteOnlyTheCurrentDevice() {
        val connect = DeviceConnectManager.instance
        // No device is current yet, so even a persisted status write saves nothing.
        connect.setMonitorStatus(1, true)
        assertNull(lastConnected())
        dart.bluetooth(false)
        // The connect fails with Bluetooth off, yet o1 becomes the device the following setters
        // write to.
        assertFalse(connect.connect("o1", "SW", ADDRESS))
        connect.setTimeCountValue(31, true)
        assertEquals(31, lastConnected()?.getInt("timeSeconds"))
        // Without the persist flag the getters see 35 and 2, but the saved record still has status
        // 0; null order and address fall back to the current device.
        connect.setTimeCountValue(35)
        connect.setMonitorStatus(2)
        assertEquals(35L, connect.getTimeSeconds("o1", ADDRESS))
        assertEquals(2, connect.getMonitorStatus(null, null))
        assertEquals(0, lastConnected()?.getInt("monitorStatus"))
        // The persisted skip flag saves the whole current record, so the unsaved 35 seconds reach
        // storage with it.
        connect.setSkipNotify(true)
        assertEquals(true, lastConnected()?.getBoolean("notifySkipped"))
        assertEquals(35, lastConnected()?.getInt("timeSeconds"))
    }
}
