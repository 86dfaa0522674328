/*
 * Tests the image scan screen and the preview it opens, using JPEG and PNG bytes copied from
 * files/ beside the mount table. The first test plants images in Pictures on external storage,
 * sets a 1024-byte size limit and a test purchase, and checks the four entries found, with their
 * positions and bytes. It then selects them all and saves them to a folder, comparing each saved
 * file with its source. The second test passes one whole file to PreviewActivity and checks that
 * the file and the shred item survive recreation.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileEntry;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.ui.fragments.images.ImageScanFragment;
import fennevio.apps.undelete.util.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageScanActivityTest {
    /**
     * The same polling as the other tests use: up to 600 rounds of a 50 ms sleep plus 500 ms of
     * main-looper time, then an assert on the condition.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads a file from files/ in the folder of the mount table named by undelete.mounts.
     */
    private static byte[] device(String name) throws Exception {
        return Files.readAllBytes(new File(new File(System.getProperty("undelete.mounts")).getParentFile(), "files/" + name).toPath());
    }

    /**
     * Creates dir and its parents if needed, then writes data, replacing any existing file of that
     * name.
     */
    private static File write(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** What the list shows, as the fragment's adapter holds it. */
    private static List<FileEntry> shown(ImageScanActivity scan) {
        // The first fragment the manager holds is taken as the ImageScanFragment.
        ImageScanFragment fragment = (ImageScanFragment) scan.getSupportFragmentManager().getFragments().get(0);
        List<FileEntry> items = new ArrayList<>();
        // Copies the adapter's items one by one into a new list, so later scan updates do not
        // change the returned list.
        for (int i = 0; i < ImageScanFragment.access$getAdapterOf(fragment).getItems().size(); i++)
            items.add(ImageScanFragment.access$getAdapterOf(fragment).getItems().get(i));
        return items;
    }

    private static byte[] bytesOf(FileEntry entry) throws Exception {
        byte[] all = Files.readAllBytes(entry.getFile().toPath());
        // Cuts the range from position to position + size out of the whole containing file. For
        // images.cache that is the JPEG at 300. Position and size are cast to int, so this holds
        // only for files under 2 GB.
        return java.util.Arrays.copyOfRange(all, (int) entry.getPosition(), (int) (entry.getPosition() + entry.getSize()));
    }

    @Test
    public void theImageScanFindsTheImagesKeepsTheLimitAndExportsTheirBytes() throws Exception {
        byte[] jpeg = device("holiday_photo.jpg"), png = device("sunset_view.png");
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        write(pictures, "beach.jpg", jpeg);
        // A JPEG in a .thumbnails folder, which the scan must still list.
        write(new File(pictures, ".thumbnails"), "hidden.jpg", jpeg);
        write(pictures, "sunset.png", png);
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // 300 zero bytes, the JPEG, then 200 zero bytes. The JPEG must be found at position 300
        // with its own length, not with the length of the cache file.
        cache.write(new byte[300]);
        cache.write(jpeg);
        cache.write(new byte[200]);
        write(pictures, "images.cache", cache.toByteArray());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A JPEG stored inside a ZIP entry, which the scan must not list.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inside.jpg"));
            out.write(jpeg);
        }
        write(pictures, "photos.zip", zip.toByteArray());
        write(pictures, "notes.txt", "not an image".getBytes());
        // Only the first 100 bytes of the JPEG, below the 1024-byte limit set next, so it is left
        // out.
        write(pictures, "small.jpg", java.util.Arrays.copyOf(jpeg, 100));
        AppSettings.instance.setSizeLowerLimit(1024);
        // Marks the full item as purchased. This is cleared in finally together with the settings.
        tiny.lib.billing.v3.BillingProcessor.get().markPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull));
        try {
            ImageScanActivity scan = Robolectric.buildActivity(ImageScanActivity.class).setup().get();
            // The two JPEGs, the PNG and the JPEG inside the cache file; not the ZIP's, the text or the small one.
            await(() -> shown(scan).size() == 4);
            List<String> found = new ArrayList<>();
            for (FileEntry entry : shown(scan)) {
                // Each entry is keyed as name@position:size for the containsAll check below. Its
                // bytes must equal the PNG or the JPEG, chosen by its extension.
                found.add(entry.getFile().getName() + "@" + entry.getPosition() + ":" + entry.getSize());
                assertArrayEquals(entry.getFile().getName().endsWith(".png") ? png : jpeg, bytesOf(entry));
            }
            assertTrue(found.toString(), found.containsAll(java.util.Arrays.asList("beach.jpg@0:" + jpeg.length,
                    "hidden.jpg@0:" + jpeg.length, "sunset.png@0:" + png.length, "images.cache@300:" + jpeg.length)));

            // Select all, then save: the images' bytes land in the chosen folder.
            RecyclerView rows = (RecyclerView) scan.findViewById(R.id.itemsView);
            // Rows are laid out later, so the taps wait for the first child.
            await(() -> rows.getChildCount() > 0);
            // A touch on a row's thumbnail previews it; one on the row selects it, and the row shows it.
            Touches.tap(rows.getChildAt(0).findViewById(R.id.imagePanel));
            // A tap on the thumbnail panel must start PreviewActivity and not select the row.
            assertEquals(PreviewActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
            Touches.tap(rows.getChildAt(0));
            assertTrue(((android.widget.Checkable) rows.getChildAt(0)).isChecked());
            // Select-all runs on the action mode that the row tap opened. idle() applies it before
            // save is pressed.
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_select_all, 0);
            shadowOf(Looper.getMainLooper()).idle();
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save, 0);
            // The folder dialog is recognized by a title starting with "/", which is the path of
            // the folder it will write to.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("/"));
            File folder = new File(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Done once the folder holds exactly four files and the scan is no longer active.
            await(() -> folder.list() != null && folder.list().length == 4 && !scan.isActive());
            for (StorageEntry entry : shown(scan))
                assertArrayEquals(bytesOf((FileEntry) entry), Files.readAllBytes(new File(folder, entry.getFileName()).toPath()));
        } finally {
            // Resets the purchase and the shared settings even when an assertion failed, because
            // they live outside the activity.
            tiny.lib.billing.v3.BillingProcessor.get().clearPurchasesForTest();
            AppSettings.instance.setSizeLowerLimit(0);
            // The save folder chooser remembers its folder in the search-query setting, and null
            // forgets it.
            AppSettings.instance.setSearchQuery(null);
        }
    }

    /** A file passed whole to the preview, as the image scan's are, keeps its preview and the shred item through a rotation. */
    @Test
    public void aPreviewOfAFilePassedWholeKeepsItAndItsShredItemThroughARotation() throws Exception {
        // A whole file: its size is the file's length, no position is set, and its type is JPG.
        FileEntry entry = new FileEntry(write(new File(Environment.getExternalStorageDirectory(), "Pictures"), "beach.jpg", device("holiday_photo.jpg")));
        entry.setSize(entry.getFile().length());
        entry.setFileType(fennevio.apps.undelete.storage.FileType.JPG);
        // true marks the entry as passed whole. The scan-screen tests pass false for the entries
        // they find.
        android.content.Intent intent = PreviewActivity.intentFactory.createIntent(entry, new fennevio.apps.undelete.storage.VolumeInfo("/data", "/dev/block/data", "ext4"), true);
        // recreate() destroys and rebuilds the activity as a rotation would. The rebuilt one must
        // hold the same file and show the shred item.
        PreviewActivity rotated = Robolectric.buildActivity(PreviewActivity.class, intent).setup().recreate().get();
        assertEquals(entry.getFile(), ((FileEntry) PreviewActivity.getCurrentFile(rotated)).getFile());
        assertTrue(shadowOf(rotated).getOptionsMenu().findItem(R.id.menu_item_shred).isVisible());
    }
}
