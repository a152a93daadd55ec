/*
 * Routes Flutter method-channel calls by method name to the device connection manager, the log
 * manager, the stream handler of DeviceCommunicationPlugin and the permission utilities. Many
 * branches reply at once with a boolean. Connect and the Bluetooth permission request instead keep
 * their result in one shared field. That result is answered later by onConnectSuccess or
 * onConnectFailure, or by onGranted or onDenied, each of which clears the field after replying. A
 * handler bound to the main looper posts the connect timeout, so the timeout reply runs on the
 * main thread.
 */
package com.selvobex.sleepwell.channel

import android.Manifest
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.selvobex.sleepwell.manager.DeviceConnectManager
import com.selvobex.sleepwell.manager.XLogManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.DeviceCommunicationPlugin

class DeviceControlMethodCallHandler : MethodChannel.MethodCallHandler,
    PermissionUtils.SimpleCallback {

    /**
     * Removing callbacks with a null token drops every posted timeout, so at most one connect
     * timeout is pending at a time.
     */
    private val mResultCallbackHandler = Handler(Looper.getMainLooper())

    /**
     * 与Flutter交互的Result
     */
    private var mMethodChannelResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // 蓝牙是否开启
            "isBluetoothEnabled" -> {
                result.success(DeviceConnectManager.instance.isBtEnabled())
            }

            //连接设备
            "connect" -> {
                // Only one pending result is held, so a later connect or permission request
                // replaces this one. A call without an address is answered at once and not held.
                val address = call.argument<String>("address")
                val devName = call.argument<String?>("deviceName")
                val orderId = call.argument<String?>("orderId")
                if (address == null) {
                    result.success(false)
                } else {
                    mMethodChannelResult = result
                    //连接
                    DeviceConnectManager.instance.connect(orderId, devName, address)

                    //设置连接超时
                    mResultCallbackHandler.removeCallbacksAndMessages(null)
                    // If neither connect callback cancels it within 30000 ms (30 s), this runs
                    // onConnectFailure, which answers the held result with false.
                    mResultCallbackHandler.postDelayed({
                        this.onConnectFailure()
                    }, 30000L)
                }
            }
            //握手
            "shakeHands" -> {
                result.success(DeviceConnectManager.instance.shakeHands())
            }

            //开始检测
            "startCollectingData" -> {
                // The cache is cleared before startMonitor whatever its outcome. The display timer
                // is resumed only when startMonitor returns true, and that same boolean is the
                // reply.
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                val started = DeviceConnectManager.instance.startMonitor()
                // 开启定时显示时间
                if (started) {
                    DeviceCommunicationPlugin.getInstance().getStreamHandler().resumeTimer(null)
                }
                result.success(started)
            }

            //停止检测
            "stopCollectingData" -> {
                // Collection is stopped before the cache is cleared, and the reply is true with no
                // check of either call.
                DeviceConnectManager.instance.stopCollectingData()
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                result.success(true)
            }

            //暂停定时
            "pauseTimer" -> {
                // Only the stream handler is touched here, and DeviceConnectManager is not called,
                // so device collection keeps running while the timer is paused.
                DeviceCommunicationPlugin.getInstance().getStreamHandler().stopTimer()
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                result.success(true)
            }

            //继续监测设备
            "continueMonitoring" -> {
                // Clears cached stream data before resuming collection, the same order used when
                // starting.
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                DeviceConnectManager.instance.continueCollectingData()
                result.success(true)
            }

            //断开连接
            "disconnect" -> {
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                DeviceConnectManager.instance.disconnect()
                result.success(true)
            }

            //重复监测
            "resetMonitor" -> {
                // Either argument may be null. resetMonitor then does nothing, yet the reply is
                // still true.
                val orderId = call.argument<String?>("orderId")
                val address = call.argument<String?>("address")
                DeviceCommunicationPlugin.getInstance().getStreamHandler().clearCache()
                resetMonitor(orderId, address)
                result.success(true)
            }

            //获取是否连接成功
            "isConnected" -> {
                val address = call.argument<String?>("address")
                if (address == null) {
                    result.success(false)
                } else {
                    // Without an address the reply is false and the manager is not asked.
                    result.success(DeviceConnectManager.instance.isDeviceConnected(address))
                }
            }

            //获取监测状态
            "getMonitorStatus" -> {
                val address = call.argument<String?>("address")
                val orderId = call.argument<String?>("orderId")
                result.success(
                    DeviceConnectManager.instance.getMonitorStatus(orderId, address)
                )
            }

            //删除当前设备的log文件
            "deleteDeviceLog" -> {
                val orderId = call.argument<String?>("orderId")
                // A missing orderId is answered false without calling the log manager. Otherwise
                // the reply is the outcome of deleteDeviceLog.
                if (orderId == null) {
                    result.success(false)
                } else {
                    result.success(XLogManager.instance.deleteDeviceLog(orderId))
                }
            }

            //停止扫描
            "stopScan" -> {
                // No reply is sent on this branch.
                DeviceConnectManager.instance.stopScan()
            }

            //跳过通知
            "skipNotify" -> {
                DeviceConnectManager.instance.setSkipNotify(true, true)
            }

            //判断文件是否达到上传的标准
            "isLogUpToStandard" -> {
                val orderId = call.argument<String?>("orderId")
                val address = call.argument<String?>("address")
                result.success(isLogUpToStandard(orderId, address))
            }

            //开始扫描
            "startScan" -> {
                DeviceConnectManager.instance.startScan(0)
            }

            //开始请求蓝牙权限
            "requestBluetoothPermissions" -> {
                // If BLUETOOTH_CONNECT is already granted, the reply is immediate. Otherwise the
                // result is held, and this handler, as the SimpleCallback, answers it in onGranted
                // or onDenied.
                if (PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                    result.success(true)
                } else {
                    mMethodChannelResult = result
                    PermissionUtils.permission(Manifest.permission.BLUETOOTH_CONNECT)
                        .callback(this)
                        .request()
                }
            }

            //打开应用详情设置界面
            "launchAppDetailsSettings" -> {
                PermissionUtils.launchAppDetailsSettings()
                result.success(true)
            }

            //检查是否有蓝牙权限
            "isBluetoothPermissionsGranted" -> {
                result.success(PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_CONNECT))
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 判断文件是否达到上传的标准
     */
    private fun isLogUpToStandard(orderId: String?, address: String?): Boolean {
        // Both arguments must be present. The time must strictly exceed
        // MONITOR_TOTAL_TIME_SECONDS, so a time exactly equal to it gives false. Because of the
        // short-circuit, the log file is checked only once the time passes.
        return if (orderId != null && address != null) {
            DeviceConnectManager.instance.getTimeSeconds(orderId, address) > MONITOR_TOTAL_TIME_SECONDS &&
                    XLogManager.instance
                        .isLogFileExists(orderId)
        } else {
            false
        }
    }

    /**
     * 重复监测
     */
    private fun resetMonitor(orderId: String?, address: String?) {
        // A null orderId or address skips the whole reset. A failed log deletion is only logged,
        // and the counter, status and timer are still reset afterwards.
        if (orderId != null && address != null) {
            if (XLogManager.instance.deleteDeviceLog(orderId)) {
                LogUtils.d("文件删除成功")
            } else {
                LogUtils.e("文件删除失败")
            }
            // Sets the time count back to 0 and the status to not started before the stream timer
            // is reset.
            DeviceConnectManager.instance.setTimeCountValue(0, true)
            DeviceConnectManager.instance.setMonitorStatus(MONITOR_STATUS_OF_NOT_STARTED, true)
            DeviceCommunicationPlugin.getInstance().getStreamHandler().resetTimer()
        }
    }

    /**
     * 连接成功
     */
    fun onConnectSuccess() {
        // A Flutter result can be answered only once, so it is cleared after replying and the
        // pending timeout is dropped, so it cannot answer a later connect or permission request.
        mResultCallbackHandler.removeCallbacksAndMessages(null)
        mMethodChannelResult?.success(true)
        mMethodChannelResult = null
    }

    /**
     * 连接失败
     */
    fun onConnectFailure() {
        // This is also the body of the 30 s timeout. It removes that timeout, so it cannot fire
        // twice, and then answers false once.
        mResultCallbackHandler.removeCallbacksAndMessages(null)
        mMethodChannelResult?.success(false)
        mMethodChannelResult = null
    }

    /**
     * 权限被授予
     */
    override fun onGranted() {
        // Unlike the connect callbacks, this leaves any posted connect timeout in place. It also
        // answers whichever result is held, which may be a connect result if one replaced the
        // permission request.
        mMethodChannelResult?.success(true)
        mMethodChannelResult = null
    }

    /**
     * 权限被拒绝
     */
    override fun onDenied() {
        // A denial is sent to Flutter as a normal false result rather than as an error.
        mMethodChannelResult?.success(false)
        mMethodChannelResult = null
    }
}
