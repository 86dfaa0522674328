/*
 * Narrows the SQLite check to one message-database layout. After SQLiteAnalyzer.analyze has
 * validated the header and opened the file, this override requires all eight named tables to be
 * present, with extra tables allowed. Only then does it retype the entry as WHATSAPP_MESSAGES. A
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

@ProvidesTypes(FileType.WHATSAPP_MESSAGES)
@Keep
public class WhatsAppMessagesAnalyzer extends SQLiteAnalyzer
{
    public WhatsAppMessagesAnalyzer(Context c)
    { super(c); }

    @Override
    protected boolean matchesDatabase(StorageEntry entry, SQLiteDatabase db)
    {
        List<String> tableList = listTables(db);

        if (tableList.contains("chat_list") && tableList.contains("group_participants") && tableList.contains("media_refs")
                && tableList.contains("messages") && tableList.contains("messages_ffs") && tableList.contains("messages_ffs_content")
                && tableList.contains("props") && tableList.contains("receipts"))
        {
            entry.setFileType(FileType.WHATSAPP_MESSAGES);
            return true;
        }

        return false;
    }
}
