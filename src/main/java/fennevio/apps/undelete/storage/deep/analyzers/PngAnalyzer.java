/*
 * Recognises PNG, MNG and JNG data by their eight-byte signatures and measures a PNG by decoding
 * it. detect sets the type and a 10 × 1024 × 1024 byte bound. analyze reads the image header and
 * continues only when width and height are positive. It then reads the remaining chunks and rows,
 * takes the stream's high-water mark as the size, records the dimensions and hands the rewound
 * stream to extractMetadata.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import lib.png.decoder.core.PngImageInfo;
import lib.png.decoder.core.PngStreamReader;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.Locale;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.PNG, FileType.MNG, FileType.JNG })
@Keep
public class PngAnalyzer extends ImageAnalyzer
{
    private static byte[] pngSignature = new byte[] { (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    private static byte[] mngSignature = new byte[] { (byte)0x8A, 0x4D, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    private static byte[] jngSignature = new byte[] { (byte)0x8B, 0x4A, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

    public PngAnalyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        // Starts true and is cleared only when none of the three signatures matches.
        boolean detected = true;

        if (matchesAt(pngSignature, curBuf, offset))
        {
            toFill.setFileType(FileType.PNG);
            toFill.setDateModified(10 * 1024 * 1024);
        }
        else if (matchesAt(mngSignature, curBuf, offset))
        {
            toFill.setFileType(FileType.MNG);
            toFill.setDateModified(10 * 1024 * 1024);
        }
        else if (matchesAt(jngSignature, curBuf, offset))
        {
            toFill.setFileType(FileType.JNG);
            toFill.setDateModified(10 * 1024 * 1024);
        }
        else
        { detected = false; }

        return detected;
    }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        boolean found = true;

        SeekableInputStream i = analyzed.openStream(analyzed.getVolume());

        PngStreamReader pngr = new PngStreamReader(i);
        PngImageInfo info = pngr.readImageInfo();

        // A missing header or a zero dimension rejects the entry before any further decoding.
        if ((info != null) && (info.width > 0) && (info.height > 0))
        {
            // Chunks before the image data, then the rows, then the chunks after them are read in
            // this order to drive the stream to the end of the image; the furthest byte reached
            // becomes the size.
            pngr.readChunks();
            pngr.readRows();
            pngr.readChunks();

            analyzed.setSize(i.getHighWater());

            analyzed.getAttributes().putAttribute(FileType.MetadataTag.WIDTH, R.string.meta_key_width, pngr.imageInfo.width);
            analyzed.getAttributes().putAttribute(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, pngr.imageInfo.height);
            // Example: a 640 by 480 image gives "640x480".
            analyzed.getAttributes().putAttribute(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
                    String.format(Locale.getDefault(), "%sx%s", pngr.imageInfo.width, pngr.imageInfo.height));

            // Rewound because decoding left the stream at the end of the image; extractMetadata
            // receives it positioned at byte 0.
            i.seek(0);
            extractMetadata(analyzed, i);
        }
        else
        { found = false; }

        return found;
    }
}
