/*
 * Decodes base-128 varints from a ByteBuffer: each byte adds 7 bits, most significant group first,
 * and a byte with its high bit clear ends the number. Each result carries the decoded value and
 * the number of bytes read.
 */
package fennevio.apps.undelete.storage.sqlite;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class VarintReader {

    /**
     * Sentinel with value -1 and length 0; callers test for length 0 or a negative value.
     */
    public static final VarintResult INVALID = new VarintResult(-1, 0);

    private VarintReader() {
    }

    /** Reads a variable-length integer; returns INVALID when the buffer runs out. */
    public static VarintReader.VarintResult readVarint(ByteBuffer buffer) throws IOException {
        long result = 0;
        int i = 0;
        int shift = 0;

        while (true) {
            try {
                int next = buffer.get();
                // Example: bytes 0x81 0x00 give 1 after the first byte, then (1 << 7) | 0 = 128
                // with length 2.
                result = (next & 127) | result << 7;
                ++i;
                // The signed byte is widened to int, but bit 7 still holds the continuation flag.
                if ((next & 128) == 0) {
                    return new VarintResult(result, i);
                }

            } catch (Exception e) {
                // Running out of bytes in the middle of a number also yields INVALID, and the
                // buffer is left at its limit.
                return INVALID;
            }

            shift += 7;
        }
    }

    public static class VarintResult {

        public long value;

        public int length;


        public VarintResult(long value, int length) {
            this.value = value;
            this.length = length;
        }


        @Override
        public String toString() {
            return String.format("{[%s]: %s}", length, value);
        }
    }
}
