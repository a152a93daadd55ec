/*
 * Parses device packets framed by an "FS" start marker and a "PS" end marker, and turns their
 * payloads into readings. A buffer is tested with hasCompletedFrameData, its first frame is cut
 * off with getCompletedFrameData and the rest is kept with getRemainingFrameData. In each frame,
 * bytes 2, 3 and 4 give the device type, data type and sequence number, and bytes 5–6 give a
 * little-endian length. getFrameData slices the payload from byte 7; most typed getters read it as
 * little-endian shorts, and transfer2ViewValue scales samples to one-decimal values. getFrameType,
 * getFrameEndData and getFrameStartData split a packet that holds the tail of one frame and the
 * head of the next.
 */
package com.selvobex.sleepwell.util

import com.blankj.utilcode.util.LogUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Marker bytes: a frame opens with the two START values and closes with the two END values,
 * compared as single bytes.
 */
const val FRAME_START_VALUE_1 = 70 //F
const val FRAME_START_VALUE_2 = 83 //S
const val FRAME_END_VALUE_1 = 80 //P
const val FRAME_END_VALUE_2 = 83 //S
/**
 * The values getFrameType returns.
 */
const val FRAME_TYPE_END = 1 //结束包
const val FRAME_TYPE_MIDDLE = 2 //中间包，数据包含在 FS 开头，PS 结尾中
const val FRAME_TYPE_COMBINED =
    3 //融合包，一个包同时包含了上一帧的最后一部分数据和下一帧的开始部分数据

// 硬件返回的值上下界
const val VALUE_MAX_UNIT = 32767
/**
 * Raw range of a signed 16-bit sample; MAX − MIN is 65535, the divisor used in transfer2ViewValue.
 */
const val VALUE_MIN_UNIT = -32768

// 物理真实可访问的数据区间
const val PHYSICS_MAX_OF_BREATHING = 1.65
/**
 * Breathing spans 3.3 in total, centred on zero.
 */
const val PHYSICS_MIN_OF_BREATHING = -1.65
const val PHYSICS_MAX_OF_THERMAL_AIRFLOW = 3.3
const val PHYSICS_MIN_OF_THERMAL_AIRFLOW = 0
const val PHYSICS_MAX_OF_PRESSURIZED_AIRFLOW = 32767.0
const val PHYSICS_MIN_OF_PRESSURIZED_AIRFLOW = -32768.0

/**
 * Picks the scaling branch in transfer2ViewValue.
 */
const val DATA_TYPE_OF_BREATHING = 0       // 呼吸
const val DATA_TYPE_OF_THERMAL_AIRFLOW = 1       // 气流
const val DATA_TYPE_OF_PRESSURIZED_AIRFLOW = 2       // 压敏气流

/**
 * Holds no state; every function works only on the array passed in.
 */
