package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.meta.annotation.Keep;

/**
 * FLAC: "fLaC", its metadata blocks, then audio frames, each starting with the sync code
 * 0xFFF8; the file ends where the frames stop.
 */
@ProvidesTypes(FileType.FLAC)
@Keep
public class FlacAnalyzer extends LoopAwareAnalyzer
{
    private static final byte[] flacHeader = { 'f', 'L', 'a', 'C' };

    public FlacAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    { return detectSignature(flacHeader, curBuf, offset, toFill, FileType.FLAC, 250L << 20); }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());
        long position = flacHeader.length;
        byte[] header = new byte[4];
        // Metadata blocks: a last-block flag and type, then a 24-bit length. The first block is
        // STREAMINFO, whose bytes 4-6 give the largest frame.
        boolean last = false;
        long maxFrame = 0;
        while (!last)
        {
            in.seek(position);
            if (in.read(header) != 4) return false;
            last = (header[0] & 0x80) != 0;
            if (position == flacHeader.length)
            {
                in.skipBytes(4);
                maxFrame = ((in.read() & 0xff) << 16) | ((in.read() & 0xff) << 8) | (in.read() & 0xff);
            }
            position += 4 + (((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff));
        }
        if (maxFrame <= 0) maxFrame = 1 << 20;
        // Frames follow each other; the file ends where no sync code follows within a frame.
        in.seek(position);
        long end = position;
        int previous = -1;
        for (int b; (b = in.read()) >= 0 && in.getCurrentPosition() - end <= maxFrame; previous = b)
        {
            if (previous == 0xff && (b & 0xfe) == 0xf8) end = in.getCurrentPosition() - 2;
        }
        end = Math.min(in.getCurrentPosition(), end + maxFrame);
        analyzed.setSize(Math.max(end, position));
        return true;
    }
}
