package net.archive.zip;

import fennevio.apps.undelete.storage.StorageEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.jazzlib.ZipFile;

/** A found entry read as a zip file: its bytes are copied to a file named name, deleted on close unless kept. */
public class EntryZipFile extends ZipFile {
    public EntryZipFile(StorageEntry entry, String name, boolean keep) throws IOException {
        super(copyOf(entry, name), keep ? OPEN_READ : OPEN_READ | OPEN_DELETE);
    }

    private static File copyOf(StorageEntry entry, String name) throws IOException {
        File copy = File.createTempFile("entry", name);
        try (InputStream in = entry.openStream(entry.getVolume2()); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[64 * 1024];
            long left = entry.getSize() > 0 ? entry.getSize() : Long.MAX_VALUE;
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) out.write(buffer, 0, n);
        }
        return copy;
    }
}
