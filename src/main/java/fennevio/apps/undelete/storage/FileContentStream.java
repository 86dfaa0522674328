/*
 * Exposes a window of a local file as a SeekableInputStream: length bytes starting at a byte
 * offset. Both read methods seek the RandomAccessFile to offset plus a window-relative position,
 * stop at length and raise highWater to the furthest byte reached.
 */
package fennevio.apps.undelete.storage;

import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileContentStream extends SeekableInputStream {
    private Long offset;
    private RandomAccessFile file;

    /**
     * If the file cannot be opened, file stays null and every later read throws IOException.
     */
    public FileContentStream(File file, Long offset, Long len) {
        try {
            this.file = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
        }
        this.length = len;
        this.offset = offset;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size)
            throws IOException {
        if (file == null)
            throw new IOException("raf=null!");
        // position is relative to offset, and reading stops at length. readAt leaves the
        // stream's own position unchanged.
        if (position >= length) return -1;
        // Clamps the request to the window: with length 100, position 90 and size 32, only 10
        // bytes are asked for.
        size = (int) Math.min(size, length - position);
        file.seek(this.offset + position);
        final int n = file.read(buffer, offset, size);
        // A -1 result counts as zero bytes, so highWater only grows by bytes actually read.
        highWater = Math.max(highWater, position + Math.max(n, 0));
        return n;
    }

    @Override
    public void close() throws IOException {
        if (file != null) file.close();
    }

    @Override
    public int read() throws IOException {
        if (file == null)
            throw new IOException("raf=null!");
        if (position >= length) return -1;
        file.seek(offset + position++);
        highWater = Math.max(highWater, position);
        return file.read();
    }
}
