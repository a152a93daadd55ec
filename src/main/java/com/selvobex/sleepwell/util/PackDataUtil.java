/*
 * Builds and reassembles byte frames laid out as "FS", one head byte, a type byte, a code byte, a
 * two-byte length stored low byte first, the data, a two-byte CRC and "PS", where the length
 * counts the seven header bytes plus the data. packData writes such a frame and calls mac for the
 * checksum over the bytes between "FS" and the CRC. Two separate receive paths rebuild frames from
 * chunks. parseData fills a fixed-size array through parsedData and copyIndex and passes finished
 * frames to getData, while processData grows buffer and checkFrame cuts whole frames off its
 * front. All state is static, so each path follows one stream across calls, and chunks from
 * different streams would mix.
 */
package com.selvobex.sleepwell.util;

import java.util.Arrays;

public class PackDataUtil {
    // 当前帧数据
    static byte[] curFrameBytes;
    // 当前帧的长度
    static int curFrameDataLen;

    // 下一帧字节数组
    static byte[] nextBytes;
    // 缓存区
    static byte[] buffer;

    /**
     * 是否解析完成
     */
    private static boolean parsedOk;

    /**
     * Sized to the whole frame when a header chunk arrives, and filled chunk by chunk by
     * parseData.
     */
    private static byte[] parsedData;

    /**
     * Write position in parsedData for the next chunk.
     */
    private static int copyIndex;

    /**
     * A chunk longer than 7 bytes that starts with "FS" begins a new frame. The frame goes to
     * getData once a chunk ends with "PS", or once a lone "S" follows a 'P' already in the
     * last-but-one slot.
     */
    public static void parseData(byte[] result) {
        // 帧头
        if (result.length > 7 && result[0] == 'F' && result[1] == 'S') {
            parsedOk = false;

            // 最低字节在前，最高字节在后
            byte[] lenBytes = {result[6], result[5]};
            // bytes2Int reads {byte 6, byte 5} high byte first, so byte 5 is the low byte; for 2
            // data bytes the field is 9, and the array gets 9 + 4 = 13 bytes, the whole frame.
            int packLen = bytes2Int( lenBytes,0, 2);// 数据长度：帧头到data的长度

            // 创建一个新的长度为packLen+4的字节数组
            parsedData = new byte[packLen+4];

            // 复制数据到新数组
            copyIndex = 0;
            // The chunk is copied only when it fits, and copyIndex advances by its length either
            // way.
            if(copyIndex + result.length<= parsedData.length){
                System.arraycopy(result, 0, parsedData, copyIndex, result.length);
            }

            copyIndex += result.length;

            // 帧尾
            if (result[result.length - 2] == 'P' && result[result.length - 1] == 'S') {
                // A frame that arrives in one chunk ends with "PS" and is complete at once.
                parsedOk = true;
            }
        }

        // 未收到帧头，数据无处存放
        else if (parsedData == null) {
            // Non-header chunks are dropped until a header has allocated parsedData.
            return;
        }

        // 帧尾
        else if (result.length > 1 && result[result.length - 2] == 'P' && result[result.length - 1] == 'S') {
            // 复制数据到新数组
            if(copyIndex + result.length<= parsedData.length){
                // The closing chunk is copied at copyIndex; the index is not moved because the
                // frame is done.
                System.arraycopy(result, 0, parsedData, copyIndex, result.length);
            }
            parsedOk = true;
        }

        // 只有一个字节数据
        else if (result.length == 1 && parsedData.length > 2 && parsedData[parsedData.length-2] == 'P' && result[0] == 'S') {
            // 复制数据到新数组
            if(copyIndex + result.length<= parsedData.length){
                // This case covers a tail split after the "P", where the lone chunk is the final
                // 'S'.
                System.arraycopy(result, 0, parsedData, copyIndex, result.length);
            }
            copyIndex += result.length;
            parsedOk = true;
        }

        // 中间数据
        else {
            // 复制数据到新数组
            if(copyIndex + result.length<= parsedData.length) {
                // A middle chunk that would run past the frame size is dropped, and copyIndex
                // stays where it was.
                System.arraycopy(result, 0, parsedData, copyIndex, result.length);
                copyIndex += result.length;
            }
        }
        if (parsedOk) {
            // 解析这一帧
            getData(parsedData);
            // Clearing the flag keeps the next chunk from being taken as a finished frame.
            parsedOk = false;
        }
    }

