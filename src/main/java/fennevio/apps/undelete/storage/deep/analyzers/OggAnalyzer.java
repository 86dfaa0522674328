/*
 * Recognises Ogg streams and sizes them by walking their packets. detect checks the page pattern
 * at the offset and marks the entry OGM when a Theora header follows. analyze first parses the
 * stream for Vorbis comments, then rewinds and reads packets up to the end-of-stream flag, taking
 * the stream's high-water mark as the size. Finally it copies artist, title and album into
 * attributes and into the entry's name.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.util.StringUtils;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.gagravarr.vorbis.VorbisFile;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.OGG, FileType.OGM })
@Keep
public class OggAnalyzer extends LoopAwareAnalyzer
{
    private static byte[] oggMagic = { 'O', 'g', 'g', 'S' };
    private static byte[] theoraMagic = { (byte)0x80, 't', 'h', 'e', 'o', 'r', 'a' };

    public OggAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry maybe, byte[] curBuf, int offset) throws Exception
    {
        boolean detected = false;

        if (matchesAt(oggMagic, curBuf, offset))
        {
            maybe.setFileType(FileType.OGG);
            // 250 × 1024 × 1024 = 262,144,000 bytes stored as the bound for this entry.
            maybe.setDateModified(250 * 1024 * 1024);

            // Offset 28 is where the first packet starts when the first page's 27-byte header is
            // followed by a one-byte segment table.
            if (matchesAt(theoraMagic, curBuf, offset + 28))
                maybe.setFileType(FileType.OGM);

            detected = true;
        }
        return detected;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        long quickSize = 0;

        SeekableInputStream i = analyzed.openStream(analyzed.getVolume());

        VorbisFile info = new VorbisFile(new OggFile(i));
        // VorbisFile has already read from the stream, so it is rewound before a second OggFile
        // walks the packets from the start.
        i.seek(0);

        OggFile oi = new OggFile(i);
        OggPacketReader opr = oi.getPacketReader();

        // walk the packets up to the end of stream; the furthest read position is the size
        OggPacket op = opr.getNextPacket();
        try
        {
            // Stops at a null packet or one flagged end-of-stream; if the very first packet is
            // either, quickSize stays 0.
            while (op != null && !op.isEndOfStream())
            {
                op = opr.getNextPacket();
                // The high-water mark is the furthest byte read so far, so it follows the end of
                // the last packet read. An exception during the walk keeps the last value
                // recorded.
                quickSize = i.getHighWater();
            }
        }
        catch (Exception ignored)
        {
        }

        analyzed.setSize(quickSize);

        if (info.getComment() != null)
        {
            StringBuilder sb = new StringBuilder();
            analyzed.getAttributes().putAttribute(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, info.getComment().getArtist());
            analyzed.getAttributes().putAttribute(FileType.MetadataTag.TITLE, R.string.meta_key_title, info.getComment().getTitle());
            analyzed.getAttributes().putAttribute(FileType.MetadataTag.ALBUM, R.string.meta_key_album, info.getComment().getAlbum());
            StringUtils.appendJoined(sb, " - ", info.getComment().getArtist(), info.getComment().getAlbum(), info.getComment().getTitle());
            // The joined name is set whenever a comment header exists, even if none of the three
            // fields had text.
            analyzed.setName(sb.toString());
        }

        return true;
    }
}
