/*
 * Runs the storage service through StorageServiceConnector over disk images kept in the folder of
 * the mount table named by undelete.mounts. The first test lists three volumes and fast-scans the
 * first two. It mounts each one and reads every deleted file back through a file descriptor,
 * comparing it byte for byte with its copy under files/. The second test writes and reads one
 * block through a binder-wrapped file system and checks that only the first volume is writeable.
 * The third checks that a caller with another uid gets a SecurityException.
 */
package fennevio.apps.undelete.storage.svc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.ScanListener;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage service over the device stand-in: volumes, fast scans and the mount. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
    /**
     * The folder of the mount table file. The images, the files/ copies and the mnt/ mount points
     * all lie under it. The undelete.mounts property must be set, because new File(null) throws
     * when the class loads.
     */
    private static final File DEVICE = new File(System.getProperty("undelete.mounts")).getParentFile();
    /**
     * These must appear among the fast-scan results of both scanned volumes. Each also exists
     * under files/, so its bytes can be compared.
     */
    private static final String[] DELETED = {"annual_report.pdf", "holiday_photo.jpg", "lost_song.mp3", "old_archive.zip", "sunset_view.png"};

    /**
     * Keeps each entry reported through onResult and ignores status, warnings and chunk events.
     * The test reads the list only after performFastScan has returned.
     */
    private static class Found extends ScanListener.Stub {
        final List<StorageEntry> entries = new ArrayList<>();

        @Override
        public void onStatus(int status, String message) {
        }

        @Override
        public void onWarning(int level, String message) {
        }

        @Override
        public void onResult(StorageEntry entry) {
            entries.add(entry);
        }

        @Override
        public void onChunkFound(StorageEntry entry, int index, long[] offsets, int copies) {
        }

        @Override
        public void onChunkRemoved(StorageEntry entry, int index, long[] offsets, int copies) {
        }
    }

    /**
     * Reads to the end and closes the stream through try-with-resources, even when the read
     * throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void listsTheImagesAndFindsTheirDeletedFilesReadableThroughTheMount() throws Exception {
        // Three volumes are expected, but only the first two are scanned and mounted below.
        List<VolumeInfo> volumes = StorageServiceConnector.getInstance().getVolumes();
        assertEquals(3, volumes.size());
        for (VolumeInfo volume : volumes.subList(0, 2)) {
            assertTrue(volume.getDevicePath().startsWith(DEVICE.getPath()));
            FileSystem fs = StorageServiceConnector.getInstance().openFileSystem(volume, false);
            assertNotNull(volume.getDevicePath(), fs);

            Found found = new Found();
            fs.performFastScan(found);
            // Keyed by name, so a later entry with the same name replaces an earlier one. Only
            // lookups and the key set are used.
            Map<String, StorageEntry> byName = new TreeMap<>();
            for (StorageEntry entry : found.entries) byName.put(entry.getName(), entry);
            // The card also lost the files its deep scan looks for; the live files are not listed.
            assertTrue(volume.getFsType(), byName.keySet().containsAll(java.util.Arrays.asList(DELETED)));
            // Files still present on the volume must not be reported as found.
            assertTrue(volume.getFsType(), !byName.containsKey("notes.txt") && !byName.containsKey("todo.txt"));

            // Each volume gets its own mount point under mnt/, named after the volume's file name.
            File mountPoint = new File(DEVICE, "mnt/" + volume.getFileName());
            fs.mount(volume.getDevicePath(), mountPoint.getPath(), 0, 0, 0);
            try {
                for (String name : DELETED) {
                    byte[] original = Files.readAllBytes(new File(DEVICE, "files/" + name).toPath());
                    StorageEntry entry = byName.get(name);
                    // The size the scan reports must equal the original's byte count before the
                    // contents are compared.
                    assertEquals(name, original.length, entry.getSize());
                    // No extension is passed. The path is resolved under this volume's mount point
                    // using the entry's own size.
                    String path = entry.resolveFilePath(mountPoint.getPath(), null, entry.getSize());
                    ParcelFileDescriptor fd = openWhenMounted(fs, path);
                    assertArrayEquals(volume.getFsType() + " " + name, original, read(new ParcelFileDescriptor.AutoCloseInputStream(fd)));
                }
            } finally {
                // Closes the file system in finally, so it is closed even when an assertion fails
                // partway through the loop.
                fs.close();
            }
        }
    }

    /**
     * Polls every 50 ms until the path exists, then opens it through the file system. i runs from
     * 0 to 101, which gives 102 tries and about 5 s of sleeping. Past i = 100 a RemoteException is
     * rethrown, and a path still missing ends in an IOException.
     */
    private static ParcelFileDescriptor openWhenMounted(FileSystem fs, String path) throws Exception {
        for (int i = 0; ; i++) {
            try {
                if (new File(path).exists()) return fs.openFileDescriptor(path);
            } catch (RemoteException e) {
                if (i > 100) throw e;
            }
            if (i > 100) throw new IOException("not mounted: " + path);
            Thread.sleep(50);
        }
    }

    /** The file system as the app's process on a phone sees it: through its binder proxy. */
    private static FileSystem remote(final FileSystem fs) {
        // Every transaction on the new Binder is forwarded to fs's own binder. Calls on the
        // returned interface are therefore marshalled through Parcels, not made directly on fs.
        return FileSystem.FileSystemStub.asInterface(new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
                return fs.asBinder().transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void blocksWrittenThroughTheServiceReachTheImageWhereTheVolumeIsWriteable() throws Exception {
        List<VolumeInfo> volumes = StorageServiceConnector.getInstance().getVolumes();
        // Only ext goes through the binder wrapper. fat is called directly.
        FileSystem ext = remote(StorageServiceConnector.getInstance().openFileSystem(volumes.get(0), false));
        FileSystem fat = StorageServiceConnector.getInstance().openFileSystem(volumes.get(1), false);
        try {
            assertTrue(ext.isWriteable());
            assertTrue(!fat.isWriteable());
            // One block's worth of bytes, sized by the wrapped file system's block size and filled
            // with 0x5a.
            byte[] pattern = new byte[ext.getBlockSize()];
            java.util.Arrays.fill(pattern, (byte) 0x5a);
            // Index of the last block, blocksCount − 1. For example, 2048 blocks give index 2047.
            long last = ext.getBlocksCount() - 1;
            assertTrue(ext.writeBlock(last, pattern));
            // Checks that the write left the caller's buffer as it was, so it can serve as the
            // expected content.
            assertEquals(0x5a, pattern[0]);
            byte[] read = new byte[pattern.length];
            // readBlock fills read in place, and the result must equal the pattern that was
            // written.
            assertTrue(ext.readBlock(last, read));
            assertArrayEquals(pattern, read);
        } finally {
            // Both file systems are closed in finally, whichever assertion fails.
            ext.close();
            fat.close();
        }
    }

    /** The service's binder is published to every process; it answers the app alone. */
    @Test
    public void anotherAppIsRefused() throws Exception {
        // Robolectric's ShadowBinder reports a uid one above the app's own as the caller. Opening
        // the image must then throw SecurityException.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        org.junit.Assert.assertThrows(SecurityException.class,
                () -> StorageServiceConnector.getInstance().openFileDescriptor(new File(DEVICE, "ext2.img").getPath()));
    }
}