    /**
     * Derives the data length as the length field minus the 7 header bytes and accepts only an
     * array of that length plus 11; a field of 9 gives 2 data bytes and needs a 13-byte array.
     */
    public static void getData(byte[] parsedData) {
        // 判断首尾
        if (parsedData[0] == 'F' && parsedData[1] == 'S' && parsedData[parsedData.length - 2] == 'P' && parsedData[parsedData.length - 1] == 'S') {
            // 获取数据区长度，注意：包含帧头
            byte[] byteLen = {parsedData[6], parsedData[5]};
            int len = bytes2Int(byteLen, 0, 2)-7;

            if(parsedData.length - 11!=len){
                return;
            }

            // Type and code sit right after "FS" and the head byte, and the data starts at index
            // 7.
            byte type = parsedData[2];
            byte code = parsedData[3];

            // 裁剪出data区域
            byte[] msgRealByte = new byte[len];
            System.arraycopy(parsedData, 7, msgRealByte, 0, msgRealByte.length);
        }
    }

    /**
     * 封装数据
     *
     * @return 封装的字节数组
     */
    public static byte[] packData(String head, byte type, byte code, String msg) {

        // String.getBytes() uses the platform default charset, so the data length depends on it.
        byte[] temp = msg.getBytes();// 将消息转为字节
        // The size assumes the head string encodes to exactly one byte: 2 for "FS", 1 head, type,
        // code, 2 length, data, 2 CRC and 2 tail.
        byte[] bbs = new byte[temp.length + 11];// 帧总长度：data所占字节数+11

        // 帧头
        String HEAD = "FS"+head;
        byte[] headByte = HEAD.getBytes();
        int x = 0;
        for (int i = 0; i < headByte.length; i++) {
            bbs[x++] = headByte[i];
        }

        bbs[x++] = type;
        bbs[x++] = code;
        // 数据长度：data长度+7
        bbs[x++] = (byte) (7 + temp.length);
        // Low byte at index 5 and high byte at index 6 match how the parsers read bytes 6 and 5;
        // lengths above 65535 lose their upper bits.
        bbs[x++] = (byte) ((7 + temp.length) >> 8);// 数据长度高字节
        for (int i = 0; i < temp.length; i++) {//设置data区域的数据
            bbs[x++] = temp[i];
        }

        // crc
        byte[] checkByte = mac(bbs);// 计算校验位
        int j = x;
        for (int i = 0; i < checkByte.length; i++) {// 放入校验位
            bbs[j++] = checkByte[i];
        }

        // 帧尾
        String TAIL = "PS";
        byte[] tailByte = TAIL.getBytes();
        for (int i = 0; i < tailByte.length; i++) {
            bbs[j++] = tailByte[i];
        }
        return bbs;
    }

    /**
     * Computes CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001, the
     * CRC-16/MODBUS scheme, over the frame from index 2 and leaves out the last 4 bytes.
     */
    public static byte[] mac(byte[] frame) {
        // 从下标2开始取数据计算校验位，总长度为frame长度 -6
        byte[] msg = new byte[frame.length - 6];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = frame[i + 2];
        }
        int macsrc;
        int n = msg.length, i, j, k;
        macsrc = 65535;// FFFF

        for (i = 0; i < n; i++) {
            macsrc = macsrc ^ (msg[i] & 0xFF);// 异或
            for (j = 0; j < 8; j++) {// 每个字节处理8位
                k = macsrc & 0x01;
                // When the low bit is 1 the shift is followed by XOR with 0xA001; Java ranks >>
                // above ^, so the shift happens first.
                if (k == 1) {
                    macsrc = macsrc >> 1 ^ 0XA001;
                } else {
                    macsrc >>= 1;
                }
            }
        }

