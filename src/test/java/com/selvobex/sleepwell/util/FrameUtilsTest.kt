/*
 * Checks how FrameUtils reads device frames. A frame begins with fixed head bytes, ends with the
 * tail bytes, and holds a 16-bit little-endian length equal to the frame's size minus four;
 * BATTERY is 12 bytes with length 8. The helpers test completeness, split the first whole frame
 * off a buffer, classify packet pieces as start, middle, end or combined, and read payload words
 * and sample channels. BATTERY, STARTED and frame() come from DeviceCommunicationPluginTest, so
 * both classes use the same frames.
 */
package com.selvobex.sleepwell.util

import com.selvobex.sleepwell.util.FrameUtils.Companion.getAbdominalBreathing
import com.selvobex.sleepwell.util.FrameUtils.Companion.getBatteryLevel
import com.selvobex.sleepwell.util.FrameUtils.Companion.getBloodOxygen
import com.selvobex.sleepwell.util.FrameUtils.Companion.getBodyMovement
import com.selvobex.sleepwell.util.FrameUtils.Companion.getChestBreathing
import com.selvobex.sleepwell.util.FrameUtils.Companion.getCompletedFrameData
import com.selvobex.sleepwell.util.FrameUtils.Companion.getFrameDataType
import com.selvobex.sleepwell.util.FrameUtils.Companion.getFrameEndData
import com.selvobex.sleepwell.util.FrameUtils.Companion.getFrameStartData
import com.selvobex.sleepwell.util.FrameUtils.Companion.getFrameType
import com.selvobex.sleepwell.util.FrameUtils.Companion.getPressurizedAirFlow
import com.selvobex.sleepwell.util.FrameUtils.Companion.getPulseRate
import com.selvobex.sleepwell.util.FrameUtils.Companion.getRemainingFrameData
import com.selvobex.sleepwell.util.FrameUtils.Companion.getThermalAirFlow
import com.selvobex.sleepwell.util.FrameUtils.Companion.hasCompletedFrameData
import com.selvobex.sleepwell.util.FrameUtils.Companion.isCompletedFrameData
import io.flutter.plugins.DeviceCommunicationPluginTest.Companion.BATTERY
import io.flutter.plugins.DeviceCommunicationPluginTest.Companion.STARTED
import io.flutter.plugins.DeviceCommunicationPluginTest.Companion.frame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameUtilsTest {
    /**
     * Test constants are spaced hex, so spaces are removed before conversion.
     */
    private fun bytes(hex: String): ByteArray = PackDataUtil.hexTobytes(hex.replace(" ", ""))
    private val battery = bytes(BATTERY)
    private val started = bytes(STARTED)

    @Test
    fun aWholeFrameNeedsHeadTailAndItsLength() {
        assertTrue(isCompletedFrameData(battery))
        assertEquals(42, getFrameDataType(battery))
        // With one byte appended the frame no longer ends on its tail.
        assertFalse(isCompletedFrameData(battery + 0))
        // Dropping the last byte breaks the tail, and six bytes are too short to hold one at all.
        assertFalse(isCompletedFrameData(battery.copyOf(11)))
        assertFalse(isCompletedFrameData(battery.copyOf(6)))
        // Twelve bytes but length 9, so the size check fails and the type reads as -1.
        val wrongLength = bytes("46 53 01 2A 00 09 00 50 00 00 50 53")
        assertFalse(isCompletedFrameData(wrongLength))
        assertEquals(-1, getFrameDataType(wrongLength))
    }

    @Test
    fun theFirstFrameIsTakenFromTheRest() {
        val both = started + battery
        assertTrue(hasCompletedFrameData(both))
        // The first frame comes out whole and everything after it is the remainder.
        assertArrayEquals(started, getCompletedFrameData(both))
        assertArrayEquals(battery, getRemainingFrameData(both))
        // Ten bytes of an 11-byte frame are not complete, and the completed part comes back empty.
        assertFalse(hasCompletedFrameData(started.copyOf(10)))
        // Without its first head byte the buffer fails even though a whole BATTERY frame follows,
        // so the frame has to start at index 0.
        assertFalse(hasCompletedFrameData(both.copyOfRange(1, both.size)))
        assertArrayEquals(byteArrayOf(), getCompletedFrameData(started.copyOf(10)))
        // The length bytes 00 80 read little-endian give 0x8000, which is negative as a signed
        // short; no frame is found and the remainder is empty.
        val negativeLength = bytes("46 53 01 20 00 00 80 00 00 50 53")
        assertFalse(hasCompletedFrameData(negativeLength))
        assertArrayEquals(byteArrayOf(), getRemainingFrameData(negativeLength))
    }

    @Test
    fun aCombinedPacketSplitsAfterPS() {
        // Bytes 8 to 11 of BATTERY are its last four, ending on the tail, and the first five of
        // STARTED are appended after them.
        val end = battery.copyOfRange(8, 12)
        val combined = end + started.copyOf(5)
        assertEquals(FRAME_TYPE_COMBINED, getFrameType(combined))
        assertEquals(FRAME_TYPE_END, getFrameType(end))
        // The first eight bytes of BATTERY start with the head but lack the tail, and they count
        // as middle here.
        assertEquals(FRAME_TYPE_MIDDLE, getFrameType(battery.copyOf(8)))
        // The split falls right after the tail: the end part keeps it, and the start part begins
        // with the next frame's head.
        assertArrayEquals(end, getFrameEndData(combined))
        assertArrayEquals(started.copyOf(5), getFrameStartData(combined))
        // A single whole frame comes back unchanged as start data.
        assertArrayEquals(battery, getFrameStartData(battery))
    }

    @Test
    fun fieldsAreSignedLittleEndianWordsOfThePayload() {
        // The payload words read little-endian are 0x0061 = 97, 0xFFFF = -1 as signed, two zero
        // words, 0x0103 = 259 and 0.
        val health = bytes(frame(1, "6100FFFF0000000003010000"))
        assertEquals(97, getBloodOxygen(health))
        assertEquals(-1, getPulseRate(health))
        assertEquals(259, getBodyMovement(health))
        // Pulse rate of BATTERY and battery level of STARTED, frames of other types, both give -1.
        assertEquals(-1, getPulseRate(battery))
        assertEquals(80, getBatteryLevel(battery))
        assertEquals(-1, getBatteryLevel(started))
    }

    @Test
    fun samplesAreScaledByChannel() {
        // The first channel is 100 words (0x8000, then 99 zeros) and the second is 100 words (50
        // of 0x7FFF, then 50 of 0xFFFB = -5).
        val twoChannels = bytes(frame(2, "00800000" + "0000".repeat(98) + "FF7F".repeat(50) + "FBFF".repeat(50)))
        // Breathing is scaled so that -32768 gives -1.7 and 32767 gives 1.7; -5 rounds to -0.0,
        // keeping its sign.
        assertEquals(listOf(-1.7, 0.0, 0.0), getChestBreathing(twoChannels).take(3))
        assertEquals(listOf(1.7, -0.0), getAbdominalBreathing(twoChannels).run { listOf(first(), last()) })
        // At index 0 this type-2 frame gives 0.0, although its first word is -32768.
        assertEquals(0.0, getThermalAirFlow(twoChannels)[0], 0.0)
        // Pressurized airflow is the second channel unscaled: 32767 and -5.
        assertEquals(listOf(32767.0, -5.0), getPressurizedAirFlow(twoChannels).run { listOf(first(), last()) })
        val oneChannel = bytes(frame(3, "0000".repeat(100)))
        // A payload of 100 words fills only the first channel, so pressurized airflow is empty.
        assertEquals(100, getThermalAirFlow(oneChannel).size)
        assertEquals(0, getPressurizedAirFlow(oneChannel).size)
    }
}
