/*
 * Names every log file report_<orderId>.txt whatever the level or time, and reports the name as
 * unchangeable.
 */
package com.selvobex.sleepwell

import com.elvishew.xlog.printer.file.naming.FileNameGenerator

class LogFileNameGenerator(var orderId: String) : FileNameGenerator {

    override fun generateFileName(logLevel: Int, timestamp: Long): String {
        return "report_$orderId.txt"
    }

    override fun isFileNameChangeable(): Boolean {
        return false
    }
}
