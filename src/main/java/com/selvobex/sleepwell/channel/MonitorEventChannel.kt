/*
 * Constants shared by the monitoring channel: total duration, status codes, timer message id and a
 * storage key.
 */
package com.selvobex.sleepwell.channel

const val MONITOR_TOTAL_TIME_SECONDS: Double = 6.5 * 3600

const val MONITOR_STATUS_OF_NOT_STARTED = 0
const val MONITOR_STATUS_OF_MONITORING = 1
const val MONITOR_STATUS_OF_STOPPED = 2

const val EMPTY_MESSAGE_WHAT_TIME_COUNT = 0x00000100

// device info
const val CONNECTED_DEVICE_INFO = "connected_device_info"
