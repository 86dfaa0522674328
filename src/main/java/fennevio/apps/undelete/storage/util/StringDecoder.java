/*
 * Turns a byte range into text with a named charset. The length is clamped to the bytes that
 * remain.
 */
package fennevio.apps.undelete.storage.util;

import java.nio.charset.Charset;

/** Bytes of a found file to text. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String defaultEncoding() {
        return "UTF-8";
    }

    public static String decode(String encoding, byte[] bytes, int offset, int length) {
        // A 10-byte array with offset 8 and length 5 decodes only 2 bytes.
        return new String(bytes, offset, Math.max(0, Math.min(length, bytes.length - offset)), Charset.forName(encoding));
    }
}
