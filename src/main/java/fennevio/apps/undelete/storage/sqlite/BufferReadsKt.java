/*
 * Reads unsigned one- and two-byte values at a ByteBuffer's position, in the buffer's byte order.
 * Masking turns the bytes FF FF into 65535, not -1.
 */
package fennevio.apps.undelete.storage.sqlite;

import java.nio.ByteBuffer;

public final class BufferReadsKt {

    public static final int readUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }

    public static final int readUnsignedByte(ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

}
