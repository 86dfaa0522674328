package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.meta.annotation.Keep;

/** AMR narrow-band speech: the "#!AMR\n" header, then frames whose sizes the frame type gives. */
@ProvidesTypes(FileType.AMR)
@Keep
public class AmrAnalyzer extends LoopAwareAnalyzer
{
    private static final byte[] amrHeader = { '#', '!', 'A', 'M', 'R', '\n' };
    /** Bytes of speech data after the header byte, by frame type (0-15); -1 for none valid. */
    private static final int[] frameSizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1, -1, -1, -1, -1, 0 };

    public AmrAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    { return detectSignature(amrHeader, curBuf, offset, toFill, FileType.AMR, 50L << 20); }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());
        long position = amrHeader.length;
        in.seek(position);
        int frames = 0;
        for (int header; (header = in.read()) >= 0; frames++)
        {
            int size = frameSizes[(header >> 3) & 0x0f];
            // A frame header has its padding bits clear; anything else ends the file.
            if (size < 0 || (header & 0x83) != 0) break;
            position += 1 + size;
            in.seek(position);
        }
        analyzed.setSize(position);
        return frames > 0;
    }
}
