package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.io.File;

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
        assertEquals(entry.getName2(), read.getName2());
        assertEquals(1041, read.getSize());
        assertEquals(7, read.getFlags());
    }
}
