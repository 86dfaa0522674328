/*
 * Supplies the SMS-specific hooks that the shared message-restore screen calls. It opens SMS
 * storage either from a path or over an IDatabaseFile handle, and reads every table row into a
 * MessageCell that holds body, type, address and date. It also maps each row to display text, a
 * date, a folder and a grouping key. To restore, the save action opens a chooser, and the
 * system-log choice runs restoreToSystemLog. That method grants an app-op, walks the checked
 * groups in a TaskDialog, inserts each selected row through insertMessage, and then posts a
 * success or failure toast on the UI thread.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.CellSource;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.Row;
import fennevio.apps.undelete.storage.appdata.MessageTable;
import fennevio.apps.undelete.storage.appdata.SmsStorage;
import fennevio.apps.undelete.storage.svc.StorageServiceConnector;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import tiny.lib.log.Log2;
import tiny.lib.phone.contacts.NumberUtils;
import android.provider.Telephony;
import tiny.lib.extensions.android.FragmentKt;
import tiny.lib.kotlin.android.app.dialogs.TaskDialog;
import tiny.lib.kotlin.android.app.dialogs.TaskDialogBuilder;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.support.LogUtils;
import tiny.lib.support.android.app.Ex;

public final class SmsRestoreFragment extends MessageRestoreFragment {
   /**
    * Single-entry array handed out by getFileTypes, so this screen only offers the messages
    * database type; the same instance is returned on every call.
    */
   private final FileType[]       fileTypes = new FileType[]{ FileType.MESSAGES_DB };
   private final String            fileName = SmsStorage.Companion.getDatabaseName();

   @Override protected FileType[] getFileTypes() { return fileTypes; }
   @Override protected String     getDbFileName() { return fileName; }

   /**
    * Opens storage from a file path, while openVolumeMeta opens it over an IDatabaseFile handle;
    * both give the base class the same MessageTable type.
    */
   @Override
   protected MessageTable openDataSource(String file) { return new SmsStorage(file); }

   @Override
   protected MessageTable openVolumeMeta(IDatabaseFile db) throws RemoteException {
      return new SmsStorage(db);
   }

   @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);

      // The subtitle is only set when there is a host activity with a support action bar;
      // otherwise the menu is built without one.
      JobActivity activity = getHostActivity();
      if(activity != null) {
         ActionBar actionBar = activity.getSupportActionBar();
         if(actionBar != null)
            actionBar.setSubtitle(getAppName(null));
      }
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      startRestoreScan(savedInstanceState);
   }

   @Override
   protected Cursor queryCells(SQLiteDatabase db) {
      // Selects every column of every row with no filter or ordering, so rows come back in
      // whatever order SQLite returns them.
      return  db.rawQuery("SELECT * FROM " + SmsStorage.Companion.getTableName(), null);
   }

   @Override
   protected CellSource openCellSource(IDatabaseFile db) throws RemoteException {
      // Runs the same full-table query through the IDatabaseFile handle, giving the CellSource
      // type that listCells reads; remote failures surface as RemoteException.
      return db.rawQuery("SELECT * FROM " + SmsStorage.Companion.getTableName(), null);
   }

   @Override protected String getCellNumber(Row cell) {
      // Only a String address counts; a null value or any other type gives the empty string, never
      // null.
      Object num = cell.getValue(SmsStorage.Companion.getAddressColumn());
      if( (num instanceof String) )
         return (String) num;

      return "";
   }

   /**
    * The grouping key is the address passed through NumberUtils.formatPhoneNumberToRaw, so two
    * spellings that the helper reduces to the same raw form fall into one conversation.
    */
   @Override
   protected String getGroupKey(String address) { return NumberUtils.formatPhoneNumberToRaw(address); }

   @Override
   protected List<Row> readCells(Cursor cursor) {
      // Column indices are looked up once by literal name before the loop. Each row then becomes a
      // MessageCell holding its _id and a four-entry map keyed by the SmsStorage column names,
      // with type stored as Integer and date as Long.
      final int colBodyIdx  = cursor.getColumnIndex("body");
      final int colNumIdx   = cursor.getColumnIndex("address");
      final int colDateIdx  = cursor.getColumnIndex("date");
      final int colTypeIdx  = cursor.getColumnIndex("type");
      final int colIdIdx    = cursor.getColumnIndex("_id");

      final ArrayList<Row> messages = new ArrayList<>();
      // An empty cursor fails moveToFirst, so the loop is skipped and an empty list is returned.
      if(cursor.moveToFirst()) {
         do {
            messages.add(
               new MessageCell(cursor.getLong(colIdIdx),
                  MapsKt.mapOf(
                     TuplesKt.to(SmsStorage.Companion.getBodyColumn(), cursor.getString(colBodyIdx)),
                     TuplesKt.to(SmsStorage.Companion.getTypeColumn(), Integer.valueOf(cursor.getInt(colTypeIdx))),
                     TuplesKt.to(SmsStorage.Companion.getAddressColumn(), cursor.getString(colNumIdx)),
                     TuplesKt.to(SmsStorage.Companion.getDateColumn(), Long.valueOf(cursor.getLong(colDateIdx))))));
         } while(cursor.moveToNext());
      }

      // The rows are copied into a new list before returning, and the count is logged only when
      // Log2 is enabled.
      List<Row> msgs = CollectionsKt.toList((Iterable) messages);
      if(Log2.enabled)
         LogUtils.logInfo(this, "Found " + msgs.size() + " existing messages", (Throwable)null);

      return msgs;
   }

   @Override
   protected List<Row> listCells(CellSource cursor) throws RemoteException {
      // Does the same row-to-MessageCell conversion as readCells, but reads from a CellSource and
      // takes its column names from SmsStorage.
      final int colBodyIdx  = cursor.getColumnIndex(SmsStorage.Companion.getBodyColumn());
      final int colNumIdx   = cursor.getColumnIndex(SmsStorage.Companion.getAddressColumn());
      final int colDateIdx  = cursor.getColumnIndex(SmsStorage.Companion.getDateColumn());
      final int colTypeIdx  = cursor.getColumnIndex(SmsStorage.Companion.getTypeColumn());
      final int colIdIdx    = cursor.getColumnIndex("_id");

      final ArrayList<Row> messages = new ArrayList<>();
      if(cursor.moveToFirst()) {
         do {
            messages.add(
               new MessageCell(cursor.getLong(colIdIdx),
                  MapsKt.mapOf(
                     TuplesKt.to(SmsStorage.Companion.getBodyColumn(), cursor.getString(colBodyIdx)),
                     TuplesKt.to(SmsStorage.Companion.getTypeColumn(), Integer.valueOf(cursor.getInt(colTypeIdx))),
                     TuplesKt.to(SmsStorage.Companion.getAddressColumn(), cursor.getString(colNumIdx)),
                     TuplesKt.to(SmsStorage.Companion.getDateColumn(), Long.valueOf(cursor.getLong(colDateIdx))))));
         } while(cursor.moveToNext());
      }

      // Repeats are dropped later, when the rows are filed into their conversations.
      List<Row> list = CollectionsKt.toList((Iterable) messages);

      if(Log2.enabled)
         LogUtils.logInfo(this, "Found " + list.size() + " messages", (Throwable)null);

      return list;
   }

   /**
    * Writes one row into the system SMS provider. Address, date and body come from the helpers
    * below, so a row missing them is inserted with "<unknown>", 0 or "<no data>". An analytics
    * event is logged first, and any failure there is swallowed so the insert still runs.
    */
   private void insertMessage(Row cell) {
      try { Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "SMS")); }
      catch (Throwable ignored) {}

      ContentResolver resolver  = Ex.app.getContentResolver();
      ContentValues msgValues   = new ContentValues(5);

      msgValues.put("address", getMessageAddress(cell));
      msgValues.put("date", Long.valueOf(getCellDate(cell)));
      msgValues.put("body", getCellDisplayName(cell).toString());

      Object typeVal = cell.getValue(SmsStorage.Companion.getTypeColumn());
      Integer type = typeVal instanceof Integer ? (Integer) typeVal : null;
      // A type that is missing or not an Integer falls back to 1, and every restored message is
      // marked read.
      msgValues.put("type", type != null ? type : Integer.valueOf(1));
      msgValues.put("read", Integer.valueOf(1));

      // The returned Uri is not checked; an exception thrown here propagates to the task in
      // restoreToSystemLog, which stops at it.
      resolver.insert(Telephony.Sms.CONTENT_URI, msgValues);
   }

   private void restoreToSystemLog() {
      try {Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "SMS"));}
      catch (Throwable ignored) { }

      // The adapter's group list is captured once, before the dialog starts, and the background
      // task walks that same list.
      final List groups = getAdapter().getItems();

      Ex.app.ensureReady();
      TaskDialogBuilder builder = new TaskDialogBuilder();
      builder.setTitle(R.string.working);
      builder.setMessage(R.string.exporting_data);
      builder.setTask(new Function1<DialogUtils.ProgressHandle, Unit>() {
         @Override public Unit invoke(DialogUtils.ProgressHandle dialog) {
            try {
               // Before any insert, the storage service is asked to set app-op 15 to MODE_ALLOWED
               // for this app's own uid and package; if that call throws, nothing is inserted and
               // the failure toast is shown.
               StorageServiceConnector.getInstance()
                  .setAppOpsMode(15,
                     android.os.Process.myUid(), Ex.app.getPackageName(), AppOpsManager.MODE_ALLOWED);

               // Only groups that pass the checked-items filter are restored
               Iterator iterator = SequencesKt.filter(CollectionsKt.asSequence((Iterable) groups),
                  (Function1) HasCheckedItems.INSTANCE).iterator();
               while(iterator.hasNext()) {
                  CellGroup cg = (CellGroup) iterator.next();
                  // Only positions whose selection flag is true are kept; for example, {3=true,
                  // 0=true, 5=false} yields positions 3 and 0.
                  Map<Integer, Boolean>  map = (Map) cg.getSelectionMap();
                  Map selected = new LinkedHashMap();
                  for( Map.Entry<Integer, Boolean> e : map.entrySet() )
                     if(e.getValue()) selected.put(e.getKey(), e.getValue());

                  Collection positions = new ArrayList(selected.size());
                  for( Map.Entry selectedEntry : ((Set<Map.Entry>) selected.entrySet()))
                     positions.add(((Number)selectedEntry.getKey()).intValue());

                  // Positions are sorted so that messages go in ascending list order; the example
                  // above inserts item 0 and then item 3, each looked up by index in the group's
                  // item list.
                  for(Iterator it = ((Iterable) CollectionsKt.sorted((Iterable)(List)positions)).iterator(); it.hasNext(); ) {
                     int idx = ((Number) it.next()).intValue();
                     restoreMessage(SmsRestoreFragment.this, (Row)cg.getItems().get(idx));
                  }
               }

               // The success toast is posted to the UI thread only after every checked group has
               // been processed.
               FragmentKt.runOnUi(SmsRestoreFragment.this, (Function0)ExportSuccessToast.INSTANCE);
            }
            catch(Exception e) {
               // Any exception stops the remaining inserts, and messages already inserted stay in
               // the provider. The failure toast is posted to the UI thread, and the warning is
               // logged against the progress handle.
               Future msg = FragmentKt.runOnUi(SmsRestoreFragment.this, (Function0)ExportFailedToast.INSTANCE);
               if( msg != null && (msg instanceof CharSequence))
                  LogUtils.logWarning(dialog, (CharSequence)msg, (Throwable)e);
               else
                  LogUtils.logWarning(dialog, "Error", (Throwable)e);
            }

            return Unit.INSTANCE;
         }
      });

      new TaskDialog(builder).show();
   }

   /**
    * The save action opens a chooser whose two callbacks lead either to the inherited
    * exportMessages (file) or to restoreToSystemLog via startExport; every other action goes to
    * the base class.
    */
   @Override protected void handleActionItem(ActionMode actionMode, MenuItem menuItem) {
      switch(menuItem.getItemId()) {
         case R.id.menu_item_save_menu: {
            SmsExportSelectFragment f = new SmsExportSelectFragment();
            f.setOnRestoreToFile(new Function0<Unit>() {
               @Override public Unit invoke() {
                  exportMessages();
                  return Unit.INSTANCE;
               }
            });
            f.setOnRestoreToSystemLog(new Function0<Unit>() {
               @Override public Unit invoke() {
                  SmsRestoreFragment.startExport(SmsRestoreFragment.this);
                  return Unit.INSTANCE;
               }
            });
            FragmentActivity activity = SmsRestoreFragment.this.getActivity();
            f.show(activity.getSupportFragmentManager(), SmsExportSelectFragment.companion.getTag());
            break;
         }
         default:
            super.handleActionItem(actionMode, menuItem);
            break;
      }
   }

   /**
    * Returns the body when it is a String, else the placeholder "<no data>", which insertMessage
    * then writes as the restored body.
    */
   @Override protected CharSequence getCellDisplayName(Row item) {
      Object body = item.getValue(SmsStorage.Companion.getBodyColumn());
      if(body instanceof String)
         return (CharSequence)body;

      return "<no data>";
   }

   @Override protected long getCellDate(Row item) {
      Object dateVal = item.getValue(SmsStorage.Companion.getDateColumn());
      // Any Number is accepted and widened to long; a date that is absent or not numeric gives 0.
      Number date = dateVal instanceof Number ? (Number) dateVal : null;
      if(date != null)
         return date.longValue();

      return 0;
   }

   private String getMessageAddress(Row item) {
      // Falls back to "<unknown>", so every row without a String address shares that value, both
      // in insertMessage and as the cell key.
      Object address = item.getValue(SmsStorage.Companion.getAddressColumn());
      if(address instanceof String)
         return (String)address;

      return "<unknown>";
   }

   @Override protected MessageFolder getCellFolder(Row item) {
      Object typeVal = item.getValue(SmsStorage.Companion.getTypeColumn());
      // Only a type equal to Integer 1 is Inbox; null, 2 or any other value maps to OutBox.
      if(typeVal != null && typeVal.equals(Integer.valueOf(1)))
         return MessageFolder.Inbox;

      return MessageFolder.OutBox;
   }

   /** Messages are told apart by their address. */
   @Override protected String getCellKey(Row item) {
      return getMessageAddress(item);
   }

   /**
    * These static helpers let the anonymous callbacks above reach the private insertMessage and
    * restoreToSystemLog.
    */
   public static final void restoreMessage(SmsRestoreFragment fragment, Row cell) {
      fragment.insertMessage(cell);
   }

   public static final void startExport(SmsRestoreFragment fragment) {
      fragment.restoreToSystemLog();
   }
}
