package io.flutter.plugins

import android.Manifest
import com.selvobex.sleepwell.manager.DeviceConnectManager
import com.selvobex.sleepwell.util.PackDataUtil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.File

/**
 * The start: plays Flutter's engine, the Dart side, the phone and the device under Robolectric, from
 * the session file named by -Dsession (example/session.txt by default), and prints what the app
 * answers, sends and writes. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class SessionExample {
    private val dart = DartSide()
    private val plugin = DeviceCommunicationPlugin.getInstance()
    private var permissionScreen = false

    @Test
    fun run() {
        shadowOf(dart.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        dart.echo = { line ->
            println(line)
            if (line.startsWith("event") && JSONObject(line.substringAfter(' ')).getInt("dataType") == 6) {
                // the link closed: the device waits on a fresh socket
                printToDevice()
                ShadowBluetoothDevice.reset()
            }
        }
        dart.attach()
        File(System.getProperty("session") ?: "example/session.txt").forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            when (words[0]) {
                "call" -> {
                    val reply = dart.call(words[1], *words.drop(2).map { it.substringBefore('=') to it.substringAfter('=') }.toTypedArray())
                    val end = System.currentTimeMillis() + 1000
                    while (!reply.answered && !reply.notImplemented && System.currentTimeMillis() < end) {
                        Thread.sleep(10)
                        dart.idle()
                    }
                }
                "device" -> if (DeviceConnectManager.instance.isConnected) dart.device(words.drop(1).joinToString("")) else println("no link")
                "wait" -> dart.passSeconds(words[1].toInt())
                "bluetooth" -> dart.bluetooth(words[1] == "on")
                "grant" -> {
                    shadowOf(dart.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
                    // the permission screen's answer, which it hands to the callback
                    if (permissionScreen) plugin.getMethodHandler().onGranted()
                    permissionScreen = false
                }
                "restart" -> {
                    plugin.onDetachedFromEngine(dart.binding)
                    // the old process's link and timer go with it, unreported
                    DeviceConnectManager.instance.setCallbacks(null)
                    DeviceConnectManager.instance.disconnect()
                    dart.idle()
                    plugin.getStreamHandler().resetTimer()
                    ShadowBluetoothDevice.reset()
                    dart.attach()
                }
                else -> println("unknown line")
            }
            printToDevice()
            while (true) {
                val intent = shadowOf(dart.app).nextStartedActivity ?: break
                permissionScreen = permissionScreen || intent.component != null
                println("screen ${intent.component?.className ?: "${intent.action} ${intent.data}"}")
            }
        }
    }

    private fun printToDevice() {
        val bytes = dart.fromDevice()
        if (bytes.isNotEmpty()) println("to device ${PackDataUtil.byteToHex(bytes)}")
    }
}
