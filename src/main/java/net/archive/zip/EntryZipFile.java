package net.archive.zip;

import fennevio.apps.undelete.storage.StorageEntry;

import java.io.File;
import java.io.IOException;

import net.sf.jazzlib.ZipFile;

/** A found entry read as a zip file: its bytes are copied to a file named name, deleted on close unless kept. */
public class EntryZipFile extends ZipFile {
    private final File copy;
    private final boolean keep;

    public EntryZipFile(StorageEntry entry, String name, boolean keep) throws IOException {
        this(entry.copyToTempFile(name, null), keep);
    }

    private EntryZipFile(File copy, boolean keep) throws IOException {
        super(copy, OPEN_READ);
        this.copy = copy;
        this.keep = keep;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (!keep) copy.delete();
    }
}
