/*
 * Checks, under Robolectric, that SecureDeleteActivity overwrites and deletes files handed to it
 * in an ACTION_SEND_MULTIPLE intent, and refuses a file in the app's own files directory. write
 * creates the files, and share builds the activity with the intent and pumps the main looper until
 * it finishes. The single test then inspects the files, a hard link to one of them, and the latest
 * toast.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import fennevio.apps.undelete.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecureDeleteActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates dir if needed and writes text as UTF-8, replacing any earlier content under that
     * name.
     */
    private static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Shares the files with SecureDeleteActivity, as another app does, and waits until it is done. */
    private static void share(File... files) throws InterruptedException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(Uri.fromFile(file));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Activity activity = Robolectric.buildActivity(SecureDeleteActivity.class, send).setup().get();
        // Up to 200 rounds of a 20 ms sleep plus a looper idle, about 4 s, give queued work time
        // to finish the activity. The assert below fails if it never did.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedFilesAreOverwrittenAndDeletedButTheAppsOwnAreRefused() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        File photo = write(external, "photo.jpg", "not really a photo, but private");
        File notes = write(external, "notes.txt", "private notes");
        // A second name for the photo's data shows what the overwrites left there.
        File link = new File(external, "photo-link");
        Files.createLink(link.toPath(), photo.toPath());
        share(photo, notes);
        assertFalse(photo.exists());
        assertFalse(notes.exists());
        // The file's contents equal a zero-filled array of the same length only if every byte was
        // overwritten with 0.
        assertArrayEquals(new byte[(int) link.length()], Files.readAllBytes(link.toPath()));
        // Guards against an empty file, which would let the zero check above pass with nothing
        // compared.
        assertTrue(link.length() > 0);
        // The plural quantity 2 matches the two shared files.
        assertEquals(app.getResources().getQuantityText(R.plurals.secureDeleteSuccess, 2).toString(), ShadowToast.getTextOfLatestToast());

        // A file under getFilesDir belongs to the app itself: it must survive sharing, and the
        // failure toast must show.
        File own = write(app.getFilesDir(), "own.txt", "the app's own data");
        share(own);
        assertTrue(own.exists());
        assertEquals(app.getString(R.string.secureDeleteFailed), ShadowToast.getTextOfLatestToast());
    }
}
