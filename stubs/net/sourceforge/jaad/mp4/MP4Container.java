/*
 * Stand-in for the JAAD MP4 parser (not served): reads the top-level boxes of an ISO media stream
 * (skipping media data) until the stream ends or bytes follow that are no box, and builds the
 * movie from moov: its header (mvhd), its tracks' handlers (hdlr) and tags (ilst).
 */
package net.sourceforge.jaad.mp4;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.boxes.Box;
import net.sourceforge.jaad.mp4.boxes.impl.ChunkOffsetBox;

/**
 * Unlike JAAD, which parses many box types into their own box classes, this stub makes a plain Box
 * for every type except stco and co64. Along the way it reads only the movie header, the track
 * handler types and text tags.
 */
public class MP4Container {
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "udta", "edts", "dinf", "ilst");
    private static final long MAC_EPOCH_OFFSET = 2082844800L;

    private final DataInputStream in;
    private final List<Box> boxes = new ArrayList<>();
    private Movie movie;

    public MP4Container(InputStream stream) throws IOException {
        in = new DataInputStream(stream);
        while (true) {
            if (stream.markSupported()) stream.mark(16);
            long size;
            String type;
            try {
                size = in.readInt() & 0xffffffffL;
                type = fourcc(in.readInt());
            } catch (EOFException e) {
                break;
            }
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            if (!isBoxType(type) || (size != 0 && size < header)) {
                if (stream.markSupported()) stream.reset();
                break;
            }
            boxes.add(readBox(type, size - header, null));
            if (size == 0) break;
        }
        if (boxes.isEmpty() || !"ftyp".equals(boxes.get(0).toString())) throw new IOException("not an MP4 stream");
    }

    public List<Box> getBoxes() {
        return boxes;
    }

    /** The movie that moov describes; null if there is none. */
    public Movie getMovie() {
        return movie;
    }

    private Box readBox(String type, long length, String handler) throws IOException {
        long code = code(type);
        if (type.equals("moov")) movie = new Movie();
        if (type.equals("stco") || type.equals("co64")) {
            in.readInt();
            long[] chunks = new long[in.readInt()];
            for (int i = 0; i < chunks.length; i++) chunks[i] = type.equals("co64") ? in.readLong() : in.readInt() & 0xffffffffL;
            skip(length - 8 - (long) chunks.length * (type.equals("co64") ? 8 : 4));
            return new ChunkOffsetBox(code, chunks);
        }
        Box box = new Box(code);
        if (CONTAINERS.contains(type) || type.equals("meta")) {
            if (type.equals("meta")) {
                in.readInt();
                length -= 4;
            }
            while (length >= 8) {
                long size = in.readInt() & 0xffffffffL;
                String child = fourcc(in.readInt());
                if (size < 8 || size > length) throw new IOException("bad box " + child);
                box.addChild(readBox(child, size - 8, type.equals("ilst") ? child : handler));
                length -= size;
            }
            skip(length);
        } else if (type.equals("mvhd") && movie != null) {
            int version = in.readInt() >>> 24;
            long created = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
            skip(version == 1 ? 8 : 4);
            long timescale = in.readInt() & 0xffffffffL;
            long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
            movie.setHeader(new Date((created - MAC_EPOCH_OFFSET) * 1000), timescale > 0 ? (double) duration / timescale : 0);
            skip(length - (version == 1 ? 32 : 20));
        } else if (type.equals("hdlr") && movie != null) {
            in.readInt();
            in.readInt();
            movie.addTrack(fourcc(in.readInt()));
            skip(length - 12);
        } else if (type.equals("data") && handler != null && movie != null && length >= 8) {
            in.readLong();
            byte[] text = new byte[(int) (length - 8)];
            in.readFully(text);
            movie.setTag(handler, new String(text, StandardCharsets.UTF_8));
        } else {
            skip(length);
        }
        return box;
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static boolean isBoxType(String type) {
        for (char c : type.toCharArray()) if ((c < 0x20 || c > 0x7e) && c != '\u00a9') return false;
        return true;
    }

    private static String fourcc(int value) {
        return new String(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value}, StandardCharsets.ISO_8859_1);
    }

    private static long code(String type) {
        byte[] bytes = type.getBytes(StandardCharsets.ISO_8859_1);
        return ((bytes[0] & 0xffL) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }
}
