/*
 * Runs a fast scan and a deep scan over two volumes and checks what the FileRecoveryManager
 * singleton finds against the source files kept beside the mounts. The helpers work in order:
 * volume() picks a volume by its flags, scan() opens and mounts it and runs findMedia on a worker
 * thread while pumping the main looper, and readThroughMount() reads a found entry back through
 * the mount. Results are read from getResultMap(), where key 0 holds every find and other keys
 * hold one category each. Each test closes the file system in a finally block.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.util.SortedList;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.ui.base.StatusMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileRecoveryManagerTest {
    /**
     * The root is the parent of the path in the undelete.mounts property, and originals are read
     * from its ext2-root and files subfolders. If the property is unset, new File(null) throws
     * NullPointerException and the class fails to load.
     */
    private static final File DEVICE = new File(System.getProperty("undelete.mounts")).getParentFile();

    /**
     * Linear search that returns the first entry with that exact name. It fails with the name as
     * the message, so a missing find names itself.
     */
    private static StorageEntry byName(SortedList<StorageEntry> list, String name) {
        for (int i = 0; i < list.size(); i++) if (name.equals(list.get(i).getName())) return list.get(i);
        throw new AssertionError(name);
    }

    /**
     * Asserts the list holds exactly one entry and returns that entry's name.
     */
    private static String only(SortedList<StorageEntry> list) {
        assertEquals(1, list.size());
        return list.get(0).getName();
    }

    /** Opens and mounts a volume of the device stand-in, scans it and waits for the results. */
    private static FileSystem scan(VolumeInfo volume, boolean deep, int[] types) throws Exception {
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        FileSystem fs = manager.openFileSystem(volume, false);
        manager.mountFileSystem(fs);
        // The two flags are !deep and deep, so a fast scan passes (true, false) and a deep scan
        // passes (false, true). No extra list is given, and the progress callback ignores its
        // calls.
        Future<StatusMessage> scan = Executors.newSingleThreadExecutor().submit(
                () -> manager.findMedia(fs, !deep, deep, true, types, Collections.emptyList(), (level, text) -> null));
        // Under Robolectric the main looper runs queued work only when the test idles it. The test
        // thread therefore drains it every 10 ms until the scan finishes, so anything the scan
        // posts to the main thread still runs.
        while (!scan.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // get() rethrows any scan failure wrapped in an ExecutionException. A finished scan must
        // also report a fresh status.
        assertTrue(scan.get().isFresh());
        return fs;
    }

    private static VolumeInfo volume(int flags) {
        VolumeManager.instance().mounts().refresh();
        VolumeManager.instance().volumes().clear();
        // The volume's flags must equal the argument exactly; the first match wins.
        for (VolumeInfo volume : VolumeManager.instance().volumes()) if (volume.getFlags() == flags) return volume;
        throw new AssertionError("no volume with flags " + flags);
    }

    /**
     * The stream owns the descriptor from openFile() and closes it. A RemoteException is retried
     * after 50 ms; the call gives up on the 102nd failure (i = 101 > 100), after about 5 s of
     * waiting.
     */
    private static byte[] readThroughMount(StorageEntry entry) throws Exception {
        for (int i = 0; ; i++) {
            try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(entry.openFile())) {
                return in.readAllBytes();
            } catch (android.os.RemoteException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void theFastScanFilesTheDeletedFilesByCategoryReadableThroughTheMount() throws Exception {
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        FileSystem fs = scan(volume(1), false, null);
        try {
            // Six finds in all; the lists below split them by category.
            assertEquals(6, manager.getResultMap().get(0).getFirst().size());
            // The video's extents came in slices
            StorageEntry movie = manager.getResultMap().get(4).getFirst().get(0);
            assertEquals(new File(DEVICE, "ext2-root/holiday_video.mp4").length(), movie.getSize());
            assertArrayEquals(Files.readAllBytes(new File(DEVICE, "ext2-root/holiday_video.mp4").toPath()), readThroughMount(movie));
            assertEquals(2, manager.getResultMap().get(1).getFirst().size());
            assertEquals("lost_song.mp3", only(manager.getResultMap().get(2).getFirst()));
            assertEquals("annual_report.pdf", only(manager.getResultMap().get(8).getFirst()));
            assertEquals("old_archive.zip", only(manager.getResultMap().get(16).getFirst()));

            StorageEntry photo = byName(manager.getResultMap().get(1).getFirst(), "holiday_photo.jpg");
            // An entry's flags act as its index: getFileAt() maps them back to the same entry, and
            // the thumbnail URI below is built from them.
            assertEquals(photo, manager.getFileAt(photo.getFlags()));
            byte[] original = Files.readAllBytes(new File(DEVICE, "files/holiday_photo.jpg").toPath());
            assertArrayEquals(original, readThroughMount(photo));

            // Rows show a found image's thumbnail through Picasso.
            com.squareup.picasso.Picasso picasso = uy.kohesive.injekt.InjektKt.getInjekt().getInstance(com.squareup.picasso.Picasso.class);
            android.graphics.Bitmap thumbnail = Executors.newSingleThreadExecutor().submit(
                    () -> picasso.load("undeleter://indices/" + photo.getFlags()).get()).get();
            assertEquals(64, thumbnail.getWidth());

            // Restoring copies the bytes to a folder; a cancelled restore leaves nothing there.
            File restored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Restored/holiday_photo.jpg");
            // With the cancel flag false and no progress callback, the restore must report success
            // and write the photo's exact bytes.
            assertTrue(manager.restoreFile(photo, restored, new AtomicBoolean(false), null));
            assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
            File cancelled = new File(restored.getParentFile(), "cancelled.jpg");
            // The copy asks whether to go on at most every 100 ms of the (here paused) clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            StorageEntry video = manager.getResultMap().get(4).getFirst().get(0);
            // With the flag already true, the restore reports false and must leave no partial file
            // behind.
            assertTrue(!manager.restoreFile(video, cancelled, new AtomicBoolean(true), null));
            assertTrue(!cancelled.exists());
        } finally {
            // Closing in finally releases the mount even when an assertion fails, so the next test
            // can open a volume.
            fs.close();
        }
    }

    @Test
    public void theDeepScanCarvesTheChosenTypesFromTheCard() throws Exception {
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        // Thirteen distinct types, one carved file expected for each.
        int[] types = {FileType.JPG.ordinal(), FileType.PDF.ordinal(), FileType.PNG.ordinal(), FileType.MP3.ordinal(), FileType.ZIP.ordinal(),
                FileType.GIF.ordinal(), FileType.WAV.ordinal(), FileType.DOCX.ordinal(), FileType.EPUB.ordinal(),
                FileType.SQLITE.ordinal(), FileType.MESSAGES_DB.ordinal(), FileType.OGG.ordinal(), FileType.MP4.ordinal()};
        FileSystem fs = scan(volume(2), true, types);
        try {
            SortedList<StorageEntry> all = manager.getResultMap().get(0).getFirst();
            java.util.Map<FileType, StorageEntry> byType = new java.util.HashMap<>();
            // Only the last find per type is kept, so the size check proves each chosen type
            // turned up; on failure the message prints the map.
            for (int i = 0; i < all.size(); i++) byType.put(all.get(i).getFileType(), all.get(i));
            assertEquals(byType.toString(), 13, byType.size());
            String[][] expected = {{"JPG", "holiday_photo.jpg"}, {"PDF", "annual_report.pdf"}, {"PNG", "sunset_view.png"}, {"MP3", "lost_song.mp3"}, {"ZIP", "old_archive.zip"},
                    {"GIF", "tiny_icon.gif"}, {"WAV", "voice_note.wav"}, {"DOCX", "letter.docx"}, {"EPUB", "short_story.epub"},
                    // The SMS store is named as such, not as any database.
                    {"SQLITE", "shopping.db"}, {"MESSAGES_DB", "mmssms.db"},
                    {"OGG", "rain.ogg"}, {"MP4", "beach_clip.mp4"}};
            for (String[] e : expected) {
                byte[] original = Files.readAllBytes(new File(DEVICE, "files/" + e[1]).toPath());
                byte[] carved = readThroughMount(byType.get(FileType.valueOf(e[0])));
                // A PDF is taken to end with CR LF after its %%EOF marker, a JPEG where its decoder
                // stopped reading; the others end exactly.
                if (e[0].equals("PDF") || e[0].equals("JPG")) assertTrue(e[1], carved.length >= original.length);
                else assertEquals(e[1], original.length, carved.length);
                assertArrayEquals(e[1], original, java.util.Arrays.copyOf(carved, original.length));
            }
            // A book is named by its title and carries its author.
            StorageEntry book = byType.get(FileType.EPUB);
            assertEquals("Short story", book.getName());
            // String.valueOf turns a missing author into "null", so the check fails as an
            // assertion rather than a NullPointerException.
            assertTrue(String.valueOf(book.getAttributes().getValue(FileType.MetadataTag.AUTHOR)).contains("Writer"));
            // Songs carry their tags' titles.
            assertEquals("Lost song", byType.get(FileType.MP3).getAttributes().getValue(FileType.MetadataTag.TITLE));
            assertEquals("Rain", byType.get(FileType.OGG).getAttributes().getValue(FileType.MetadataTag.TITLE));
        } finally {
            fs.close();
        }
    }
}
