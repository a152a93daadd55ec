/*
 * Checks PackDataUtil's byte helpers. packData builds an outgoing frame: head, the given letter,
 * type, code, a little-endian length of 7 plus the payload, the text payload, a CRC-16/MODBUS
 * taken high byte first, and the tail. processData reassembles incoming chunks into curFrameBytes.
 * The class also converts between bytes and hex and reads big-endian ints.
 */
package com.selvobex.sleepwell.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PackDataUtilTest {

    @Test
    fun packDataLaysOutHeadTypeCodeLengthDataCrcAndTail() {
        // With an empty payload the length is 7, making an 11-byte frame; the CRC here is 0x0F41.
        assertEquals("46534124010700" + "0F41" + "5053", PackDataUtil.byteToHex(PackDataUtil.packData("A", 0x24, 0x01, "")))
        // Eight payload bytes make the length 15, so in the 19-byte frame the CRC sits at 15 and
        // 16 and the tail at 17 and 18.
        val handshake = PackDataUtil.packData("A", 0x20, 0x00, "link_FSA")
        assertEquals("46534120000F00" + PackDataUtil.byteToHex("link_FSA".toByteArray()), PackDataUtil.byteToHex(handshake.copyOf(15)))
        assertEquals("PS", String(handshake.copyOfRange(17, 19)))
    }

    @Test
    fun crcIsCrc16ModbusHighByteFirst() {
        // the check value of CRC-16/MODBUS over "123456789" is 0x4B37
        assertArrayEquals(byteArrayOf(0x4B, 0x37), PackDataUtil.mac("FS123456789CCPS".toByteArray()))
        // and over the byte 0x80, 0xE0BE: each byte counts unsigned
        assertEquals("E0BE", PackDataUtil.byteToHex(PackDataUtil.mac(byteArrayOf(70, 83, -128, 0, 0, 0, 0))))
    }

    @Test
    fun reassemblyDropsAChunkBeforeAnyFrameStart() {
        // Bytes with no frame head are dropped by both entry points and leave nothing behind that
        // would spoil the next frame.
        PackDataUtil.parseData(byteArrayOf(1, 2, 3))
        PackDataUtil.processData(byteArrayOf(1, 2, 3))
        val frame = PackDataUtil.packData("A", 0x24, 0x01, "")
        // The 11-byte frame arrives as 8 bytes and then 3, and is joined back into one.
        PackDataUtil.processData(frame.copyOf(8))
        PackDataUtil.processData(frame.copyOfRange(8, 11))
        assertArrayEquals(frame, PackDataUtil.curFrameBytes)
    }

    @Test
    fun hexHelpers() {
        val bytes = byteArrayOf(0, -1, 0x7F, -128)
        assertEquals("00FF7F80", PackDataUtil.byteToHex(bytes))
        // The hex is uppercase and two digits per byte, so 10 gives 0A; input may be either case.
        assertEquals("0A", PackDataUtil.byteToHex(10.toByte()))
        assertArrayEquals(bytes, PackDataUtil.hexTobytes("00ff7F80"))
        // An empty string gives null, not an empty array.
        assertNull(PackDataUtil.hexTobytes(""))
    }

    @Test
    fun bytes2IntIsBigEndianFromStart() {
        // Bytes are read big-endian from the offset: 0x01,0x2C is 300, and 0xFF counts as unsigned
        // 255, so the result is 0xFF2C.
        assertEquals(300, PackDataUtil.bytes2Int(byteArrayOf(0x01, 0x2C), 0, 2))
        assertEquals(0xFF2C, PackDataUtil.bytes2Int(byteArrayOf(9, -1, 0x2C), 1, 2))
    }
}
