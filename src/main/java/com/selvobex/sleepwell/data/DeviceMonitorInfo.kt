package com.selvobex.sleepwell.data

/** 设备监测任务状态 */
data class DeviceMonitorInfo(
    var orderId: String,
    var deviceName: String,
    var deviceAddress: String,
    var monitorStatus: Int = 0,
    var connectStatus: Int = 0,
    var timeSeconds: Long = 0L,  //测量开始至结束，持续处于已登录状态（累计秒时）
    var notifySkipped: Boolean = false,  //  关闭推送直接继续
)
