/*
 * Recognises SQLite database files and confirms them by opening them. detect matches the 16-byte
 * header string and stores a 100 × 1024 × 1024 byte bound. analyze validates fields of the
 * 100-byte header and computes the size as page size times page count. It then resolves the entry
 * to a file path, opens it read-only and leaves the final decision to matchesDatabase. Subclasses
 * override matchesDatabase to test the table names from listTables and to retype the entry.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.SQLITE })
@Keep
public class SQLiteAnalyzer extends LoopAwareAnalyzer
{
    public SQLiteAnalyzer(Context c)
    { super(c); }

    // Sixteen bytes, the last being a zero byte; declared public, so code outside this class can
    // read it.
    public static final byte[] sqliteHeader = new byte[] { 'S', 'Q', 'L', 'i', 't', 'e', ' ', 'f', 'o', 'r', 'm', 'a', 't', ' ', '3', 0x0 };

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        // offsets in bytes inside the 100-byte database header
        final int PAGE_SIZE_OFFSET = 16;
        final int PAYLOAD_FRACTION_OFFSET = 21;
        final int NPAGES_OFFSET = 28;

        final int SAMPLE_BUFFER_SIZE = 100;

        boolean sqliteFound = false;

        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());

        byte[] sqlHeaderBuf = new byte[SAMPLE_BUFFER_SIZE];

        // The header is read from the start of the entry, not from the buffer and offset passed
        // in.
        in.setPosition(0);
        if (in.read(sqlHeaderBuf) == sqlHeaderBuf.length)
        {
            final ByteBuffer buf = ByteBuffer.wrap(sqlHeaderBuf);
            buf.order(ByteOrder.BIG_ENDIAN);

            int pageSizeInt;

            buf.position(PAGE_SIZE_OFFSET);
            // Two big-endian bytes read as unsigned. Valid sizes are 512 to 32768, or 1, which
            // stands for 65536 because that value does not fit in 16 bits.
            pageSizeInt = buf.getShort() & 0xFFFF;

            if ((pageSizeInt == 1) || ((pageSizeInt >= 512) && (pageSizeInt <= 32768)))
            {
                if (pageSizeInt == 1)
                    pageSizeInt = 0x10000; // one is special to fix the 16 bits representation

                // The position is now 18, the write version byte; only 1 or 2 pass.
                final byte write_format = buf.get();
                if ((write_format >= 1) && (write_format <= 0x2))
                {
                    // the read version byte is skipped, only the write version is checked
                    buf.get();
                    if ((write_format < 1) || (write_format > 0x2))
                    {
                        sqliteFound = false;
                    }
                    else
                    {
                        buf.position(PAYLOAD_FRACTION_OFFSET);
                        // Bytes 21, 22 and 23 must hold 64, 32 and 32; any other value rejects the
                        // header.
                        if (buf.get() != 64)
                        {
                            sqliteFound = false;
                        }
                        else if (buf.get() != 32)
                        {
                            sqliteFound = false;
                        }
                        else if (buf.get() != 32)
                        {
                            sqliteFound = false;
                        }
                        else
                        {
                            buf.position(NPAGES_OFFSET);

                            // The page count at offset 28 times the page size, computed in long.
                            // Example: 10 pages of 4096 bytes give 40,960. The result becomes both
                            // the size and the bound kept in the date-modified field.
                            long estDbSize = (long) buf.getInt() * pageSizeInt;
                            analyzed.setSize(estDbSize);
                            analyzed.setDateModified(estDbSize);

                            SQLiteDatabase db = null;
                            try
                            {
                                // The path comes from resolveFilePath with the volume's mount
                                // point, the "db" argument and the size just set, so the size has
                                // to be stored first.
                                String sqlitePath = analyzed.resolveFilePath(analyzed.getVolume().getMountPoint(), "db", analyzed.getSize());

                                // There is no catch here: a failure to resolve or open the
                                // database propagates out of analyze, and the finally block closes
                                // any handle that was opened.
                                db = SQLiteDatabase.openDatabase(sqlitePath, null, SQLiteDatabase.OPEN_READONLY);

                                sqliteFound = matchesDatabase(analyzed, db);
                            }
                            finally
                            {
                                if (db != null)
                                {
                                    try
                                    {
                                        db.close();
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return sqliteFound;
    }

    // Returns the names of the tables recorded in sqlite_master, in cursor order; an empty result
    // gives an empty list. The cursor is closed even when the query or a read throws, and errors
    // from closing are ignored.
    protected List<String> listTables(SQLiteDatabase db)
    {
        Cursor mCursor = null;
        List<String> tableList = new ArrayList<>();
        try
        {
            mCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast())
            {
                String tableName = mCursor.getString(0);

                Log2.debug("SQLITE", "Db table: %s", tableName);

                tableList.add(tableName);
                mCursor.moveToNext();
            }
        }
        finally
        {
            if (mCursor != null)
            {
                try
                {
                    mCursor.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        return tableList;
    }

    // The default test used by analyze: a database with at least one table matches, and the entry
    // keeps the SQLITE type.
    protected boolean matchesDatabase(StorageEntry entry, SQLiteDatabase db)
    {
        return !listTables(db).isEmpty();
    }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        boolean detected = false;

        if (matchesAt(sqliteHeader, curBuf, offset))
        {
            toFill.setFileType(FileType.SQLITE);
            toFill.setDateModified(100 * 1024 * 1024);
            detected = true;
        }

        return detected;
    }
}
