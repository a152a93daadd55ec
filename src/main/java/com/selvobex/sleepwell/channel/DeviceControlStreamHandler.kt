/*
 * Bridges a Bluetooth SPP device to a Flutter event stream, turning connection callbacks, incoming
 * packets and a per-second monitoring timer into JSON maps that are posted to the main looper and
 * sent through the event sink. Incoming packets are either handled at once or held in mByteList
 * until FrameUtils reports a complete frame. handleFrameData then maps each frame's data type to a
 * dataType message, and health and breathing frames are dropped unless monitoring is active. The
 * timer runs on its own HandlerThread as a message that reschedules itself: resumeTimer starts the
 * chain, while stopTimer and resetTimer cancel it. Anything sent while no listener is attached is
 * dropped, because every send goes through a nullable sink.
 */
package com.selvobex.sleepwell.channel

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.elvishew.xlog.XLog
import com.feasycom.controler.FscSppCallbacksImp
import com.selvobex.sleepwell.data.AirFlowData
import com.selvobex.sleepwell.data.BreathingData
import com.selvobex.sleepwell.data.HealthData
import com.selvobex.sleepwell.manager.DeviceConnectManager
import com.selvobex.sleepwell.manager.DeviceInfoManager
import com.selvobex.sleepwell.manager.XLogManager
import com.selvobex.sleepwell.util.FRAME_TYPE_COMBINED
import com.selvobex.sleepwell.util.FRAME_TYPE_END
import com.selvobex.sleepwell.util.FrameUtils
import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.DeviceCommunicationPlugin

