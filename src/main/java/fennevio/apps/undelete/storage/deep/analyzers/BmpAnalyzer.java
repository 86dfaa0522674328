/*
 * Detects BMP files from their header. detect checks "BM" and an info-header size from a known
 * set, then puts the header's file-size field in the entry's date-modified slot. analyze reads
 * that value back as the size.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.ByteCodec;

import java.nio.ByteOrder;

import tiny.lib.misc.meta.annotation.Keep;

/** Windows bitmaps: "BM", the file size, and a known info-header size at byte 14. */
@ProvidesTypes(FileType.BMP)
@Keep
public class BmpAnalyzer extends FileAnalyzer
{
    private static final byte[] bmpHeader = { 'B', 'M' };

    public BmpAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        // toInt at offset 14 reads 4 bytes, so 18 bytes from the offset must be present.
        if (!matchesAt(bmpHeader, curBuf, offset) || offset + 18 > curBuf.length) return false;
        int infoSize = ByteCodec.toInt(curBuf, offset + 14, ByteOrder.LITTLE_ENDIAN);
        if (infoSize != 12 && infoSize != 40 && infoSize != 52 && infoSize != 56 && infoSize != 108 && infoSize != 124) return false;
        toFill.setFileType(FileType.BMP);
        // The mask reads the field as unsigned: 0x80000000 becomes 2147483648, not a negative
        // number.
        toFill.setDateModified(ByteCodec.toInt(curBuf, offset + 2, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL);
        return true;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        long size = analyzed.getDateModified();
        analyzed.setSize(size);
        // 26 is 14 header bytes plus the smallest info header of 12; a declared size at or below
        // that is rejected.
        return size > 26;
    }
}
