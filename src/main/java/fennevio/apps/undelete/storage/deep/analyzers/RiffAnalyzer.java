package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.util.ByteCodec;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.nio.ByteOrder;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.WAV, FileType.AVI })
@Keep
public class RiffAnalyzer extends LoopAwareAnalyzer
{
    private static final byte[] riffMarker = new byte[] { 0x52, 0x49, 0x46, 0x46 };
    private static final byte[] waveMarker = new byte[] { 0x57, 0x41, 0x56, 0x45 };
    private static final byte[] aviMarker = new byte[] { 0x41, 0x56, 0x49 };

    public RiffAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        boolean detected = false;

        // The form type follows the 4-byte RIFF id and the 4-byte length, so it is 8 bytes on.
        if (matchesAt(riffMarker, curBuf, offset))
        {
            if (matchesAt(waveMarker, curBuf, offset + 8))
            {
                toFill.setDateModified(250 * 1024 * 1024);
                toFill.setFileType(FileType.WAV);
            }
            else if (matchesAt(aviMarker, curBuf, offset + 8))
            {
                toFill.setDateModified(500 * 1024 * 1024);
                toFill.setFileType(FileType.AVI);
            }
            else
                toFill.setFileType(FileType.WAV);
            detected = true;
        }
        return detected;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        boolean found = false;

        // The length field 4 bytes on (little-endian) leaves out the 8-byte id and length header.
        // Example: a field of 1000 gives a size of 1008. A sum that wraps to negative is rejected
        // by size > 0.
        int size = ByteCodec.readInt(buff, offset + 4, ByteOrder.LITTLE_ENDIAN) + 8;

        // The size must be below the bound set in detect(): 250 MB for WAV, 500 MB for AVI.
        if ((size > 0) && (size < analyzed.getDateModified()))
        {
            analyzed.setSize(size);
            found = true;
        }

        return found;
    }
}
