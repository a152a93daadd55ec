/*
 * Wraps the SPP SDK in a process-wide singleton that forwards each FscSppApi call to the SDK
 * instance and adds sleep-monitor logic on top. connect(orderId, name, address) registers a
 * DeviceMonitorInfo with DeviceInfoManager and keeps it as the current device. The status, timer
 * and notify setters then edit that one record and push it back through DeviceInfoManager. After a
 * process restart, restore must run before reconnect: restore connects to the last persisted
 * device and sets mNeedRestore, which reconnect requires.
 */
package com.selvobex.sleepwell.manager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.feasycom.bean.BluetoothDeviceWrapper
import com.feasycom.bean.DfuFileInfo
import com.feasycom.bean.QuickConnectionParam
import com.feasycom.controler.FscSppApi
import com.feasycom.controler.FscSppApiImp
import com.feasycom.controler.FscSppCallbacks
import com.selvobex.sleepwell.channel.MONITOR_STATUS_OF_MONITORING
import com.selvobex.sleepwell.channel.MONITOR_STATUS_OF_NOT_STARTED
import com.selvobex.sleepwell.channel.MONITOR_STATUS_OF_STOPPED
import com.selvobex.sleepwell.data.DeviceMonitorInfo
import com.selvobex.sleepwell.util.PackDataUtil
import io.flutter.plugins.DeviceCommunicationPlugin

class DeviceConnectManager : FscSppApi {

    private object SingletonHolder {
        val holder = DeviceConnectManager()
    }

    companion object {
        /**
         * Reading instance initializes SingletonHolder, so the single manager, and its SDK
         * initialize call, are created on first use.
         */
        val instance: DeviceConnectManager = SingletonHolder.holder
    }

    /**
     * Declared before init so it is already assigned when init calls initialize; Kotlin runs
     * property initializers and init blocks in source order.
     */
    private val mFscSppApi: FscSppApi = FscSppApiImp.getInstance(Utils.getApp())
    /**
     * Current device record, null until connect(orderId, ...) or restore sets it; while null, the
     * setters below change nothing.
     */
    private var mConnectingDeviceInfo: DeviceMonitorInfo? = null
    private var mDataCollectStarted = false
    private var mNeedRestore = false
    private var mUIHandler = Handler(Looper.getMainLooper())

    init {
        initialize()
    }

    override fun initialize(): Boolean {
        return mFscSppApi.initialize()
    }

    override fun setCallbacks(callback: FscSppCallbacks?) {
        mFscSppApi.setCallbacks(callback)
    }

    override fun isBtEnabled(): Boolean {
        return mFscSppApi.isBtEnabled
    }

    override fun startScan(time: Int) {
        mFscSppApi.startScan(time)
    }

    override fun stopScan() {
        mFscSppApi.stopScan()
    }

    override fun connect(address: String?): Boolean {
        return mFscSppApi.connect(address)
    }

    /**
     * Returns false without touching state when orderId or address is null; a null name becomes an
     * empty string. The record is stored, and written to storage by addDeviceMonitorInfo, before
     * the link is tried, so it stays even if connect fails.
     */
    fun connect(orderId: String?, deviceName: String?, deviceAddress: String?): Boolean {
        if (orderId == null || deviceAddress == null) {
            return false
        }
        val monitorInfo =
            DeviceMonitorInfo(orderId, deviceName ?: "", deviceAddress)
        mConnectingDeviceInfo = monitorInfo
        DeviceInfoManager.instance.addDeviceMonitorInfo(monitorInfo)
        return connect(deviceAddress)
    }

    /**
     * Used by restore: makes a stored record the current device without adding it to
     * DeviceInfoManager again.
     */
    private fun connect(deviceMonitorInfo: DeviceMonitorInfo): Boolean {
        mConnectingDeviceInfo = deviceMonitorInfo
        return connect(deviceMonitorInfo.deviceAddress)
    }

    override fun connect(address: String?, pin: String?): Boolean {
        return mFscSppApi.connect(address, pin)
    }

