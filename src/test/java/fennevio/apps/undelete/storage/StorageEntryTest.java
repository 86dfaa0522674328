package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageEntryTest {
    /** A found entry crosses the storage service's binder as a StorageEntry, whatever its kind. */
    @Test
    public void aFileEntryCrossesTheBinderWhole() {
        FileEntry entry = new FileEntry(new File("/storage/emulated/0/DCIM/photo.jpg"));
        entry.setSize(1041);
        entry.setFlags(7);
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StorageEntry read = StorageEntry.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(FileEntry.class, read.getClass());
        assertEquals(entry.getName(), read.getName());
        assertEquals(1041, read.getSize());
        assertEquals(7, read.getFlags());
    }

    /** In a Bundle or an Intent, the entry's own class reads it back, its start block, name and size included. */
    @Test
    public void blockAndFragmentedEntriesComeBackWholeFromAParcel() {
        BlockDeviceFile block = new BlockDeviceFile(100, 3);
        FragmentedFile fragmented = new FragmentedFile();
        fragmented.storageType = fennevio.apps.undelete.storage.base.OperationResult.fromValue(0);
        fragmented.setDateDeleted(12);
        for (StorageEntry entry : new StorageEntry[]{block, fragmented}) {
            entry.setName("photo");
            entry.setSize(4096);
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(entry, 0);
            parcel.setDataPosition(0);
            StorageEntry read = parcel.readParcelable(getClass().getClassLoader());
            parcel.recycle();
            assertEquals(entry.resolveFilePath("/r", "jpg", 4096), read.resolveFilePath("/r", "jpg", 4096));
            assertEquals("photo", read.getName());
            assertEquals(4096, read.getSize());
        }
    }

    /** Types are named by their ASCII names whatever the phone's language: Turkish upper-cases i to a dotted I. */
    @Test
    public void aTurkishPhoneKnowsTheTypesAndSavesUnderTheirExtensions() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(FileType.AVI, FileType.fromFileName("clip.avi"));
            BlockDeviceFile clip = new BlockDeviceFile(7, 0);
            clip.setFileType(FileType.AVI);
            assertEquals("restored_file_7.avi", clip.getFileName());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A file that ends before a whole number is read ends the read, as DataInput promises. */
    @Test
    public void readingAnIntPastTheEndOfAFoundFileFails() throws Exception {
        File file = File.createTempFile("short", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2});
        try (FileContentStream stream = new FileContentStream(file, 0L, 2L)) {
            Assert.assertThrows(EOFException.class, stream::readInt);
        }
    }
}
