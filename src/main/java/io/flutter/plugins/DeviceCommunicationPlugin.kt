/*
 * Bridges Flutter and native device code. When attached to an engine, it opens a method channel
 * and an event channel on the binding's messenger and gives each its handler. It then registers
 * the stream handler as DeviceConnectManager's callbacks and calls restore. Detaching clears only
 * the channel handlers, and one shared instance keeps the same handler objects across attaches.
 */
package io.flutter.plugins

import com.selvobex.sleepwell.channel.DeviceControlMethodCallHandler
import com.selvobex.sleepwell.channel.DeviceControlStreamHandler
import com.selvobex.sleepwell.manager.DeviceConnectManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The Dart side must use these same names to reach the channels.
 */
const val EVENT_CHANNEL_NAME = "com.feasy.device.event"
const val METHOD_CHANNEL_NAME = "com.feasy.device.method"

/**
 * The private constructor means only SingletonHolder creates the instance.
 */
class DeviceCommunicationPlugin private constructor() : FlutterPlugin {

    /// The MethodChannel that will handle the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var mMethodChannel: MethodChannel

    private lateinit var mEventChannel: EventChannel

    /**
     * Created once with the plugin, so the same handler is reused after each detach and reattach.
     */
    private var mMethodCallHandler = DeviceControlMethodCallHandler()

    private var mStreamHandler = DeviceControlStreamHandler()

    companion object {
        // Set from SingletonHolder when the companion loads, so getInstance always returns that
        // one object.
        private val instance: DeviceCommunicationPlugin =
            SingletonHolder.holder

        fun getInstance(): DeviceCommunicationPlugin {
            return instance
        }
    }

    /**
     * Must run before onDetachedFromEngine, because the channels are lateinit and reading them
     * earlier throws. Callbacks are set before restore is called.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mMethodChannel =
            MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        mMethodChannel.setMethodCallHandler(mMethodCallHandler)

        mEventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        mEventChannel.setStreamHandler(mStreamHandler)

        DeviceConnectManager.instance
            .setCallbacks(mStreamHandler)

        DeviceConnectManager.instance.restore()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handlers are unset; DeviceConnectManager keeps the stream handler as its
        // callbacks.
        mMethodChannel.setMethodCallHandler(null)
        mEventChannel.setStreamHandler(null)
    }

    private object SingletonHolder {
        val holder =
            DeviceCommunicationPlugin()
    }

    /**
     * Gives other native code the same handler objects the channels use.
     */
    fun getStreamHandler(): DeviceControlStreamHandler {
        return mStreamHandler
    }

    fun getMethodHandler(): DeviceControlMethodCallHandler {
        return mMethodCallHandler
    }
}
