package com.selvobex.sleepwell.util

/**
 * ASCII codes: "FS" (70, 83) starts a frame and "PS" (80, 83) ends it, so both markers share the
 * same second byte.
 */
const val FRAME_START_VALUE_1 = 70 //F
const val FRAME_START_VALUE_2 = 83 //S
const val FRAME_END_VALUE_1 = 80 //P
const val FRAME_END_VALUE_2 = 83 //S
const val FRAME_TYPE_END = 1 //结束包
const val FRAME_TYPE_MIDDLE = 2 //中间包，数据包含在 FS 开头，PS 结尾中
const val FRAME_TYPE_COMBINED =
    3 //融合包，一个包同时包含了上一帧的最后一部分数据和下一帧的开始部分数据

// 硬件返回的值上下界
const val VALUE_MAX_UNIT = 32767
/**
 * Full signed 16-bit range; the span 32767 − (−32768) = 65535 is the divisor used in scaling.
 */
const val VALUE_MIN_UNIT = -32768

// 物理真实可访问的数据区间
const val PHYSICS_MAX_OF_BREATHING = 1.65
const val PHYSICS_MIN_OF_BREATHING = -1.65
const val PHYSICS_MAX_OF_THERMAL_AIRFLOW = 3.3
const val PHYSICS_MIN_OF_THERMAL_AIRFLOW = 0
const val PHYSICS_MAX_OF_PRESSURIZED_AIRFLOW = 32767.0
const val PHYSICS_MIN_OF_PRESSURIZED_AIRFLOW = -32768.0

const val DATA_TYPE_OF_BREATHING = 0       // 呼吸
const val DATA_TYPE_OF_THERMAL_AIRFLOW = 1       // 气流
const val DATA_TYPE_OF_PRESSURIZED_AIRFLOW = 2       // 压敏气流