class FrameUtils {
    companion object {
        /**
         * 数据包是否以 FS 开始
         */
        private fun startWithFS(dataBytes: ByteArray): Boolean {
            // Checks for at least two bytes before indexing, so a one-byte array gives false
            // instead of an exception.
            return dataBytes.size >= 2
                    && ((dataBytes[0] == FRAME_START_VALUE_1.toByte()) && (dataBytes[1] == FRAME_START_VALUE_2.toByte()))
        }

        /**
         * 数据包是否以 PS 结束
         */
        private fun endWithPS(dataBytes: ByteArray): Boolean {
            return dataBytes.size >= 2
                    && ((dataBytes[dataBytes.size - 2] == FRAME_END_VALUE_1.toByte())
                    && (dataBytes[dataBytes.size - 1] == FRAME_END_VALUE_2.toByte()))
        }

        /**
         * 是否为完整的数据包（以 FS 开始，以 PS 结束，中间长度符合要求）
         */
        fun isCompletedFrameData(dataBytes: ByteArray): Boolean {
            // Seven bytes reach through the length field, so shorter arrays cannot hold a length.
            if (dataBytes.size < 7) {
                return false
            }
            val frameDataLength = getFrameDataLength(dataBytes)
            // The length field counts all bytes but four, so a 24-byte frame must carry 20 in
            // bytes 5–6.
            return (startWithFS(dataBytes) && endWithPS(dataBytes)
                    && frameDataLength == dataBytes.size - 4)
        }

        /**
         * 是否存在一帧完整的数据
         */
        fun hasCompletedFrameData(dataBytes: ByteArray?): Boolean {
            if (dataBytes == null || dataBytes.isEmpty()) {
                return false
            }
            if (dataBytes.size < 7) {
                return false
            }
            val frameDataLength = getFrameDataLength(dataBytes)
            // True when the first frame fits in the buffer, whether or not bytes follow it. The "PS"
            // ending the first frame is not checked here.
            return startWithFS(dataBytes) && frameDataLength >= 0
                    && (frameDataLength <= dataBytes.size - 4)
        }

        /**
         * 获取一帧完整的数据
         */
        fun getCompletedFrameData(dataBytes: ByteArray?): ByteArray {
            if (dataBytes == null || dataBytes.isEmpty()) {
                return byteArrayOf()
            }
            // Copies the first length + 4 bytes without checking FS or PS. For example, with 20 in
            // bytes 5–6 and 30 bytes given, it returns bytes 0–23. Arrays under 7 bytes get a
            // length of -1 and so return empty.
            val frameDataLength = getFrameDataLength(dataBytes)
            if (frameDataLength < 0 || frameDataLength + 4 > dataBytes.size) {
                return byteArrayOf()
            }
            val bytes = ByteArray(frameDataLength + 4)
            System.arraycopy(dataBytes, 0, bytes, 0, frameDataLength + 4)
            return bytes
        }

        /**
         * 获取第一帧之后剩余的数据
         */
        fun getRemainingFrameData(dataBytes: ByteArray?): ByteArray {
            if (dataBytes == null || dataBytes.isEmpty()) {
                return byteArrayOf()
            }
            // Complement of getCompletedFrameData: with a length of 20 and 30 bytes in, it returns
            // the last 6 bytes. A buffer holding exactly one frame gives an empty array.
            val frameDataLength = getFrameDataLength(dataBytes)
            if (frameDataLength < 0 || frameDataLength + 4 > dataBytes.size) {
                return byteArrayOf()
            }
            val bytes = ByteArray(dataBytes.size - frameDataLength - 4)
            System.arraycopy(
                dataBytes,
                frameDataLength + 4,
                bytes,
                0,
                dataBytes.size - frameDataLength - 4
            )
            return bytes
        }

        /**
         * 获取数据包长度
         */
        private fun getFrameDataLength(dataBytes: ByteArray): Int {
            // -1 means too short; callers treat any negative length as no frame.
            if (dataBytes.size < 7) {
                return -1
            }
            val frameLen = ByteArray(2)
            // Takes bytes 5 and 6; for example, 0x14 0x00 read little-endian gives 20. The short
            // is signed, so a byte 6 of 0x80 or above gives a negative length, which the < 0
            // checks reject.
            System.arraycopy(dataBytes, 5, frameLen, 0, 2)
            val frameLenBuffer = ByteBuffer.wrap(frameLen)
            frameLenBuffer.order(ByteOrder.LITTLE_ENDIAN) //硬件是小端
            return frameLenBuffer.short.toInt()
        }

        /**
         * 获取设备类型号
         */
        fun getDeviceTypeCode(dataBytes: ByteArray): Int {
            if (dataBytes.size < 3) {
                return -1
            }
            // Header bytes are read only from a complete frame; -1 means the frame is not
            // complete. The byte is signed, so header values 0x80–0xFF come back negative.
            if (!isCompletedFrameData(dataBytes)) {
                return -1
            }
            return dataBytes[2].toInt()
        }

        /**
         * 获取帧数据类型
         */
        fun getFrameDataType(dataBytes: ByteArray): Int {
            if (dataBytes.size < 4) {
                return -1
            }
            if (!isCompletedFrameData(dataBytes)) {
                // Logs the packet hex and the declared versus actual length to show why the check
                // failed.
                LogUtils.e("帧数据不合法：${PackDataUtil.byteToHex(dataBytes)}")
                LogUtils.e(
                    "frameLengthValue：${getFrameDataLength(dataBytes)}," +
                            "frameLengthReal:${dataBytes.size - 4}"
                )
                return -1
            }
            return dataBytes[3].toInt()
        }

        /**
         * 获取帧序号
         */
        fun getFrameSequenceNo(dataBytes: ByteArray): Int {
            if (dataBytes.size < 5) {
                return -1
            }
            if (!isCompletedFrameData(dataBytes)) {
                return -1
            }
            return dataBytes[4].toInt()
        }

        /**
         * 获取数据包类型
         */
        fun getFrameType(dataBytes: ByteArray): Int {
            // The COMBINED test runs first, so a packet holding the pattern counts as combined
            // even if it also ends with PS. Otherwise a PS ending makes it END, and anything else
            // is MIDDLE.
            val hexString = PackDataUtil.byteToHex(dataBytes)
            if (hexString.contains("50534653")) {
                return FRAME_TYPE_COMBINED
            }
            return if (endWithPS(dataBytes)) FRAME_TYPE_END else FRAME_TYPE_MIDDLE
        }

        /**
         * 寻找"PSFS"中帧尾"S"的索引
         */
        private fun findEndOfFrameIndex(dataBytes: ByteArray): Int {
            // Stops three short of the end so i + 3 stays in range; arrays under four bytes are
            // not scanned and give -1.
            for (i in 0 until dataBytes.size - 3) {
                if (dataBytes[i] == FRAME_END_VALUE_1.toByte()
                    && dataBytes[i + 1] == FRAME_END_VALUE_2.toByte()
                    && (dataBytes[i + 2] == FRAME_START_VALUE_1.toByte()
                            && dataBytes[i + 3] == FRAME_START_VALUE_2.toByte())
                ) {
                    // Returns the index of the S in PS; for example, for [a, b, P, S, F, S] it
                    // returns 3.
                    return i + 1
                }
            }
            return -1
        }

        /**
         * 获取融合包的结束数据
         */
        fun getFrameEndData(dataBytes: ByteArray): ByteArray {
            if (getFrameType(dataBytes) == FRAME_TYPE_COMBINED) {
                // With that example, endLength is 4, so the end part is [a, b, P, S], up to and
                // including the PS marker.
                val endLength = findEndOfFrameIndex(dataBytes) + 1
                val bytes = ByteArray(endLength)
                System.arraycopy(dataBytes, 0, bytes, 0, endLength)
                return bytes
            } else {
                return dataBytes
            }
        }

        /**
         * 获取融合包的起始数据
         */
        fun getFrameStartData(dataBytes: ByteArray): ByteArray {
            if (getFrameType(dataBytes) == FRAME_TYPE_COMBINED) {
                // Uses the same split point as getFrameEndData, so the two results together make
                // up the whole packet; for [a, b, P, S, F, S] this returns [F, S].
                val endLength = findEndOfFrameIndex(dataBytes) + 1
                val bytes = ByteArray(dataBytes.size - endLength)
                System.arraycopy(dataBytes, endLength, bytes, 0, dataBytes.size - endLength)
                return bytes
            } else {
                return dataBytes
            }
        }

        /**
         * The payload runs from byte 7 to index length − 1; for example, a 24-byte frame with
         * length 20 gives bytes 7–19, which is 13 bytes. A length under 7 (including -1 from a
         * short array) or past the array gives an empty payload, which the getters treat as no
         * data.
         */
        private fun getFrameData(dataBytes: ByteArray): ByteArray {
            val frameDataLength = getFrameDataLength(dataBytes)
            if (frameDataLength < 7 || frameDataLength > dataBytes.size) {
                return byteArrayOf()
            }
            val payload = ByteArray(frameDataLength - 7)
            System.arraycopy(dataBytes, 7, payload, 0, frameDataLength - 7)
            return payload
        }

        /**
         * 获取血氧值
         */
        fun getBloodOxygen(dataBytes: ByteArray): Int {
            // Base readings sit at fixed payload offsets 0, 2, 4, 6 and 8, two bytes each.
            return getBaseData(dataBytes, 0)
        }

        /**
         * 获取脉率
         */
        fun getPulseRate(dataBytes: ByteArray): Int {
            return getBaseData(dataBytes, 2)
        }

        /**
         * 获取环境光
         */
        fun getAmbientLight(dataBytes: ByteArray): Int {
            return getBaseData(dataBytes, 4)
        }

        /**
         * 获取体位
         */
        fun getBodyPosition(dataBytes: ByteArray): Int {
            return getBaseData(dataBytes, 6)
        }

        /**
         * 获取体动
         */
        fun getBodyMovement(dataBytes: ByteArray): Int {
            return getBaseData(dataBytes, 8)
        }

        /**
         * Returns -1 when the payload lacks the two bytes at index; for example, payload bytes
         * 0x62 0x00 at index 0 give 98.
         */
        private fun getBaseData(dataBytes: ByteArray, index: Int): Int {
            val frameData = getFrameData(dataBytes)
            if (index < 0 || index + 2 > frameData.size) {
                return -1
            }
            val bytes = ByteArray(2)
            System.arraycopy(frameData, index, bytes, 0, 2)
            val wrap = ByteBuffer.wrap(bytes)
            wrap.order(ByteOrder.LITTLE_ENDIAN) //硬件是小端
            return wrap.short.toInt()
        }

        /**
         * 获取胸呼吸
         */
        fun getChestBreathing(dataBytes: ByteArray): DoubleArray {
            // Chest breathing and thermal airflow both read payload bytes 0–199; the data type
            // only picks the scaling.
            return getSampleData(dataBytes, 0, DATA_TYPE_OF_BREATHING)
        }

        /**
         * 获取腹呼吸
         */
        fun getAbdominalBreathing(dataBytes: ByteArray): DoubleArray {
            // Abdominal breathing and pressurized airflow read payload bytes 200–399, so the
            // payload needs at least 400 bytes.
            return getSampleData(dataBytes, 200, DATA_TYPE_OF_BREATHING)
        }

        /**
         * 获取热敏气流
         */
        fun getThermalAirFlow(dataBytes: ByteArray): DoubleArray {
            return getSampleData(dataBytes, 0, DATA_TYPE_OF_THERMAL_AIRFLOW)
        }

        /**
         * 获取压敏气流
         */
        fun getPressurizedAirFlow(dataBytes: ByteArray): DoubleArray {
            return getSampleData(dataBytes, 200, DATA_TYPE_OF_PRESSURIZED_AIRFLOW)
        }

        private fun getSampleData(dataBytes: ByteArray, index: Int, dataType: Int): DoubleArray {
            val frameData = getFrameData(dataBytes)
            // A block is 200 bytes, read as 100 little-endian shorts that fill the 100-slot array
            // exactly; a shorter payload gives an empty array.
            if (index < 0 || index + 200 > frameData.size) {
                return DoubleArray(0)
            }
            val bytes = ByteArray(200)
            var values = 0
            System.arraycopy(frameData, index, bytes, 0, 200)
            val wrap = ByteBuffer.wrap(bytes)
            wrap.order(ByteOrder.LITTLE_ENDIAN) //硬件是小端
            val samples = DoubleArray(100)
            while (wrap.hasRemaining()) {
                samples[values++] = transfer2ViewValue(wrap.short, dataType)
            }
            return samples
        }

        /**
         * 获取电池电量
         */
        fun getBatteryLevel(dataBytes: ByteArray): Int {
            val frameData = getFrameData(dataBytes)
            if (frameData.isEmpty()) {
                return -1
            }
            // Reads only the first payload byte as a signed value, so the byte order has no effect
            // here.
            val wrap = ByteBuffer.wrap(frameData)
            wrap.order(ByteOrder.LITTLE_ENDIAN) //硬件是小端
            return wrap.get().toInt()
        }

        /**
         * 将设备存储的值转为实际用于展示的值
         */
        private fun transfer2ViewValue(originalValue: Short, dataType: Int): Double {
            val viewValue = when (dataType) {
                // Worked: -32768 gives -1.65, 0 gives 32768 × 3.3 / 65535 - 1.65 ≈ 0.0, and 32767
                // gives 1.65.
                DATA_TYPE_OF_BREATHING -> {
                    // [-32768~32767] -> [-1.65 V~+1.65 V]
                    (originalValue - VALUE_MIN_UNIT) * (PHYSICS_MAX_OF_BREATHING - PHYSICS_MIN_OF_BREATHING) / (VALUE_MAX_UNIT - VALUE_MIN_UNIT) + PHYSICS_MIN_OF_BREATHING
                }
                // Same span as breathing, 3.3 over 65535 steps, from 0: -32768 gives 0.0 and
                // 32767 gives 3.3.
                DATA_TYPE_OF_THERMAL_AIRFLOW -> {
                    // [-32768~32767] -> [0~3.3 V]
                    (originalValue - VALUE_MIN_UNIT) * (PHYSICS_MAX_OF_THERMAL_AIRFLOW - PHYSICS_MIN_OF_THERMAL_AIRFLOW) / (VALUE_MAX_UNIT - VALUE_MIN_UNIT)
                }
                // Keeps the raw value; for example, 1234 becomes 1234.0.
                DATA_TYPE_OF_PRESSURIZED_AIRFLOW -> {
                    originalValue.toDouble()
                }
                else -> {
                    originalValue.toDouble()
                }
            }
            // 保留一位小数
            return String.format(Locale.US, "%.1f", viewValue).toDouble()
        }
    }
}