    override fun send(bytes: ByteArray?): Boolean {
        return mFscSppApi.send(bytes)
    }

    override fun sendFile(filePath: String?): Boolean {
        return mFscSppApi.sendFile(filePath)
    }

    override fun disconnect(address: String?): Boolean {
        return mFscSppApi.disconnect(address)
    }

    /**
     * Only this overload clears the collecting flag; disconnect(address) leaves it as it was.
     */
    override fun disconnect() {
        mDataCollectStarted = false
        mFscSppApi.disconnect()
    }

    override fun clearDevice(deviceWrapper: BluetoothDeviceWrapper?): Boolean {
        return mFscSppApi.clearDevice(deviceWrapper)
    }

    override fun isConnected(): Boolean {
        return mFscSppApi.isConnected
    }

    override fun isConnected(address: String): Boolean {
        return mFscSppApi.isConnected(address)
    }

    override fun stopSend() {
        mFscSppApi.stopSend()
    }

    override fun startOTA(bytes: ByteArray?, reset: Boolean): Boolean {
        return mFscSppApi.startOTA(bytes, reset)
    }

    override fun checkDfuFile(bytes: ByteArray?): DfuFileInfo {
        return mFscSppApi.checkDfuFile(bytes)
    }

    override fun setSendInterval(time: Int): Boolean {
        return mFscSppApi.setSendInterval(time)
    }

    override fun sendATCommand(command: MutableSet<String>?) {
        mFscSppApi.sendATCommand(command)
    }

    override fun smartLink(quickConnectionParam: QuickConnectionParam?): Boolean {
        return mFscSppApi.smartLink(quickConnectionParam)
    }

    /**
     * 向设备发送握手指令
     */
    fun shakeHands(): Boolean {
        val shake = PackDataUtil.packData("A", 0x20, 0x00, "link_FSA")
        return mFscSppApi.send(shake)
    }

    /**
     * 开始采集数据
     */
    private fun startCollectingData(): Boolean {
        val start = PackDataUtil.packData("A", 0x24, 0x01, "")
        return mFscSppApi.send(start)
    }

    /**
     * The result and mDataCollectStarted come from the handshake only, because the collect command
     * runs in a callback posted 2000 ms later on the main looper. A failed handshake still
     * schedules that command.
     */
    fun startMonitor(): Boolean {
        var ret = shakeHands()
        if (!ret) {
            mDataCollectStarted = false
            LogUtils.e("握手失败")
        }
        mUIHandler.postDelayed({
            ret = startCollectingData()
            if (!ret) {
                LogUtils.e("数据采集失败")
            } else {
                LogUtils.i("数据采集成功")
            }
        }, 2000)
        mDataCollectStarted = ret
        return ret
    }

    /**
     * 暂停实时数据采集
     */
    fun stopCollectingData(): Boolean {
        // The flag is cleared before sending, whatever send returns.
        mDataCollectStarted = false
        val pause = PackDataUtil.packData("A", 0x25, 0x00, "")
        return mFscSppApi.send(pause)
    }

    /**
     * 继续实时数据采集
     */
    fun continueCollectingData() {
        // The send result is dropped and mDataCollectStarted is left unchanged.
        val resume = PackDataUtil.packData("A", 0x23, 0x01, "")
        mFscSppApi.send(resume)
    }

    fun isDeviceConnected(address: String): Boolean {
        return mFscSppApi.isConnected(address)
    }

    /**
     * Updates memory on each call; with persistence the record also becomes the stored
     * last-connected device that restore reads.
     */
    fun setMonitorStatus(monitorStatus: Int, persistence: Boolean = false) {
        mConnectingDeviceInfo?.monitorStatus = monitorStatus
        DeviceInfoManager.instance.updateDeviceInfo(mConnectingDeviceInfo, persistence)
    }

