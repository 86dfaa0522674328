/*
 * Detects files that start with an XML prolog or a UTF-8 byte-order mark. detect types the entry
 * and stores 10 MiB in the date-modified slot. analyze reads from the start of the entry and
 * counts bytes until a NUL or the end of the stream, using that count as the size.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.meta.annotation.Keep;

/**
 * Plain-text files that announce themselves: XML by its prolog, text by the UTF-8 byte-order
 * mark. They end at the first NUL byte.
 */
@ProvidesTypes({ FileType.XML, FileType.TXT })
@Keep
public class RawAnalyzer extends LoopAwareAnalyzer
{
    private static final byte[] xmlProlog = { '<', '?', 'x', 'm', 'l', ' ' };
    private static final byte[] utf8Mark = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

    public RawAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        // The XML prolog is tested first, so a file that starts with it is typed XML rather than
        // TXT.
        if (matchesAt(xmlProlog, curBuf, offset)) toFill.setFileType(FileType.XML);
        else if (matchesAt(utf8Mark, curBuf, offset)) toFill.setFileType(FileType.TXT);
        else return false;
        // 10L << 20 is 10,485,760, the value detectSignature's callers put in this slot.
        toFill.setDateModified(10L << 20);
        return true;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());
        long size = 0;
        // read returns 0 for a NUL and -1 at the end of the stream; both stop the count. A first
        // byte of 0 gives size 0.
        for (int b; (b = in.read()) > 0; ) size++;
        analyzed.setSize(size);
        return size > 0;
    }
}