        byte[] mb = new byte[2];
        // The high byte comes first, so it lands right after the data.
        mb[0] = (byte) (macsrc >>> 8);// 高8位
        mb[1] = (byte) macsrc;
        return mb;
    }

    /**
     * 16进制字符串转化为 byte数组
     */
    public static byte[] hexTobytes(String hex) {
        // An empty string gives null rather than an empty array.
        if (hex.length() < 1) {
            return null;
        } else {
            byte[] result = new byte[hex.length() / 2];
            int j = 0;
            // Reads two hex digits per step, so "0AFF" gives {0x0A, (byte) 0xFF}. An odd-length
            // string makes the last substring run past the end and throw, and non-hex digits throw
            // NumberFormatException.
            for (int i = 0; i < hex.length(); i = i + 2) {
                int high = Integer.parseInt(hex.substring(i, i + 2), 16);
                result[j++] = (byte) high;
            }
            return result;
        }
    }

    /**
     * byte数组转为16进制字符串
     *
     * @param data 字节数组
     * @return 大写的16进制字符串
     */
    public static String byteToHex(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        int a;
        for (int i = 0; i < data.length; i++) {
            // Masking with 255 maps negative bytes to 128..255, and single digits are padded, so
            // {0x0A, -1} gives "0AFF".
            a = data[i] & 255;
            String hex = Integer.toHexString(a);
            if (hex.length() == 1) {
                stringBuilder.append("0" + hex);
            } else {
                stringBuilder.append(hex);
            }
        }
        return stringBuilder.toString().toUpperCase();

    }
    /**
     * byte转为16进制字符串
     *
     * @param data 字节
     * @return 大写的16进制字符串
     */
    public static String byteToHex(byte data) {
        StringBuilder stringBuilder = new StringBuilder();
        int a;
            // Same padding for one byte: 5 gives "05" and -1 gives "FF".
            a = data & 255;
            String hex = Integer.toHexString(a);
            if (hex.length() == 1) {
                stringBuilder.append("0" + hex);
            } else {
                stringBuilder.append(hex);
            }
        return stringBuilder.toString().toUpperCase();

    }

    /**
     * 将字节数组转为整型（高字节在前）
     *
     * @param bytes 字节数组
     * @param start 起始下标
     * @param len 字节数
     * @return 整型值
     */
    public static int bytes2Int(byte[] bytes, int start, int len) {
        int sum = 0;
        int end = start + len;
        for (int i = start; i < end; i++) {
            int n = ((int) bytes[i]) & 0xff;

            // Each byte is shifted by the count of bytes still to follow, so the first byte is
            // most significant: {0x01, 0x02} gives 258.
            n <<= (--len) * 8;
            sum = n + sum;
        }
        return sum;
    }

    /**
     * A null buffer takes only a chunk of 7 or more bytes that starts with "FS"; any other is
     * dropped. Such a chunk, or one longer than 7 bytes that starts with "FS", restarts the buffer;
     * any other chunk is appended. Frames are handed on only once the buffer holds curFrameDataLen
     * bytes.
     */
    public static void processData(byte[] receivedBytes) {
        // 未收到帧头时，中间数据无处存放
        if (buffer == null && (receivedBytes.length < 7 || receivedBytes[0] != 'F' || receivedBytes[1] != 'S')) {
            return;
        }
        // 判断是否接收到帧头
        if (buffer == null || (receivedBytes.length > 7 && receivedBytes[0] == 'F' && receivedBytes[1] == 'S')) {
            // 帧头，只截取当前帧即可
            buffer = Arrays.copyOf(receivedBytes, receivedBytes.length);
            // 缓存区数据为当前数据，计算当前帧长度，包含帧头
            curFrameDataLen = getFrameDataLength(receivedBytes[6], receivedBytes[5]);
        } else {
            // 中间数据，将数据添加到缓存区，此时buffer不为null
            int len = buffer.length;
            // The buffer grows by copying into a new array for each middle chunk.
            byte[] combinedBytes = Arrays.copyOf(buffer, len + receivedBytes.length);

            System.arraycopy(receivedBytes, 0, combinedBytes, len, receivedBytes.length);
            buffer = combinedBytes;
        }
        // 判断缓存区数据长度是否大于帧长度
        if (buffer.length >= curFrameDataLen) {
            // curFrameDataLen is the whole frame size, so cutting waits until at least one full
            // frame is held.
            checkFrame();
        }
    }

    private static void checkFrame() {
        // 缓存区以帧头开始时，重新计算当前帧长度
        if (buffer.length > 7 && buffer[0] == 'F' && buffer[1] == 'S') {
            // A remainder that does not start with "FS" keeps the previous frame's length.
            curFrameDataLen = getFrameDataLength(buffer[6], buffer[5]);
        }

        // A partial frame stays in buffer, and later chunks are appended until it is complete.
        if (buffer.length < curFrameDataLen) {
            return;
        }

        // 循环一次，获取一帧数据
        curFrameBytes = Arrays.copyOf(buffer, curFrameDataLen);
        // 处理数据
        handleFrameData(curFrameBytes);

        // Each recursion peels one frame off the front: a 30-byte buffer with 13-byte frames
        // handles 13 bytes, then recurses with the other 17.
        int nextDataLen = buffer.length - curFrameDataLen;
        if (nextDataLen > 0) {
            nextBytes = new byte[nextDataLen];
            System.arraycopy(buffer,curFrameDataLen,nextBytes,0,buffer.length-curFrameDataLen);
            // 剩余数据，可能存在多个帧的数据，递归调用进行解析
            buffer = Arrays.copyOf(nextBytes,nextBytes.length);
            checkFrame();
        } else {
            // 所有数据均已解析完成，清空缓存区准备接收下一批数据
            buffer = null;
        }
    }

    /**
     * Passes each frame cut by checkFrame on to printBytes.
     */
    private static void handleFrameData(byte[] frameBytes) {  // 处理一帧数据
        // 判断是否为正确的帧数据
        printBytes(frameBytes);
    }

    private static void printBytes(byte[] frameBytes) {
        // Frames without "FS" at the start and "PS" at the end are skipped.
        if(frameBytes[0] != 'F' || frameBytes[1] != 'S' || frameBytes[frameBytes.length-2] != 'P' || frameBytes[frameBytes.length-1] != 'S'){
            return;
        }

        for (int i = 0; i < frameBytes.length ; i++) {
            String.format("%02X", frameBytes[i]);
        }
    }

    public static int convertFourBytesToInt(byte lowest, byte low, byte high, byte highest) {
        // Little-endian; highest is not masked, but shifting it by 24 keeps only its low 8 bits,
        // so bytes 0x01, 0, 0, 0x80 give the negative 0x80000001.
        return (lowest & 0xFF) | ((low & 0xFF) << 8) | ((high & 0xFF) << 16) | (highest << 24);
    }

    public static long convertFourBytesToUnsignedInt(byte lowest, byte low, byte high, byte highest) {
        // The long cast on the top byte keeps the result non-negative: the same bytes give
        // 2147483649.
        return ((long) (highest & 0xFF) << 24) |
                ((low & 0xFF) << 8) |
                ((high & 0xFF) << 16) |
                (lowest & 0xFF);
    }

    public static int convertTwoBytesToInt(byte low, byte high) {
        // high is sign-extended, so the result is a signed 16-bit value: low 0x00 with high 0xFF
        // gives -256.
        return ((int) low & 0xFF) | (high << 8);
    }

    public static int convertThreeBytesToInt(byte high, byte m, byte low) {
        // Big-endian and unsigned: 0x01, 0x02, 0x03 gives 66051.
        return ((((int)  high & 0xFF) << 16) | ((int)  m  & 0xFF) << 8) | ((int)  low  & 0xFF) ;
    }

    public static int convertTwoBytesToUnsignedInt(byte lowest, byte low) {
        // Both bytes are masked, so 0xFF, 0xFF gives 65535.
        return (lowest & 0xFF) | ((low & 0xFF) << 8);
    }

    /**
     * Returns the whole frame size: the little-endian length field plus 4 for CRC and tail, so b6
     * 0 with b5 9 gives 13.
     */
    private static int getFrameDataLength(byte b6, byte b5) {
        // 将字节数组中的相关部分转换为整型数据长度
        return ((b6 << 8) & 0xFF00) + (b5 & 0xFF)  + 4;
    }
}
