/*
 * Narrows the SQLite check to one message-database layout. After SQLiteAnalyzer.analyze has
 * validated the header and opened the file, this override requires all eight named tables to be
 * present, with extra tables allowed. Only then does it retype the entry as VIBER_MESSAGES_DB. A
 * database missing any of the eight is rejected, so analyze returns false for it.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes(FileType.VIBER_MESSAGES_DB)
@Keep
public class ViberMessagesAnalyzer extends SQLiteAnalyzer
{
    public ViberMessagesAnalyzer(Context c)
    { super(c); }

    @Override
    protected boolean matchesDatabase(StorageEntry entry, SQLiteDatabase db)
    {
        List<String> tableList = listTables(db);

        if (tableList.contains("messages") && tableList.contains("stickers") && tableList.contains("participants")
                && tableList.contains("messages_calls") && tableList.contains("conversations") && tableList.contains("adx")
                && tableList.contains("backgrounds") && tableList.contains("purchase"))
        {
            entry.setFileType(FileType.VIBER_MESSAGES_DB);
            return true;
        }

        return false;
    }
}
