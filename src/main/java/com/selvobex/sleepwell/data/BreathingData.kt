/*
 * Pairs chest and abdominal breathing sample arrays with an integer type code, so two instances
 * holding the same samples compare as equal.
 */
package com.selvobex.sleepwell.data

data class BreathingData(
    var dataType: Int,
    /**
     * 胸呼吸
     */
    var chestBreathing: DoubleArray,
    /**
     * 腹呼吸
     */
    var abdominalBreathing: DoubleArray,
) {
    // 仅比较两组呼吸数据的内容，不比较 dataType
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BreathingData

        if (!chestBreathing.contentEquals(other.chestBreathing)) return false
        if (!abdominalBreathing.contentEquals(other.abdominalBreathing)) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the chest array's content hash and folds in the abdominal one times 31,
        // matching the fields equals checks.
        var result = chestBreathing.contentHashCode()
        result = 31 * result + abdominalBreathing.contentHashCode()
        return result
    }
}
