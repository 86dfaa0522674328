/*
 * Stand-in for the PNG stream reader (not served): reads a PNG, MNG or JNG stream chunk by chunk,
 * checking each chunk's CRC; the rows are the IDAT chunks, inflated to check that the image data
 * is whole.
 */
package lib.png.decoder.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PngStreamReader {
    public PngImageInfo imageInfo;
    private final DataInputStream in;
    private String pendingType;
    private byte[] pendingData;
    private boolean ended;

    public PngStreamReader(InputStream stream) {
        in = new DataInputStream(stream);
    }

    /** Reads the signature and the header chunk; null if the stream is no image of these kinds. */
    public PngImageInfo readImageInfo() throws IOException {
        in.readLong();
        if (!nextChunk() || !(pendingType.equals("IHDR") || pendingType.equals("MHDR") || pendingType.equals("JHDR"))) return null;
        DataInputStream header = new DataInputStream(new java.io.ByteArrayInputStream(pendingData));
        imageInfo = new PngImageInfo(header.readInt(), header.readInt());
        pendingType = null;
        return imageInfo;
    }

    /** Reads chunks up to the image data, or to the end chunk (read too). */
    public void readChunks() throws IOException {
        while (!ended && (pendingType != null || nextChunk())) {
            if (pendingType.equals("IDAT")) return;
            if (pendingType.equals("IEND") || pendingType.equals("MEND")) ended = true;
            pendingType = null;
        }
    }

    /** Reads the image data chunks and inflates them: they must hold the whole compressed image. */
    public void readRows() throws IOException {
        Inflater inflater = new Inflater();
        byte[] rows = new byte[64 * 1024];
        try {
            while (pendingType != null && pendingType.equals("IDAT")) {
                inflater.setInput(pendingData);
                while (!inflater.needsInput() && !inflater.finished()) inflater.inflate(rows);
                pendingType = null;
                if (!nextChunk()) break;
            }
            if (!inflater.finished()) throw new IOException("image data cut short");
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    private boolean nextChunk() throws IOException {
        int length = in.readInt();
        byte[] type = new byte[4];
        in.readFully(type);
        for (byte b : type) if (!Character.isLetter(b)) throw new IOException("not a chunk");
        if (length < 0 || length > (16 << 20)) throw new IOException("chunk too long");
        byte[] data = new byte[length];
        in.readFully(data);
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        if ((int) crc.getValue() != in.readInt()) throw new IOException("bad chunk CRC");
        pendingType = new String(type, "ISO-8859-1");
        pendingData = data;
        return true;
    }
}
