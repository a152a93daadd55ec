/*
 * Keeps DeviceMonitorInfo records in an in-memory map keyed "orderId_address" and backed by
 * SPUtils entries under the same key, plus one separate JSON entry for the last-connected device.
 * Reads try memory first and fall back to storage. Writes always go to memory and reach storage
 * only on add or when persistence is requested.
 */
package com.selvobex.sleepwell.manager

import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.selvobex.sleepwell.channel.CONNECTED_DEVICE_INFO
import com.selvobex.sleepwell.data.DeviceMonitorInfo

class DeviceInfoManager {

    private object SingletonHolder {
        val holder = DeviceInfoManager()
    }

    /**
     * Example key: orderId "42" and address "AB" give "42_AB"; the stored entries use the same
     * format.
     */
    private val mDeviceMonitorInfoMap = mutableMapOf<String, DeviceMonitorInfo>()

    companion object {
        val instance: DeviceInfoManager = SingletonHolder.holder
    }

    fun getDeviceMonitorInfo(orderId: String, deviceAddress: String): DeviceMonitorInfo? {
        val deviceMonitorInfo = mDeviceMonitorInfoMap["${orderId}_$deviceAddress"]
        if (deviceMonitorInfo != null) {
            return deviceMonitorInfo
        }
        // A storage hit is not put into the map, so later lookups read storage again until the
        // record is added or updated.
        return getDeviceMonitorInfoFromLocal(orderId, deviceAddress)
    }

    private fun updateDeviceMonitorInfo(deviceMonitorInfo: DeviceMonitorInfo) {
        val key = "${deviceMonitorInfo.orderId}_${deviceMonitorInfo.deviceAddress}"
        // Removing before putting moves an existing key to the end of the map's insertion order
        // instead of keeping its old place.
        if (mDeviceMonitorInfoMap.containsKey(key)) {
            mDeviceMonitorInfoMap.remove(key)
        }
        mDeviceMonitorInfoMap[key] = deviceMonitorInfo
    }

    fun addDeviceMonitorInfo(deviceMonitorInfo: DeviceMonitorInfo) {
        val key = "${deviceMonitorInfo.orderId}_${deviceMonitorInfo.deviceAddress}"
        if (mDeviceMonitorInfoMap.containsKey(key)) {
            mDeviceMonitorInfoMap.remove(key)
        }
        mDeviceMonitorInfoMap[key] = deviceMonitorInfo
        // Added records are written to storage at once. updateDeviceInfo writes them, and the
        // separate last-connected entry, only with persistence.
        saveDeviceInfoToLocal(deviceMonitorInfo)
    }

    private fun saveDeviceInfoToLocal(deviceMonitorInfo: DeviceMonitorInfo) {
        // Records with an empty orderId or address are never written, so they exist only in
        // memory.
        if (TextUtils.isEmpty(deviceMonitorInfo.orderId) || TextUtils.isEmpty(deviceMonitorInfo.deviceAddress)) {
            return
        }
        val key = "${deviceMonitorInfo.orderId}_${deviceMonitorInfo.deviceAddress}"
        SPUtils.getInstance().put(key, GsonUtils.toJson(deviceMonitorInfo))
    }

    private fun getDeviceMonitorInfoFromLocal(orderId: String, deviceAddress: String): DeviceMonitorInfo? {
        val json = SPUtils.getInstance().getString("${orderId}_$deviceAddress", null)

        if (TextUtils.isEmpty(json)) {
            return null
        }
        return GsonUtils.fromJson(json, DeviceMonitorInfo::class.java)
    }

    private fun createDeviceMonitorInfo(orderId: String, deviceAddress: String, deviceName: String): DeviceMonitorInfo {
        return DeviceMonitorInfo(orderId, deviceName, deviceAddress)
    }

    /**
     * A null record is ignored. Without persistence only the map changes; with it, the per-order
     * entry and the last-connected entry are both rewritten.
     */
    fun updateDeviceInfo(deviceMonitorInfo: DeviceMonitorInfo?, persistence: Boolean = false) {
        if (deviceMonitorInfo == null) {
            return
        }
        updateDeviceMonitorInfo(deviceMonitorInfo)
        if (persistence) {
            saveDeviceInfoToLocal(deviceMonitorInfo)
            setLastConnectedDeviceInfo(deviceMonitorInfo)
        }
    }

    private fun setLastConnectedDeviceInfo(deviceMonitorInfo: DeviceMonitorInfo) {
        val json = GsonUtils.toJson(deviceMonitorInfo)
        SPUtils.getInstance().put(CONNECTED_DEVICE_INFO, json)
        LogUtils.i("保存已连接设备信息：$json")
    }

    /**
     * Returns the raw JSON, or null if none was saved; DeviceConnectManager.restore parses it.
     */
    fun getLastConnectedDeviceInfo(): String? {
        return SPUtils.getInstance().getString(CONNECTED_DEVICE_INFO, null)
    }
}
