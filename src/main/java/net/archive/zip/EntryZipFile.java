package net.archive.zip;

import fennevio.apps.undelete.storage.StorageEntry;

import java.io.IOException;

import net.sf.jazzlib.ZipFile;

/** A found entry read as a zip file: its bytes are copied to a file named name, deleted on close unless kept. */
public class EntryZipFile extends ZipFile {
    public EntryZipFile(StorageEntry entry, String name, boolean keep) throws IOException {
        super(entry.copyToTempFile(name, null), keep ? OPEN_READ : OPEN_READ | OPEN_DELETE);
    }
}
