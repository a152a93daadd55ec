/*
 * Bundles two airflow signal arrays with an integer type code. Equality and hashing compare the
 * arrays element by element, because DoubleArray's own equals compares only references.
 */
package com.selvobex.sleepwell.data

data class AirFlowData(
    /**
     * 数据类型
     */
    var dataType: Int,
    /**
     * 热敏气流
     */
    var thermalAirFlow: DoubleArray,
    /**
     * 加压气流
     */
    var pressurizedAirFlow: DoubleArray,
) {
    // 仅比较两组气流数据的内容，不比较 dataType
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other fails here because its javaClass is null.
        if (javaClass != other?.javaClass) return false

        other as AirFlowData

        if (!thermalAirFlow.contentEquals(other.thermalAirFlow)) return false
        if (!pressurizedAirFlow.contentEquals(other.pressurizedAirFlow)) return false

        return true
    }

    override fun hashCode(): Int {
        // dataType is left out of the hash, as it is in equals, so equal objects share a hash
        // code.
        var result = thermalAirFlow.contentHashCode()
        result = 31 * result + pressurizedAirFlow.contentHashCode()
        return result
    }
}
