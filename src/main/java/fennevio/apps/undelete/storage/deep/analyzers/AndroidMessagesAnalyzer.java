/*
 * Claims a recovered SQLite file as the SMS database only when both an sms table and a threads
 * table are present.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.meta.annotation.Keep;

/** The system's SMS database: its sms and threads tables. */
@ProvidesTypes(FileType.MESSAGES_DB)
@Keep
public class AndroidMessagesAnalyzer extends SQLiteAnalyzer
{
    public AndroidMessagesAnalyzer(Context c)
    { super(c); }

    @Override
    protected boolean matchesDatabase(StorageEntry entry, SQLiteDatabase db)
    {
        List<String> tableList = listTables(db);
        // A file with only one of the two tables is not claimed here.
        if (tableList.contains("sms") && tableList.contains("threads"))
        {
            // The entry is typed as MESSAGES_DB only on a match, so other analyzers still see it
            // otherwise.
            entry.setFileType(FileType.MESSAGES_DB);
            return true;
        }
        return false;
    }
}
