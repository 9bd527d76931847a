package miveren.hlibs.android.arrays;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Framing of the LAN messages: a 5-byte header holding the data's length (big-endian) followed by
 * the data itself.
 */
public class ByteUlts {
    /**
     * Five bytes hold lengths up to 2^40 - 1, though getLenght returns them as an int.
     */
    private static final int HEADER_SIZE = 5;

    public static byte[] packagesByte(byte[] data) {
        byte[] packet = new byte[HEADER_SIZE + data.length];
        long len = data.length;
        // The lowest byte is written last: a length of 300 gives 00 00 00 01 2C.
        for (int i = HEADER_SIZE - 1; i >= 0; i--) {
            packet[i] = (byte) (len & 0xff);
            len >>= 8;
        }
        System.arraycopy(data, 0, packet, HEADER_SIZE, data.length);
        return packet;
    }

    /**
     * Length of the data that follows the header; only the first 5 bytes are read.
     */
    public static int getLenght(byte[] header) {
        long len = 0;
        for (int i = 0; i < HEADER_SIZE; i++) {
            // The mask keeps each byte unsigned; without it bytes of 0x80 and up would sign-extend
            // into len.
            len = (len << 8) | (header[i] & 0xff);
        }
        return (int) len;
    }

    /**
     * The data of a packet (header included), as long as the header says; trailing bytes, such as
     * the rest of a receive buffer, are left out.
     */
    public static byte[] unpackageByte(byte[] packet) {
        // A header claiming more than the packet holds gives trailing zeros, since copyOfRange
        // pads past the end.
        return Arrays.copyOfRange(packet, HEADER_SIZE, HEADER_SIZE + getLenght(packet));
    }

    /**
     * Malformed UTF-8 is replaced with U+FFFD, not rejected.
     */
    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
