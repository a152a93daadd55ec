package io.flutter.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.selvobex.sleepwell.manager.DeviceConnectManager
import com.selvobex.sleepwell.manager.DeviceInfoManager
import com.selvobex.sleepwell.util.PackDataUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.UUID

/**
 * Plays Flutter's engine and the Dart side for the tests and the example: attaches the plugin to a
 * stand-in messenger and reaches it only through the channel names. Plays the device through the
 * SPP socket's pipes. Creating one starts from a clean state, since the singletons live on.
 */
class DartSide {
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(messenger)
    val events = mutableListOf<String>()

    /** Where the example prints each event and answer as it comes. */
    var echo: ((String) -> Unit)? = null

    init {
        Utils.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bluetooth(true)
        val manager = DeviceConnectManager.instance
        manager.initialize()
        // the link and the device of an earlier test
        manager.disconnect()
        idle()
        ShadowBluetoothDevice.reset()
        setField(manager, "mConnectingDeviceInfo", null)
        setField(manager, "mNeedRestore", false)
        val handler = DeviceCommunicationPlugin.getInstance().getStreamHandler()
        handler.resetTimer()
        handler.clearCache()
        setField(handler, "mByteList", null)
        (getField(DeviceInfoManager.instance, "mDeviceMonitorInfoMap") as MutableMap<*, *>).clear()
        SPUtils.getInstance().clear(true)
        // the phone's app-settings screen
        val settings = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
    }

    fun bluetooth(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    fun attach() {
        DeviceCommunicationPlugin.getInstance().onAttachedToEngine(binding)
        (messenger.getMessageHandler(EVENT_CHANNEL_NAME) as EventChannel.StreamHandler)
            .onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    events.add(event as String)
                    echo?.invoke("event $event")
                }
            })
        idle()
    }

    fun call(method: String, vararg arguments: Pair<String, Any?>): Reply {
        val reply = Reply(method)
        (messenger.getMessageHandler(METHOD_CHANNEL_NAME) as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, mapOf(*arguments)), reply)
        idle()
        return reply
    }

    /** Connects ADDRESS for ORDER and waits for the link. */
    fun connect(orderId: String = ORDER) =
        call("connect", "address" to ADDRESS, "deviceName" to "SW", "orderId" to orderId)
            .also { await { it.answered } }

    inner class Reply(private val method: String) : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var notImplemented = false

        override fun success(result: Any?) {
            check(!answered) { "answered twice" }
            answered = true
            value = result
            echo?.invoke("result $method: $result")
        }

        override fun notImplemented() {
            notImplemented = true
            echo?.invoke("not implemented $method")
        }
    }

    /** The data types of the events so far, in order. */
    fun types() = events.map { JSONObject(it).getInt("dataType") }

    fun last(dataType: Int) = events.map { JSONObject(it) }.last { it.getInt("dataType") == dataType }

    fun socket(): BluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        .createRfcommSocketToServiceRecord(SPP_UUID)

    /** One packet from the device, read by the app before this returns. */
    fun device(hex: String) {
        val feeder = shadowOf(socket()).inputStreamFeeder
        feeder.write(PackDataUtil.hexTobytes(hex.replace(" ", "")))
        feeder.flush()
        // read, and its callback posted to the main looper
        val end = System.currentTimeMillis() + 5000
        while (socket().inputStream.available() > 0 || shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < end) { "the app did not read the packet" }
            Thread.sleep(5)
        }
        idle()
    }

    /** What the app wrote to the device since the last call. */
    fun fromDevice(): ByteArray {
        val sink = shadowOf(socket()).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /** Lets the seconds pass on the app's loopers, one at a time, so each timer tick runs. */
    fun passSeconds(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        idle()
    }

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val ORDER = "order1"
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun getField(target: Any, name: String): Any? =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

        fun setField(target: Any, name: String, value: Any?) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
