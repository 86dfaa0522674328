/*
 * Recognises PDF data by its header bytes and sizes it by scanning backwards for the end-of-file
 * marker. The scan starts below whichever is smaller: the bound detect stored (10 × 1024 × 1024 =
 * 10,485,760 bytes) or the stream length.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.PDF })
@Keep
public class PdfAnalyzer extends LoopAwareAnalyzer
{
    private static final byte[] pdfHeader = new byte[] { 0x25, 0x50, 0x44, 0x46, 0x2d, 0x31 };
    private static final byte[] eofMarker = new byte[] { 0x25, 0x45, 0x4f, 0x46 };
    private static final byte[] xrefMarker = new byte[] { 0x0d, 0x78, 0x72, 0x65, 0x66, 0x0d, 0x0a };

    public PdfAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        boolean detected = false;

        if (matchesAt(pdfHeader, curBuf, offset))
        {
            toFill.setFileType(FileType.PDF);
            toFill.setDateModified(10 * 1024 * 1024);
            detected = true;
        }
        return detected;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        boolean found = false;

        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());

        byte[] shortBuff = new byte[eofMarker.length];

        // Starts at the last position where a whole four-byte marker fits inside that limit; the
        // loop stops before position 0, so a marker at the very start is never checked.
        long curPos = Math.min(analyzed.getDateModified(), in.getLength()) - eofMarker.length;

        // search backwards for EOF marker
        while (curPos > 0)
        {
            in.seek(curPos);
            in.read(shortBuff);

            // Each step seeks again and reads four bytes, moving back one byte at a time, so the
            // cost grows with the distance between the limit and the marker.
            if (matchesAt(eofMarker, shortBuff, 0))
            {
                // Two bytes past the marker are kept for the line ending after it. Example: a
                // marker at 1000 gives a size of 1000 + 4 + 2 = 1006.
                analyzed.setSize(curPos + eofMarker.length + 2);
                found = true;
                break;
            }

            --curPos;
        }
        return found;
    }
}
