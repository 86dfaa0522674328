/*
 * Plugs a Viber message database into the shared message-restore screen. It opens Viber storage
 * from a path or over an IDatabaseFile handle, and runs a full-table query whose rows readCells or
 * listCells turn into MessageCell rows of body, type, address and date. It supplies the date,
 * display text, cell key, folder and phone-number grouping key for each row. Its exportMessages
 * logs an analytics event and then runs the inherited export; no system-log restore is offered
 * here.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.CellSource;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.Row;
import fennevio.apps.undelete.storage.appdata.MessageTable;
import fennevio.apps.undelete.storage.appdata.SmsStorage;
import fennevio.apps.undelete.storage.appdata.ViberStorage;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Log2;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.support.LogUtils;

public final class ViberRestoreFragment extends MessageRestoreFragment {
   /**
    * Single-entry array returned by getFileTypes, so this screen only offers the Viber messages
    * database type.
    */
   private final FileType[] fileTypes = new FileType[]{ FileType.VIBER_MESSAGES_DB };
   private final String     fileName = ViberStorage.Companion.getDatabaseName();

   @Override protected FileType[] getFileTypes() { return fileTypes; }
   @Override
   protected MessageTable openVolumeMeta(IDatabaseFile db) throws RemoteException {
      return new ViberStorage(db);
   }

   @Override
   protected MessageTable openDataSource(String file) {
      return (MessageTable) new ViberStorage(file);
   }

   @Override protected String getDbFileName() { return fileName; }

   @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Only defers to the base menu; unlike the SMS screen, no subtitle is set.
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      startRestoreScan(savedInstanceState);
   }

   @Override
   protected List<Row> readCells(Cursor cursor) {
      // Column indices are resolved once from the ViberStorage names. Each row then becomes a
      // MessageCell holding its _id and a four-entry map, with type boxed as Integer and date as
      // Long.
      final int colBodyIdx  = cursor.getColumnIndex(ViberStorage.Companion.getBodyColumn());
      final int colNumIdx   = cursor.getColumnIndex(ViberStorage.Companion.getAddressColumn());
      final int colDateIdx  = cursor.getColumnIndex(ViberStorage.Companion.getDateColumn());
      final int colTypeIdx  = cursor.getColumnIndex(ViberStorage.Companion.getTypeColumn());
      final int colIdIdx    = cursor.getColumnIndex("_id");

      final ArrayList<Row> messages = new ArrayList<>();
      // An empty cursor skips the loop and gives an empty list.
      if(cursor.moveToFirst()) {
         do {
            messages.add(
            new MessageCell(cursor.getLong(colIdIdx),
            MapsKt.mapOf(
                  TuplesKt.to(SmsStorage.Companion.getBodyColumn(), cursor.getString(colBodyIdx)),
                  TuplesKt.to(SmsStorage.Companion.getTypeColumn(), Integer.valueOf(cursor.getInt(colTypeIdx))),
                  TuplesKt.to(SmsStorage.Companion.getAddressColumn(), cursor.getString(colNumIdx)),
                  TuplesKt.to(SmsStorage.Companion.getDateColumn(), Long.valueOf(cursor.getLong(colDateIdx))))));
         } while(cursor.moveToNext()); }

      List<Row> msgs = CollectionsKt.toList((Iterable) messages);
      if(Log2.enabled)
         LogUtils.logInfo(this, "Found " + msgs.size() + " existing messages", (Throwable) null);

      return msgs;
   }

   @Override
   protected List<Row> listCells(CellSource cursor) throws RemoteException {
      // Does the same conversion as readCells, but reads from a CellSource and keys the map by the
      // ViberStorage column names.
      final int colBodyIdx  = cursor.getColumnIndex(ViberStorage.Companion.getBodyColumn());
      final int colNumIdx   = cursor.getColumnIndex(ViberStorage.Companion.getAddressColumn());
      final int colDateIdx  = cursor.getColumnIndex(ViberStorage.Companion.getDateColumn());
      final int colTypeIdx  = cursor.getColumnIndex(ViberStorage.Companion.getTypeColumn());
      final int colIdIdx    = cursor.getColumnIndex("_id");

      final ArrayList<Row> messages = new ArrayList<>();
      if(cursor.moveToFirst()) {
         do {
            messages.add(
            new MessageCell(cursor.getLong(colIdIdx),
            MapsKt.mapOf(
                  TuplesKt.to(ViberStorage.Companion.getBodyColumn(), cursor.getString(colBodyIdx)),
                  TuplesKt.to(ViberStorage.Companion.getTypeColumn(), Integer.valueOf(cursor.getInt(colTypeIdx))),
                  TuplesKt.to(ViberStorage.Companion.getAddressColumn(), cursor.getString(colNumIdx)),
                  TuplesKt.to(ViberStorage.Companion.getDateColumn(), Long.valueOf(cursor.getLong(colDateIdx))))));
         } while(cursor.moveToNext()); }

      List<Row> msgs = CollectionsKt.toList((Iterable) messages);
      if(Log2.enabled)
         LogUtils.logInfo(this, "Found " + msgs.size() + " existing messages", (Throwable) null);

      return msgs;
   }

   @Override protected String getCellNumber(Row cell) {
      // A non-String or absent address gives the empty string rather than null.
      Object num = cell.getValue(ViberStorage.Companion.getAddressColumn());
      if( (num instanceof String) )
         return (String) num;

      return "";
   }

   /**
    * Rows whose addresses the NumberUtils helper reduces to the same raw form end up in one group.
    */
   @Override
   protected String getGroupKey(String address) { return NumberUtils.formatPhoneNumberToRaw(address); }

   @Override protected Cursor queryCells(SQLiteDatabase db) {
      // Reads every column of every row with no filter or ordering.
      return db.rawQuery("SELECT * FROM " + ViberStorage.Companion.getTableName(), null);
   }

   @Override
   protected CellSource openCellSource(IDatabaseFile db) throws RemoteException {
      return db.rawQuery("SELECT * FROM " + ViberStorage.Companion.getTableName(), null);
   }

   @Override protected long getCellDate(Row item) {
      // Any Number is widened to long; an absent or non-numeric date gives 0.
      Object dateVal = item.getValue(ViberStorage.Companion.getDateColumn());
      Number date = dateVal instanceof Number ? (Number) dateVal : null;
      if(date != null)
         return date.longValue();

      return 0;
   }

   @Override protected CharSequence getCellDisplayName(Row item) {
      Object body = item.getValue(ViberStorage.Companion.getBodyColumn());
      // Non-String values count as absent. With body "Hi" and description "photo" the result is
      // "Hi\nphoto"; with only one present, that one alone; with neither, the empty string.
      if(!(body instanceof String))
         body = null;

      String str = (String) body;
      Object descrVal = item.getValue(ViberStorage.Companion.getDescriptionColumn());
      String descr = descrVal instanceof String ? (String) descrVal : null;
      return str != null && descr != null ? (CharSequence) (str + "\n" + descr) : (str != null ? (CharSequence) str
         : (descr != null ? (CharSequence) descr : (CharSequence) ""));
   }

   @Override protected String getCellKey(Row item) {
      // Rows without a String address all share the key "<unknown>".
      Object address = item.getValue(ViberStorage.Companion.getAddressColumn());
      if(address instanceof String) return (String) address;
      return "<unknown>";
   }

   @Override protected MessageFolder getCellFolder(Row item) {
      Object typeVal = item.getValue(ViberStorage.Companion.getTypeColumn());
      // A missing type counts as 0, giving Inbox; any non-zero Integer, such as 1, gives OutBox,
      // which is the reverse of the SMS mapping.
      Integer type = typeVal instanceof Integer ? (Integer) typeVal : null;
      if((type != null ? type.intValue() : 0) != 0)
         return MessageFolder.OutBox;

      return MessageFolder.Inbox;
   }

   @Override protected void exportMessages() {
      // The analytics call is wrapped so that a failure there cannot stop the inherited export
      // that follows.
      try {Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "Viber"));}
      catch (Throwable ignored) { }

      super.exportMessages();
   }
}
