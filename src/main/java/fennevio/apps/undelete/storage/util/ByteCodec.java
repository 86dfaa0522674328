/*
 * Reads integers of fixed width by wrapping the array at an offset and applying a byte order.
 * ByteBuffer.wrap throws IndexOutOfBoundsException when fewer than 4, 8 or 2 bytes remain.
 */
package fennevio.apps.undelete.storage.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads fixed-size integers from a byte array in a given byte order. */
public final class ByteCodec {
    private ByteCodec() {
    }

    public static int toInt(byte[] data, int offset, ByteOrder order) {
        // The bytes 01 00 00 00 give 1 in little-endian order and 16777216 in big-endian order.
        return ByteBuffer.wrap(data, offset, 4).order(order).getInt();
    }

    public static int readInt(byte[] data, int offset, ByteOrder order) {
        // Same result as toInt.
        return toInt(data, offset, order);
    }

    public static long toLong(byte[] data, int offset, ByteOrder order) {
        return ByteBuffer.wrap(data, offset, 8).order(order).getLong();
    }

    public static short toShort(byte[] data, int offset, ByteOrder order) {
        return ByteBuffer.wrap(data, offset, 2).order(order).getShort();
    }
}
