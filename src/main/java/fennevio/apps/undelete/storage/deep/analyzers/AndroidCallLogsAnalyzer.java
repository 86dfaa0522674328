/*
 * Claims a recovered SQLite file as the call log database when it has a table named calls, the
 * same name CallLogTable reads. Other tables in the file do not matter.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.meta.annotation.Keep;

/** The call log database: its calls table. */
@ProvidesTypes(FileType.CALL_LOGS_DB)
@Keep
public class AndroidCallLogsAnalyzer extends SQLiteAnalyzer
{
    public AndroidCallLogsAnalyzer(Context c)
    { super(c); }

    @Override
    protected boolean matchesDatabase(StorageEntry entry, SQLiteDatabase db)
    {
        List<String> tableList = listTables(db);
        // An exact, case-sensitive name match; no other tables are required.
        if (tableList.contains("calls"))
        {
            // The type is set on the entry before reporting the match.
            entry.setFileType(FileType.CALL_LOGS_DB);
            return true;
        }
        return false;
    }
}
