package io.flutter.plugins

/**
 * These names must match the channel names used on the Dart side, or calls and events are not
 * delivered.
 */
const val EVENT_CHANNEL_NAME = "com.feasy.device.event"
const val METHOD_CHANNEL_NAME = "com.feasy.device.method"
