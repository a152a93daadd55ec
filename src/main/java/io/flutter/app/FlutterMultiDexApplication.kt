package io.flutter.app

import android.app.Application
import com.elvishew.xlog.printer.Printer

/**
 * The app's Application class, named in the manifest.
 */
class FlutterMultiDexApplication : Application() {
    companion object {
        /**
         * The file printer of the current order's log, set by XLogManager.initXLog.
         */
        var globalFilePrinter: Printer? = null
    }
}
