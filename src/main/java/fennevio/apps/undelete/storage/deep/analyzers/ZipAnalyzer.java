/*
 * Recognises ZIP archives by the local-header signature, then walks the archive to find where it
 * ends and which container format it holds. detect marks the entry as ZIP. analyze runs under
 * LoopAwareAnalyzer's timeout and reads every entry header through ZipInputStream, collecting the
 * entries and the mimetype text. It then searches for the end-of-central-directory record to set
 * the size, and hands the entry list to detectFileType. For EPUB, parseEpubMetadata reopens the
 * entry as a zip file to read the title and author.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.RemoteException;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;
import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.StringDecoder;
import net.archive.zip.EntryZipFile;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotation.Keep;
import tiny.lib.misc.text.StringUtils;
import tiny.lib.misc.util.collections.SimpleList;
import tiny.lib.root.RootHelper;

@ProvidesTypes({
        FileType.ZIP,
        FileType.APK,
        FileType.EPUB,
        FileType.SXC,
        FileType.SXD, FileType.SXI, FileType.SXW,
        FileType.ODT,
        FileType.ODG, FileType.ODS, FileType.ODP,
        FileType.DOCX, FileType.XLSX, FileType.PPTX,
        FileType.JAR })
@Keep
public class ZipAnalyzer extends LoopAwareAnalyzer {
    // Created by the first ZipAnalyzer constructed and kept for all later instances.
    private static RootHelper  sharedHelper;

    private static final byte[] localHeaderSignature        = { 0x50, 0x4b, 0x03, 0x04 },
                                altLocalHeaderSignature    = { 0x50, 0x4b, 0x03, 0x04 },
                                endOfCentralDirSignature   = { 0x50, 0x4b, 0x05, 0x06 };

    public ZipAnalyzer(Context context) {
        super(context);

        if (sharedHelper == null)
            sharedHelper = new RootHelper(context);
    }

    @Override
    public boolean detect(StorageEntry entry, byte[] buffer, int offset) throws Exception {
        // Only the four bytes at the offset are checked.
        if (matchesAt(localHeaderSignature, buffer, offset) ||
            matchesAt(altLocalHeaderSignature, buffer, offset))
        {
            entry.setFileType(FileType.ZIP);
            entry.setDateModified(200L << 20);

            return true;
        }

        return false;
    }

    @Override
    protected boolean accepts(FileType current, FileType typeHint) {
        // Returns true only for entries whose current type is ZIP, whatever the hint.
        return current == FileType.ZIP;
    }

    @Override
    public boolean analyze(StorageEntry entry, byte[] buffer, int offset) throws Exception {
        SeekableInputStream me = entry.openStream(entry.getVolume());
        ZipInputStream zipStream = new ZipInputStream(me);

        SimpleList<ZipEntry> entries = new SimpleList<>();

        long totalSize = 0L;
        ZipEntry nextEntry;

        String mimeType = null;

        try {
            while ((nextEntry = zipStream.getNextEntry()) != null) {
                if (mimeType == null && nextEntry.getName() != null && nextEntry.getName().toLowerCase().equals("mimetype")) {
                    // An entry whose size is not stored in its local header reports -1, so the
                    // array allocation below throws and the catch returns false.
                    int nMimeSize = (int) nextEntry.getSize();

                    byte[] mimeTypeBuffer = new byte[nMimeSize];

                    // One read may return fewer bytes than asked, so only mimeBytesRead bytes are decoded.
                    int mimeBytesRead = zipStream.read(mimeTypeBuffer);

                    mimeType = StringDecoder.decode(StringDecoder.defaultEncoding(), mimeTypeBuffer, 0, mimeBytesRead);
                }

                // Closing each entry skips its remaining data, which moves the stream to the next
                // local header.
                zipStream.closeEntry();

                entries.add(nextEntry);

                // The sum of compressed sizes becomes the lower bound for the trailer search
                // below.
                totalSize += nextEntry.getCompressedSize();
            }
        } catch (Exception e) {
            // Any read failure, a malformed header included, leaves the entry's size and type as
            // they were and reports failure.
            return false;
        } finally {
            zipStream.close();
        }

        byte[] commentCheckBuffer = new byte[endOfCentralDirSignature.length];
        // The search starts no earlier than the sum of compressed entry sizes. For example,
        // entries of 1,000 and 2,500 bytes give at least 3,500. ZipInputStream reads up to 512
        // bytes past the central directory's start, so a small archive's trailer may lie before
        // the stream's position.
        long position = Math.max(me.getPosition() - 512, totalSize);

        me.seek(position);

        // The search limit, 16 KiB past the start, is stored in the entry's modified date and read
        // back as the loop bound. For example, a search starting at 3,500 ends by 19,884.
        entry.setDateModified(position + (16L << 10));

        // Moves one byte at a time and ends at the first end-of-central-directory signature, at a
        // short read near the end of the data, or at the limit.
        for (; position < entry.getDateModified(); position++) {
            me.seek(position);

            if (me.read(commentCheckBuffer) < commentCheckBuffer.length)
                break;

            if (matchesAt(endOfCentralDirSignature, commentCheckBuffer, 0))
                break;
        }

        // Adds 22 bytes, the fixed part of an end-of-central-directory record with no archive
        // comment. For example, a signature found at 3,600 gives a size of 3,622. If no signature
        // was found, position is wherever the loop stopped.
        entry.setSize(position + 18 + endOfCentralDirSignature.length);

        detectFileType(entry, mimeType, entries);

        return true;
    }

    private boolean hasEntry(List<ZipEntry> entries, String name) {
        for (ZipEntry e : entries) {
            if (e.getName() != null && e.getName().equalsIgnoreCase(name))
                return true;
        }

        return false;
    }


    // Prefix matching is case-sensitive but the whole-name match ignores case. For "word/", an
    // entry named "WORD/" matches, while "Word/document.xml" doesn't.
    private boolean hasEntryWithPrefix(List<ZipEntry> entries, String name) {
        for (ZipEntry e : entries) {
            if (e.getName() != null && (e.getName().startsWith(name) || e.getName().equalsIgnoreCase(name)))
                return true;
        }

        return false;
    }

    // Later checks overwrite earlier ones, so their order sets precedence: the mimetype text
    // first, then an Office Open XML [Content_Types].xml, then a JAR manifest, then the APK
    // markers. For example, an archive holding both META-INF/MANIFEST.MF and classes.dex ends up
    // as APK. If nothing matches, the type stays as it was before this call.
    private void detectFileType(StorageEntry entry, String mimeType, List<ZipEntry> entries) {
        if (StringUtils.isNotEmpty(mimeType)) {
            if (mimeType.contains("application/epub")) {
                entry.setFileType(FileType.EPUB);

                try {
                    parseEpubMetadata(entry);
                } catch (Exception e) {
                    // Wrapping it in an unchecked exception lets it leave this method. When
                    // analyze runs through scanWithTimeout, the exception is logged there and the
                    // result counts as false.
                    throw new RuntimeException(e);
                }
            } else if (mimeType.contains("application/vnd.sun.xml.calc")) { // Open Office / Star Office
                entry.setFileType(FileType.SXC);
            } else if (mimeType.contains("application/vnd.sun.xml.draw")) {
                entry.setFileType(FileType.SXD);
            } else if (mimeType.contains("application/vnd.sun.xml.impress")) {
                entry.setFileType(FileType.SXI);
            } else if (mimeType.contains("application/vnd.sun.xml.writer")) {
                entry.setFileType(FileType.SXW);
            } else if (mimeType.contains("application/vnd.oasis.opendocument.text")) { // Open Document
                entry.setFileType(FileType.ODT);
            } else if (mimeType.contains("application/vnd.oasis.opendocument.graphics")) {
                entry.setFileType(FileType.ODG);
            } else if (mimeType.contains("application/vnd.oasis.opendocument.spreadsheet")) {
                entry.setFileType(FileType.ODS);
            } else if (mimeType.contains("application/vnd.oasis.opendocument.presentation")) {
                entry.setFileType(FileType.ODP);
            }
        }

        if (hasEntry(entries, "[Content_Types].xml")) {
            if (hasEntryWithPrefix(entries, "word/"))
                entry.setFileType(FileType.DOCX);
            else if (hasEntryWithPrefix(entries, "xl/"))
                entry.setFileType(FileType.XLSX);
            else if (hasEntryWithPrefix(entries, "ppt/"))
                entry.setFileType(FileType.PPTX);
            else
                entry.setFileType(FileType.DOCX);
        }

        if (hasEntry(entries, "META-INF/MANIFEST.MF")) {
            entry.setFileType(FileType.JAR);

            if (hasEntry(entries, "META-INF/com/google/android/updater-script")) {
                // Recovery update packages are reported as plain ZIP
                entry.setFileType(FileType.ZIP);
            }
        }

        if (hasEntry(entries, "classes.dex") ||
            hasEntry(entries, "AndroidManifest.xml"))
        {
            entry.setFileType(FileType.APK);
        }
    }

    // Strings count only when non-empty, other items only when non-null. Returns null for a null
    // or empty list, or when no item qualifies.
    private <T> T firstNonEmpty(List<T> items) {
        if (items == null || items.isEmpty())
            return null;

        for (int i = 0, n = items.size(); i < n; i++) {
            T t = items.get(i);
            if ((t instanceof String) ? StringUtils.isNotEmpty((CharSequence) t) : t != null)
                return t;
        }

        return null;
    }

    private void parseEpubMetadata(StorageEntry entry) throws RemoteException, IOException {
        EntryZipFile fd = new EntryZipFile(entry, "some.epub", false);

        try {
            EpubReader eb = new EpubReader();

            Book book = eb.readEpub(fd, "UTF-8");

            String title = book.getMetadata().getFirstTitle();

            Author author = firstNonEmpty(book.getMetadata().getAuthors());

            entry.setName(title);
            if (author != null)
                entry.getAttributes().putAttribute(FileType.MetadataTag.AUTHOR, R.string.meta_key_author, author.toString());
        } catch (IOException e) {
            // Only IOException is logged and swallowed here, so the type stays EPUB without a new
            // name. Other exceptions reach the wrapper in detectFileType.
            Log2.logException("Error", e);
        } finally {
            // Close failures are ignored so they can't replace the outcome of the read.
            try {
                fd.close();
            } catch (Exception e) {
                /* ignore */
            }
        }
    }
}