class DeviceControlStreamHandler : FscSppCallbacksImp(), EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel. Each posted block reads the sink only when it runs
     * on the main thread, so events posted while no listener is attached are lost.
     */
    private var mEventSink: EventChannel.EventSink? = null
    /**
     * Holds the bytes of a frame that has started but not finished. Null means nothing is pending,
     * while an empty list still routes the next packet through the buffered branch of
     * packetReceived.
     */
    private var mByteList: MutableList<Byte>? = null
    /**
     * Holds up to five nonzero SpO2 readings until the next reading sends them as one batch.
     */
    private val mBloodOxygenList = mutableListOf<Int>()
    private val mBodyMovementList = mutableListOf<Int>()

    /**
     * Every sink call is posted here because Flutter's EventSink must be called on the platform
     * main thread.
     */
    private val mUIHandler = Handler(Looper.getMainLooper())

    private var mHandlerThread: HandlerThread? = null
    /**
     * Its only message is EMPTY_MESSAGE_WHAT_TIME_COUNT, which re-sends itself after each tick.
     */
    private var mTimerHandler: Handler? = null

    /**
     * Incremented on the timer thread and overwritten by resumeTimer and resetTimer on whatever
     * thread calls them.
     */
    private var mTimeCountSeconds = 0L

    /**
     * Sends dataType 9 with the current count. onListen also calls it so that a new listener gets
     * the elapsed time at once.
     */
    fun notifyTimeSecondsIncrement() {
        val unitData = mutableMapOf(
            "dataType" to 9L,
            "timeSeconds" to mTimeCountSeconds
        )
        mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
    }

    private fun notifyMonitorCompleted() {
        val unitData = mutableMapOf(
            "dataType" to 17L
        )
        mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
    }

    init {
        mHandlerThread = HandlerThread("time_count_handler")
        mHandlerThread?.start()
        // The callback returns true only for the tick message. Any other message returns false, so
        // the Handler's own handleMessage is used for it.
        mTimerHandler = Handler(mHandlerThread!!.looper, object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                when (msg.what) {
                    EMPTY_MESSAGE_WHAT_TIME_COUNT -> {
                        // 监测计时
                        mTimeCountSeconds++
                        DeviceConnectManager.instance.setTimeCountValue(mTimeCountSeconds)
                        notifyTimeSecondsIncrement()

                        // MONITOR_TOTAL_TIME_SECONDS is 23400. From the 23400th tick onward, each
                        // tick sends dataType 17 again unless notification is skipped, because the
                        // chain keeps rescheduling itself.
                        if (!DeviceConnectManager.instance.isNotifySkipped() &&
                            mTimeCountSeconds >= MONITOR_TOTAL_TIME_SECONDS
                        ) {
                            // 通知监测完成
                            notifyMonitorCompleted()
                        }
                        // 延时计时
                        mTimerHandler?.sendEmptyMessageDelayed(EMPTY_MESSAGE_WHAT_TIME_COUNT, 1000)
                        return true
                    }
                }
                return false
            }

        })
    }


    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Status and time are sent immediately after this, so the sink has to be stored first for
        // those posts to reach the listener.
        mEventSink = events
        // 立即通知监测状态和计时
        notifyMonitorStatusChanged(DeviceConnectManager.instance.getMonitorStatus(null, null))
        notifyTimeSecondsIncrement()
    }

    override fun onCancel(arguments: Any?) {
        mEventSink = null
    }

    override fun sppConnected(device: BluetoothDevice?) {
        // Nothing happens for a device without an address, including no connect-success callback.
        if (device == null || device.address == null) return
        // 通知methodchannel
        DeviceCommunicationPlugin.getInstance().getMethodHandler().onConnectSuccess()
        // Only a device that has stored monitor info is marked connectStatus 1 and persisted. Its
        // orderId is passed to the log setup.
        DeviceConnectManager.instance.getDeviceMonitorInfo(device.address)?.let {
            XLogManager.instance.initXLog(it.orderId)

            it.connectStatus = 1
            DeviceInfoManager.instance.updateDeviceInfo(it, true)
        }
        DeviceConnectManager.instance.reconnect()
        // 通知手机app设备已连接
        notifyDeviceConnected()
    }

    private fun notifyDeviceConnected() {
        val unitData = mutableMapOf(
            "dataType" to 5
        )
        mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
    }

    override fun sppDisconnected(device: BluetoothDevice?) {
        DeviceCommunicationPlugin.getInstance().getMethodHandler().onConnectFailure()
        // 保存计时并停止计时
        DeviceConnectManager.instance.setTimeCountValue(mTimeCountSeconds, true)
        stopTimer()

        // 通知手机app设备连接断开
        notifyDeviceDisconnected()
    }

    private fun notifyDeviceDisconnected() {
        val unitData = mutableMapOf(
            "dataType" to 6
        )
        mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
    }

    /**
     * Splits or joins raw packets into frames. Complete frames go to handleFrameData, and a
     * trailing partial frame is carried over in mByteList to the next call.
     */
    override fun packetReceived(
        dataByte: ByteArray?,
        dataString: String?,
        dataHexString: String?
    ) {
        if (dataByte == null) return
        var tmpDataByte = dataByte
        // The raw hex is logged only while monitoring.
        if (DeviceConnectManager.instance.getMonitorStatus(null, null) == MONITOR_STATUS_OF_MONITORING) {
            XLog.i(dataHexString)
        }

        // With nothing buffered, a packet is either one whole frame or a run of whole frames
        // followed by an optional partial tail.
        if (mByteList == null) {
            if (FrameUtils.isCompletedFrameData(tmpDataByte)) {
                handleFrameData(tmpDataByte)
            } else {
                // 数据包里可能有完整数据包，也可能无
                while (FrameUtils.hasCompletedFrameData(tmpDataByte)) {
                    // 逐个取出完整数据包并处理
                    handleFrameData(FrameUtils.getCompletedFrameData(tmpDataByte))
                    // 拿到剩下的数据
                    tmpDataByte = FrameUtils.getRemainingFrameData(tmpDataByte)
                }
                // 剩下的数据不为空则放到mByteList中
                if (tmpDataByte.isNotEmpty()) mByteList = tmpDataByte.toMutableList()
            }
        } else {
            // The buffer is drained of any complete frames first, so the new packet only ever
            // joins an unfinished remainder.
            var byteArray = mByteList!!.toByteArray()
            // 先把队列中的完整数据包处理掉
            while (FrameUtils.hasCompletedFrameData(byteArray)) {
                handleFrameData(FrameUtils.getCompletedFrameData(byteArray))
                byteArray = FrameUtils.getRemainingFrameData(byteArray)
            }
            // After this the buffer may be an empty list rather than null, and the packet is still
            // added to it according to its type.
            mByteList = byteArray.toMutableList()

            // The new packet's frame type decides whether it closes the buffered frame, closes it
            // and starts another, or only extends it.
            val frameType = FrameUtils.getFrameType(tmpDataByte)
            when (frameType) {
                // An end packet: the whole packet is appended, the buffer is handled as one frame,
                // then dropped.
                FRAME_TYPE_END -> {
                    // 把当前frame的数据加入到mByteList中并处理
                    mByteList!!.addAll(tmpDataByte.toMutableList())
                    handleFrameData(mByteList!!.toByteArray())
                    mByteList = null
                }
                // A combined packet: its end part completes the buffered frame. Its start part is
                // either a full frame or becomes the new buffer.
                FRAME_TYPE_COMBINED -> {
                    // 取当前数据中的帧尾数据加入到mByteList中并处理
                    val endFrameData = FrameUtils.getFrameEndData(tmpDataByte)
                    mByteList!!.addAll(endFrameData.toMutableList())
                    handleFrameData(mByteList!!.toByteArray())
                    // 取当前数据中的帧首数据
                    val startFrameData = FrameUtils.getFrameStartData(tmpDataByte)
                    // Example: a combined packet whose start part is already a full frame leaves
                    // nothing pending, so the buffer is reset to null.
                    if (FrameUtils.isCompletedFrameData(startFrameData)) {
                        // 已经是完成帧，直接处理
                        handleFrameData(startFrameData)
                        mByteList = null
                    } else {
                        // 把帧首数据放到mByteList中
                        mByteList = startFrameData.toMutableList()
                    }
                }
                else -> {
                    // 把当前frame的数据加入到mByteList中
                    mByteList!!.addAll(tmpDataByte.toMutableList())
                }
            }

        }
    }

    /**
     * Zero readings are skipped, not counted. Example: 97, 96, 0, 95, 98, 99, 94 sends [97, 96,
     * 95, 98, 99] when 94 arrives, and the list becomes [94].
     */
    private fun notifyBloodOxygenDataChanged(bloodOxygen: Int) {
        if (bloodOxygen == 0) return

        // Five readings are collected. The sixth call sends those five as dataType 7 and its own
        // value starts the next batch.
        if (mBloodOxygenList.size < 5) mBloodOxygenList.add(bloodOxygen)
        else {
            // A copy is taken before clearing, because the posted block runs later and would
            // otherwise see the already-reset list.
            val list: List<Int> = mBloodOxygenList.toList()
            mBloodOxygenList.clear()
            mBloodOxygenList.add(bloodOxygen)

            val data = mutableMapOf(
                "dataType" to 7,
                "dataArray" to list
            )
            mUIHandler.post { mEventSink?.success(GsonUtils.toJson(data)) }
        }
    }

    /**
     * Batches the same way as SpO2 (five readings, sent on the sixth call as dataType 8), but zero
     * readings are counted here.
     */
    private fun notifyBodyMovementDataChanged(bodyMovement: Int) {

        if (mBodyMovementList.size < 5) mBodyMovementList.add(bodyMovement)
        else {
            val list: List<Int> = mBodyMovementList.toList()
            mBodyMovementList.clear()
            mBodyMovementList.add(bodyMovement)

            val data = mutableMapOf(
                "dataType" to 8,
                "dataArray" to list
            )
            mUIHandler.post { mEventSink?.success(GsonUtils.toJson(data)) }
        }
    }

    /**
     * Types 1 and 2 are reported only while monitoring. Types 3, 32 and 42 are reported in any
     * status, type 4 is ignored and unknown types are only logged.
     */
    private fun handleFrameData(dataBytes: ByteArray) {
        when (FrameUtils.getFrameDataType(dataBytes)) {
            1 -> {
                // Both lists and the combined HealthData message come from the same frame, so
                // their bloodOxygen and bodyMovement values match.
                if (DeviceConnectManager.instance.getMonitorStatus(null, null) == MONITOR_STATUS_OF_MONITORING) {
                    val bloodOxygen = FrameUtils.getBloodOxygen(dataBytes) // SpO2
                    notifyBloodOxygenDataChanged(bloodOxygen)

                    val bodyMovement = FrameUtils.getBodyMovement(dataBytes) // 体动
                    notifyBodyMovementDataChanged(bodyMovement)

                    // 复合数据上报
                    val healthData = HealthData(
                        dataType = 1,
                        bloodOxygen = bloodOxygen,  // SpO2
                        pulseRate = FrameUtils.getPulseRate(dataBytes),
                        ambientLight = FrameUtils.getAmbientLight(dataBytes),
                        bodyPosition = FrameUtils.getBodyPosition(dataBytes),
                        bodyMovement = bodyMovement
                    )
                    mUIHandler.post { mEventSink?.success(GsonUtils.toJson(healthData)) }
                }
            }
            2 -> {
                if (DeviceConnectManager.instance.getMonitorStatus(null, null) == MONITOR_STATUS_OF_MONITORING) {
                    // 胸腹呼吸管数据上报
                    val breathingData = BreathingData(
                        dataType = 2,
                        chestBreathing = FrameUtils.getChestBreathing(dataBytes),
                        abdominalBreathing = FrameUtils.getAbdominalBreathing(dataBytes)
                    )
                    mUIHandler.post { mEventSink?.success(GsonUtils.toJson(breathingData)) }
                }
            }
            3 -> {
                // 鼻腔气流数据上报
                val airFlowData = AirFlowData(
                    dataType = 3,
                    thermalAirFlow = FrameUtils.getThermalAirFlow(dataBytes),
                    pressurizedAirFlow = FrameUtils.getPressurizedAirFlow(dataBytes)
                )
                mUIHandler.post { mEventSink?.success(GsonUtils.toJson(airFlowData)) }
            }
            32 -> {
                // 设备启动上报
                val unitData = mutableMapOf(
                    "dataType" to 32
                )
                // 通知手机app设备已启动
                mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
            }
            42 -> {
                val unitData = mutableMapOf(
                    "dataType" to 42,
                    "batteryLevel" to FrameUtils.getBatteryLevel(dataBytes)
                )
                mUIHandler.post { mEventSink?.success(GsonUtils.toJson(unitData)) }
            }
            4 -> {
                // 该类型不做处理
            }
            -1 -> {
                // A -1 frame type discards any partial frame held in the buffer.
                mByteList = null
            }
            else -> {
                LogUtils.w("其他数据上报。" + FrameUtils.getFrameDataType(dataBytes))
            }
        }
    }

    /**
     * The reassembly buffer is emptied but not nulled, so the next packet takes the buffered
     * branch and is joined according to its frame type.
     */
    fun clearCache() {
        mBloodOxygenList.clear()
        mBodyMovementList.clear()
        mByteList?.clear()
    }

    /**
     * A null argument resumes from the stored count. A pending tick is dropped first, so however
     * often this is called, one tick chain counts one second per second.
     */
    fun resumeTimer(timeSeconds: Long?) {
        mTimeCountSeconds =
            timeSeconds ?: DeviceConnectManager.instance.getTimeSeconds(null, null)
        //开始检测
        DeviceConnectManager.instance.setMonitorStatus(MONITOR_STATUS_OF_MONITORING, true)
        notifyMonitorStatusChanged(MONITOR_STATUS_OF_MONITORING)
        // 延时计时
        mTimerHandler?.removeMessages(EMPTY_MESSAGE_WHAT_TIME_COUNT)
        // The first increment comes one second after resuming, not immediately.
        mTimerHandler?.sendEmptyMessageDelayed(EMPTY_MESSAGE_WHAT_TIME_COUNT, 1000)
    }

    /**
     * The monitor status is set to stopped and reported. Every pending timer message is removed,
     * but the count is kept, unlike resetTimer.
     */
    fun stopTimer() {
        DeviceConnectManager.instance.setMonitorStatus(MONITOR_STATUS_OF_STOPPED, true)
        notifyMonitorStatusChanged(MONITOR_STATUS_OF_STOPPED)
        mTimerHandler?.removeCallbacksAndMessages(null)
    }

    private fun notifyMonitorStatusChanged(status: Int?) {
        // A null status, which onListen can pass through from getMonitorStatus, sends nothing.
        if (status == null) return

        val data = mutableMapOf(
            "dataType" to 16,
            "status" to status
        )
        mUIHandler.post {
            // A missing sink is only logged here, and the message is then dropped.
            if (mEventSink == null) {
                LogUtils.e("mEventSink is null")
            }
            mEventSink?.success(GsonUtils.toJson(data))
        }
    }

    /**
     * Zeroes the count and cancels the tick chain without changing or reporting the monitor
     * status, so a later resumeTimer is needed to count again.
     */
    fun resetTimer() {
        mTimeCountSeconds = 0L
        mTimerHandler?.removeCallbacksAndMessages(null)
    }
}
