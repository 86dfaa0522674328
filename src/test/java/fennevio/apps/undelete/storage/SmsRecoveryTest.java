/*
 * Each test writes a real SQLite file in a temporary folder, then gives its raw bytes, from offset
 * 0 to the file's length, to PageScanner, together with a table description and a no-op third
 * argument. The scanner returns the cells it takes to be records. One test deletes a row and
 * expects it back. One expects a fresh file's live schema record not to be reported. One expects a
 * file of zeros to end the scan with nothing found.
 */
package fennevio.apps.undelete.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.appdata.MessageTable;
import fennevio.apps.undelete.storage.appdata.SmsStorage;
import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.PageScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsRecoveryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletedSmsRowsComeBackFromTheDatabaseFreeSpace() throws Exception {
        File file = new File(tmp.getRoot(), SmsStorage.Companion.getDatabaseName());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        android.database.Cursor pragma = db.rawQuery("PRAGMA secure_delete = OFF", null);
        pragma.moveToFirst();
        pragma.close();
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, type INTEGER, body TEXT)");
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            // The address ends in the loop index, so row 1 is "+44700000001".
            v.put("address", "+4470000000" + i);
            v.put("date", 1700000000000L + i);
            v.put("type", 1);
            v.put("body", "message number " + i);
            db.insert("sms", null, v);
        }
        // Rowids start at 1, so _id 2 is the second insert, whose body is "message number 1", the
        // one the asserts look for.
        db.delete("sms", "_id = ?", new String[]{"2"});
        db.close();

        List<Cell> found = PageScanner.INSTANCE.scan(new FileContentStream(file, 0L, file.length()),
                new SmsStorage(file.getPath()), callbacks -> Unit.INSTANCE);

        List<String> bodies = new ArrayList<>();
        for (Cell cell : found) {
            bodies.add(String.valueOf(cell.getValue("body")));
            // Only the deleted row's address is checked, to show that the other columns of a
            // recovered record come back with it.
            if ("message number 1".equals(cell.getValue("body"))) {
                assertEquals("+44700000001", cell.getValue("address"));
            }
        }
        // The list of bodies is the failure message; contains() allows the scan to return other
        // cells as well.
        assertTrue(bodies.toString(), bodies.contains("message number 1"));
    }

    /** A database whose one table, notes, holds no rows. */
    private File notesDatabase(String name) {
        File file = new File(tmp.getRoot(), name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // An empty table leaves a single record, its own schema entry, on page one.
        db.execSQL("CREATE TABLE notes (body TEXT)");
        db.close();
        return file;
    }

    /** Page one's offsets count from the file's start, like every page's: its live schema record is no deleted one. */
    @Test
    public void aLiveRecordOnPageOneIsNotTakenForADeletedOne() throws Exception {
        File file = notesDatabase("one.db");
        // Scanning sqlite_master over this file should find nothing, since its one record is still
        // live.
        List<Cell> found = PageScanner.INSTANCE.scan(new FileContentStream(file, 0L, file.length()),
                new MessageTable(file.getPath(), "sqlite_master"), callbacks -> Unit.INSTANCE);
        assertEquals(found.toString(), 0, found.size());
    }

    /** A file that is no database (its page size reads 0) ends the scan at once. */
    @Test(timeout = 10000)
    public void aFileThatIsNoDatabaseEndsTheScan() throws Exception {
        File schema = notesDatabase("schema.db");
        File file = tmp.newFile("zeros.db");
        // 4096 zero bytes; the timeout turns a scan that never ends into a failure.
        java.nio.file.Files.write(file.toPath(), new byte[4096]);
        // The table layout comes from the separate schema file, while the bytes scanned are the
        // zeros.
        assertEquals(0, PageScanner.INSTANCE.scan(new FileContentStream(file, 0L, file.length()),
                new MessageTable(schema.getPath(), "notes"), callbacks -> Unit.INSTANCE).size());
    }
}
