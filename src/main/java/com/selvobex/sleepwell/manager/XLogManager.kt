/*
 * Sets up XLog so that log lines go both to logcat and to files in the app's app_flutter/reports
 * directory, and stores the file printer on the Flutter application class. The directory is fixed
 * once at construction, and file output starts only after initXLog. deleteDeviceLog and
 * isLogFileExists look for report_<id>.txt files in that same directory.
 */
package com.selvobex.sleepwell.manager

import android.os.Build
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import com.selvobex.sleepwell.LogFileNameGenerator
import io.flutter.app.FlutterMultiDexApplication
import java.io.File

class XLogManager {

    private val mLogFilePath: String

    init {
        // Below API 24 there is no dataDir, so the parent is taken from filesDir by removing
        // "/files": ".../pkg/files" becomes ".../pkg/app_flutter/reports". Every "/files" in the
        // path is removed, not just the last.
        mLogFilePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            "${Utils.getApp().dataDir?.absolutePath}/app_flutter/reports"
        } else {
            "${Utils.getApp().filesDir.absolutePath.replace("/files", "")}/app_flutter/reports"
        }
    }

    private object SingletonHolder {
        val holder = XLogManager()
    }

    companion object {
        val instance: XLogManager = SingletonHolder.holder
    }

    /**
     * 初始化 XLog，logFileName 为空时按日期命名日志文件
     */
    fun initXLog(logFileName: String?) {
        // Only null selects date-based names; an empty string still goes to LogFileNameGenerator.
        val fileNameGenerator: FileNameGenerator = if (logFileName != null) {
            LogFileNameGenerator(logFileName)
        } else {
            DateFileNameGenerator()
        }
        // Int.MIN_VALUE as the threshold lets every log level through.
        val logConfiguration = LogConfiguration.Builder()
            .logLevel(Int.MIN_VALUE)
            .tag("")
            .build()

        val androidPrinter = AndroidPrinter()             // 通过 android.util.Log 打印日志的打印器
        val printer: Printer
        // The backup threshold is 1024 * 1024 * 200 = 209,715,200 bytes.
        printer = FilePrinter // 将日志输出到文件的打印器
            .Builder(File(mLogFilePath).path)
            .fileNameGenerator(fileNameGenerator)
            .flattener(ClassicFlattener())        // 简化原有的日志格式
            // 日志文件达到 200MB 时进行备份
            .backupStrategy(FileSizeBackupStrategy2(1024L * 1024 * 200, 0))
            .build()
        // 初始化 XLog
        XLog.init(
            logConfiguration,
            androidPrinter,
            printer
        )
        FlutterMultiDexApplication.globalFilePrinter = printer
    }

    /**
     * 删除对应订单的日志文件
     */
    fun deleteDeviceLog(orderId: String): Boolean {
        val logFile = File("$mLogFilePath/report_$orderId.txt")
        LogUtils.d("日志文件路径：${logFile.absolutePath}")
        // Returns false when the file is missing or is a directory, and true only when delete
        // succeeds.
        if (logFile.exists() && logFile.isFile) {
            return logFile.delete()
        }
        return false
    }

    fun isLogFileExists(fileName: String?): Boolean {
        // A null name gives false; any other name is placed into the path the same way as the
        // orderId in deleteDeviceLog.
        if (fileName == null) {
            return false
        }
        val logFile = File("$mLogFilePath/report_$fileName.txt")
        return logFile.exists() && logFile.isFile
    }
}
