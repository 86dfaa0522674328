package fennevio.apps.undelete.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.util.SortedList;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.ui.base.StatusMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileRecoveryManagerTest {
    private static final File DEVICE = new File(System.getProperty("undelete.mounts")).getParentFile();

    private static String only(SortedList<StorageEntry> list) {
        assertEquals(1, list.size());
        return list.get(0).getName2();
    }

    @Test
    public void theFastScanFilesTheDeletedFilesByCategoryReadableThroughTheMount() throws Exception {
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        VolumeManager.instance().mounts().refresh();
        VolumeManager.instance().volumes().clear();
        VolumeInfo internal = VolumeManager.instance().primaryVolume();
        FileSystem fs = manager.openFileSystem(internal, false);
        manager.mountFileSystem(fs);
        Future<StatusMessage> scan = Executors.newSingleThreadExecutor().submit(
                () -> manager.findMedia(fs, true, false, true, null, Collections.emptyList(), (level, text) -> null));
        while (!scan.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            assertTrue(scan.get().isFresh());
            assertEquals(4, manager.getResultMap().get(0).getFirst().size());
            assertEquals("holiday_photo.jpg", only(manager.getResultMap().get(1).getFirst()));
            assertEquals("lost_song.mp3", only(manager.getResultMap().get(2).getFirst()));
            assertEquals("annual_report.pdf", only(manager.getResultMap().get(8).getFirst()));
            assertEquals("old_archive.zip", only(manager.getResultMap().get(16).getFirst()));

            StorageEntry photo = manager.getResultMap().get(1).getFirst().get(0);
            assertEquals(photo, manager.getFileAt(photo.getFlags()));
            byte[] original = Files.readAllBytes(new File(DEVICE, "files/holiday_photo.jpg").toPath());
            byte[] read = null;
            for (int i = 0; i < 100 && read == null; i++) {
                try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(photo.openFile())) {
                    read = in.readAllBytes();
                } catch (android.os.RemoteException e) {
                    Thread.sleep(50);
                }
            }
            assertArrayEquals(original, read);
        } finally {
            fs.close();
        }
    }
}
