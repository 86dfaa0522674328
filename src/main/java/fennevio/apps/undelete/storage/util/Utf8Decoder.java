/*
 * Decodes modified UTF-8 of one, two or three bytes per character into the scratch array out. out
 * needs at least length chars, since each byte gives at most one char. A lead byte of 0xF0 or
 * above, or a stray continuation byte, throws.
 */
package fennevio.apps.undelete.storage.util;

import java.io.UTFDataFormatException;

/** Decodes modified UTF-8, as DataInput.readUTF writes it. */
public final class Utf8Decoder {
    private Utf8Decoder() {
    }

    /** Decodes {@code length} bytes of {@code in} from {@code offset}, using {@code out} as scratch. */
    public static String decode(byte[] in, char[] out, int offset, int length) throws UTFDataFormatException {
        int count = 0, s = offset, end = offset + length;
        while (s < end) {
            int a = in[s++] & 0xff;
            if (a < 0x80) {
                out[count++] = (char) a;
            } else if ((a & 0xe0) == 0xc0) {
                // A two-byte lead byte at the very end of the range counts as truncated.
                if (s >= end) throw new UTFDataFormatException("bad second byte at " + s);
                int b = in[s++] & 0xff;
                if ((b & 0xc0) != 0x80) throw new UTFDataFormatException("bad second byte at " + (s - 1));
                // C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. Modified UTF-8's C0 80 gives 0, the
                // encoding of NUL.
                out[count++] = (char) (((a & 0x1f) << 6) | (b & 0x3f));
            } else if ((a & 0xf0) == 0xe0) {
                // Both continuation bytes must lie before end, so s + 1 must be below end.
                if (s + 1 >= end) throw new UTFDataFormatException("bad third byte at " + (s + 1));
                int b = in[s++] & 0xff, c = in[s++] & 0xff;
                if ((b & 0xc0) != 0x80 || (c & 0xc0) != 0x80) throw new UTFDataFormatException("bad byte at " + (s - 2));
                out[count++] = (char) (((a & 0x0f) << 12) | ((b & 0x3f) << 6) | (c & 0x3f));
            } else {
                throw new UTFDataFormatException("bad byte at " + (s - 1));
            }
        }
        // Only the first count chars of out are used; any chars after them are ignored.
        return new String(out, 0, count);
    }
}
