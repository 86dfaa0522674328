/*
 * Checks VarintReader.readVarint on buffers built from int lists. It covers one-, two- and
 * three-byte varints and one cut off after its first byte.
 */
package fennevio.apps.undelete.storage.sqlite;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import org.junit.Test;

public class VarintReaderTest {
    /**
     * Narrows each int to a byte, so 0x81 and other values above 127 become negative bytes with
     * the same bit pattern.
     */
    private static VarintReader.VarintResult read(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return VarintReader.readVarint(ByteBuffer.wrap(b));
    }

    @Test
    public void readsVarintsOfOneToThreeBytesAndRejectsATruncatedOne() throws Exception {
        assertEquals(5, read(0x05).value);
        // 0x81 has its high bit set, so another byte follows. 1 shifted left by seven bits, plus
        // 0, gives 128.
        assertEquals(128, read(0x81, 0x00).value);
        // rowid 16384 and above take three bytes
        VarintReader.VarintResult r = read(0x81, 0x80, 0x00);
        assertEquals(16384, r.value);
        assertEquals(3, r.length);
        // A lone byte whose high bit asks for more is reported with length 0, not as a one-byte
        // value.
        assertEquals(0, read(0x81).length);
    }
}