    fun setTimeCountValue(timeSeconds: Long, persistence: Boolean = false) {
        mConnectingDeviceInfo?.timeSeconds = timeSeconds
        // 每 10 秒或要求持久化时才更新
        if (timeSeconds % 10 == 0L || persistence) {
            DeviceInfoManager.instance.updateDeviceInfo(mConnectingDeviceInfo, persistence)
        }
    }

    /**
     * Defaults to persistence true, unlike the status and timer setters, so each change reaches
     * storage.
     */
    fun setSkipNotify(skip: Boolean, persistence: Boolean = true) {
        mConnectingDeviceInfo?.notifySkipped = skip
        DeviceInfoManager.instance.updateDeviceInfo(mConnectingDeviceInfo, persistence)
    }

    /**
     * Only the current device is checked; any other address, or an empty one, gives null even if
     * DeviceInfoManager holds a record for it.
     */
    fun getDeviceMonitorInfo(deviceAddress: String?): DeviceMonitorInfo? {
        if (TextUtils.isEmpty(deviceAddress)) {
            return null
        }
        if (TextUtils.equals(deviceAddress, mConnectingDeviceInfo?.deviceAddress)) {
            return mConnectingDeviceInfo
        }
        return null
    }

    fun getMonitorStatus(orderId: String?, address: String?): Int {
        // With both ids given, the lookup goes through DeviceInfoManager, memory then storage;
        // otherwise the current device is read. A missing record gives 0, and getTimeSeconds
        // follows the same rule.
        return if (orderId != null && address != null) {
            DeviceInfoManager.instance.getDeviceMonitorInfo(orderId, address)?.monitorStatus ?: 0
        } else {
            mConnectingDeviceInfo?.monitorStatus ?: 0
        }
    }

    fun getTimeSeconds(orderId: String?, address: String?): Long {
        return if (orderId != null && address != null) {
            DeviceInfoManager.instance.getDeviceMonitorInfo(orderId, address)?.timeSeconds ?: 0L
        } else {
            mConnectingDeviceInfo?.timeSeconds ?: 0L
        }
    }

    fun isNotifySkipped(): Boolean {
        return mConnectingDeviceInfo?.notifySkipped ?: false
    }

    fun restore() {
        val connectedDeviceInfo = DeviceInfoManager.instance.getLastConnectedDeviceInfo()
        // A missing or empty last-connected entry ends the restore here with mNeedRestore false.
        mNeedRestore = !TextUtils.isEmpty(connectedDeviceInfo)
        if (!mNeedRestore) {
            LogUtils.i("当前无已连接的设备，无需重连")
            return
        }

        // 判断蓝牙是否可用
        if (!isBtEnabled()) {
            // mNeedRestore stays true here, although no connection is attempted.
            LogUtils.e("蓝牙未开启")
            return
        }

        val monitorInfo = GsonUtils.fromJson(connectedDeviceInfo, DeviceMonitorInfo::class.java) ?: return
        // Any other status value leaves mNeedRestore true without connecting.
        when (monitorInfo.monitorStatus) {
            MONITOR_STATUS_OF_NOT_STARTED -> mNeedRestore = false
            MONITOR_STATUS_OF_MONITORING, MONITOR_STATUS_OF_STOPPED -> connect(monitorInfo)
        }
    }

    /**
     * Needs restore to have set mNeedRestore and a current device. It then restarts monitoring
     * and, for a session that was monitoring, resumes the Flutter-side timer from the saved
     * seconds; a failed handshake skips that resume.
     */
    fun reconnect() {
        if (!mNeedRestore) {
            return
        }
        if (mConnectingDeviceInfo == null) {
            return
        }
        if (!startMonitor()) {
            return
        }
        if (mConnectingDeviceInfo?.monitorStatus == MONITOR_STATUS_OF_MONITORING) {
            DeviceCommunicationPlugin.getInstance().getStreamHandler().resumeTimer(mConnectingDeviceInfo?.timeSeconds)
        }
    }

    private fun getBondDevices(): List<Any?>? = null

    private fun clearDevice(address: String): Boolean {
        return false
    }
}
