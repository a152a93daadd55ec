/*
 * Holds one reading of oxygen saturation, pulse rate, ambient light, body position and body
 * movement as plain integers, tagged with a type code.
 */
package com.selvobex.sleepwell.data

data class HealthData(
    /**
     * 数据类型
     */
    var dataType: Int,
    /**
     * 血氧
     */
    var bloodOxygen: Int,
    /**
     * 脉率
     */
    var pulseRate: Int,
    /**
     * 环境光强
     */
    var ambientLight: Int,
    /**
     * 体位
     */
    var bodyPosition: Int,
    /**
     * 体动
     */
    var bodyMovement: Int
    ) {
}
