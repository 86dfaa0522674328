/*
 * Securely deletes files shared to it through SEND or SEND_MULTIPLE intents. Each URI becomes a
 * canonical File, taken directly from file URIs and otherwise read from the content resolver's
 * _data column, and paths inside the app's own data directory are refused. A non-cancelable task
 * dialog then overwrites each file in the background with zeros, a random repeated byte, a
 * read-back check and zeros again before deleting it, advancing progress only for files that
 * succeed. After every URI is handled, a toast reports the overall outcome on the UI thread and
 * the activity finishes with RESULT_OK.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import tiny.lib.misc.app.BaseActivity;
import tiny.lib.support.LogUtils;
import tiny.lib.kotlin.android.app.dialogs.TaskDialog;
import tiny.lib.kotlin.android.app.dialogs.TaskDialogBuilder;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.ui.dialogs.alert.AlertDialogs;

public final class SecureDeleteActivity extends BaseActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      String action = intent != null ? intent.getAction() : null;
      if(action != null) {
         switch(action) {
         case "android.intent.action.SEND":
            // A single shared stream is wrapped in a one-element list so both actions reach
            // secureDeleteUris the same way; other actions start no deletion.
            this.secureDeleteUris(CollectionsKt.listOf((Uri)this.getIntent().getParcelableExtra("android.intent.extra.STREAM")));
            break;
         case "android.intent.action.SEND_MULTIPLE":
            this.secureDeleteUris((List)this.getIntent().getParcelableArrayListExtra("android.intent.extra.STREAM"));
            break;
         default:
            break;
         }
      }
   }

   /**
    * Any failure propagates as an exception to the caller, which records it as a failed deletion.
    */
   private final void overwriteAndDelete(File file) throws Throwable {
      try {
         FileType type = FileType.fromFileName(file.getName());
         // Analytics errors are only logged as warnings, so the overwrite still runs if type
         // lookup or event logging fails.
         Answers.getInstance().logCustom(new CustomEvent("Secure Delete").putCustomAttribute("Type", type.name()).putCustomAttribute("Category", FileType.FileCategories.categoryName(type.category)));
      } catch (Exception e) {
         LogUtils.logWarning(this, "Error", (Throwable)e);
      }

      Random rnd = new Random();
      if(!file.exists()) {
         // A missing file is rejected before any stream is opened, so no write pass ever runs on
         // it.
         throw new FileNotFoundException();
      }
      // The length is captured once, so every pass writes exactly this many bytes.
      long fileLen = file.length();
      byte[] buf = new byte[8192];

      // First pass: zeros
      Arrays.fill(buf, (byte)0);
      Closeable zeroOut = (Closeable)FileStreamsKt.openOutputStream(file);
      Throwable zeroCause = null;
      try {
         FileOutputStream stream = (FileOutputStream)zeroOut;
         // Writes in buffer-sized chunks and trims the last one. For example, 20000 bytes are
         // written as 8192, 8192 and 3616.
         for(long pos = 0L; pos < fileLen; pos += (long)8192) {
            stream.write(buf, 0, (int)Math.min(8192L, fileLen - pos));
         }
         stream.flush();
      } catch (Throwable e) {
         zeroCause = e;
         throw e;
      } finally {
         // Closes the stream even when a write fails; a close error raised during an existing
         // failure is added to it as suppressed rather than replacing it.
         CloseableKt.closeFinally(zeroOut, zeroCause);
      }

      // Second pass: a random byte pattern
      byte random = (byte)(rnd.nextInt(256) & 255);
      // nextInt(256) yields 0 to 255, and the cast keeps its low eight bits as the fill byte for
      // the whole file.
      Arrays.fill(buf, random);
      Closeable patternOut = (Closeable)FileStreamsKt.openOutputStream(file);
      Throwable patternCause = null;
      try {
         FileOutputStream stream = (FileOutputStream)patternOut;
         for(long pos = 0L; pos < fileLen; pos += (long)8192) {
            stream.write(buf, 0, (int)Math.min(8192L, fileLen - pos));
         }
         stream.flush();
      } catch (Throwable e) {
         patternCause = e;
         throw e;
      } finally {
         CloseableKt.closeFinally(patternOut, patternCause);
      }

      // Read the file back and check that every byte holds the random pattern
      Closeable verifyIn = (Closeable)FileStreamsKt.openInputStream(file);
      Throwable verifyCause = null;
      try {
         FileInputStream stream = (FileInputStream)verifyIn;
         // The first buffer is checked before the loop, and each later read is checked in turn;
         // any byte that differs from the pattern aborts with VerifyError before the final zero
         // pass and the delete.
         int read = stream.read(buf);
         boolean mismatch = false;
         for(int i = 0; i < buf.length; ++i) {
            if(buf[i] != random) {
               mismatch = true;
               break;
            }
         }
         if(mismatch) {
            throw new VerifyError();
         }

         while(read > 0) {
            read = stream.read(buf);
            mismatch = false;
            for(int i = 0; i < buf.length; ++i) {
               if(buf[i] != random) {
                  mismatch = true;
                  break;
               }
            }
            if(mismatch) {
               throw new VerifyError();
            }
         }
      } catch (Throwable e) {
         verifyCause = e;
         throw e;
      } finally {
         CloseableKt.closeFinally(verifyIn, verifyCause);
      }

      // Last pass: zeros again
      Arrays.fill(buf, (byte)0);
      Closeable finalOut = (Closeable)FileStreamsKt.openOutputStream(file);
      Throwable finalCause = null;
      try {
         FileOutputStream stream = (FileOutputStream)finalOut;
         for(long pos = 0L; pos < fileLen; pos += (long)8192) {
            stream.write(buf, 0, (int)Math.min(8192L, fileLen - pos));
         }
         stream.flush();
      } catch (Throwable e) {
         finalCause = e;
         throw e;
      } finally {
         CloseableKt.closeFinally(finalOut, finalCause);
      }

      // A failed delete surfaces as SecurityException, after the contents have already been
      // zeroed.
      if(!file.delete()) {
         throw new SecurityException();
      }
   }

   private final void secureDeleteUris(final List<? extends Uri> uris) {
      // A null or empty list finishes at once with RESULT_OK (-1) and opens no dialog.
      if(uris != null && !uris.isEmpty()) {
         AlertDialogs.INSTANCE.prepare();
         TaskDialogBuilder dialog = new TaskDialogBuilder();
         dialog.setStyle(1);
         // Not cancelable, so the user cannot dismiss the dialog while files are half overwritten.
         dialog.setCancelable(false);
         dialog.setShowProgress(false);
         dialog.setTitle(R.string.secureDeleteTitle);

         // Any dismissal also ends the activity with RESULT_OK; errors during finish are only
         // logged.
         final class DismissHandler extends Lambda<Unit> implements Function1<DialogInterface, Unit> {
            @Override
            public Unit invoke(DialogInterface $receiver) {
               this.onDismiss($receiver);
               return Unit.INSTANCE;
            }

            public final void onDismiss(DialogInterface $receiver) {
               Intrinsics.checkParameterIsNotNull($receiver, "$receiver");

               try {
                  SecureDeleteActivity.this.setResult(-1);
                  SecureDeleteActivity.this.finish();
               } catch (Exception e) {
                  LogUtils.logWarning($receiver, "Error", (Throwable)e);
               }
            }

            DismissHandler() {
               super(1);
            }
         }
         dialog.setOnDismiss(new DismissHandler());

         final class DeleteTask extends Lambda<Unit> implements Function1<DialogUtils.ProgressHandle, Unit> {
            @Override
            public Unit invoke(DialogUtils.ProgressHandle $receiver) {
               this.execute($receiver);
               return Unit.INSTANCE;
            }

            /**
             * Runs on the background worker that doInBackground sets up, so the sleeps and file
             * I/O stay off the UI thread.
             */
            public final void execute(DialogUtils.ProgressHandle $receiver) {
               Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
               $receiver.setMax(uris.size());
               $receiver.setProgress(0);
               // Held in a Ref so the ShowResult class created after the loop reads the final
               // value.
               final Ref.BooleanRef success = new Ref.BooleanRef();
               success.element = true;

               // One failing URI does not stop the loop: it is logged, marks the batch as failed
               // and leaves progress unadvanced.
               for(Uri uri : uris) {
                  try {
                     File file = SecureDeleteActivity.resolveFile(SecureDeleteActivity.this, uri);
                     String status = SecureDeleteActivity.this.getString(R.string.secureDeleteMessage, new Object[]{file.getName()});
                     Intrinsics.checkExpressionValueIsNotNull(status, "getString(R.string.secureDeleteMessage, file.name)");
                     $receiver.setStatus((CharSequence)status);
                     SecureDeleteActivity.secureDeleteFile(SecureDeleteActivity.this, file);
                     // Asks the media scanner to rescan the now-removed path so media listings no
                     // longer show the file.
                     MediaScannerConnection.scanFile((Context)SecureDeleteActivity.this, new String[]{file.getAbsolutePath()}, null, null);
                     SystemClock.sleep(300L);
                     $receiver.setProgress($receiver.getProgress() + 1);
                  } catch (Throwable e) {
                     LogUtils.logWarning($receiver, "Error on delete: ", e);
                     success.element = false;
                  }
               }

               final class ShowResult extends Lambda<Unit> implements Function0<Unit> {
                  @Override
                  public Unit invoke() {
                     this.showResult();
                     return Unit.INSTANCE;
                  }

                  public final void showResult() {
                     if(success.element) {
                        // Reached only when every URI succeeded, so the plural is chosen from the
                        // full list size.
                        Toast.makeText((Context)SecureDeleteActivity.this, SecureDeleteActivity.this.getResources().getQuantityText(R.plurals.secureDeleteSuccess, uris.size()), Toast.LENGTH_LONG).show();
                     } else {
                        Toast.makeText((Context)SecureDeleteActivity.this, R.string.secureDeleteFailed, Toast.LENGTH_LONG).show();
                     }

                     SecureDeleteActivity.this.setResult(-1);
                     SecureDeleteActivity.this.finish();
                  }

                  ShowResult() {
                     super(0);
                  }
               }
               // Toasts and finish must run on the UI thread, hence the hop back from the
               // background task.
               SecureDeleteActivity.this.runOnUiThread(new ShowResult()::invoke);
            }

            DeleteTask() {
               super(1);
            }
         }
         dialog.doInBackground(new DeleteTask());
         (new TaskDialog(dialog)).show();
      } else {
         this.setResult(-1);
         this.finish();
      }

   }

   private final File uriToFile(Uri uri) throws Throwable {
      if(uri == null) {
         throw new FileNotFoundException();
      } else {
         String filePath;
         // file URIs carry the path directly; any other scheme is looked up in the content
         // resolver's _data column.
         if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
         } else {
            String[] projection = new String[]{"_data"};
            // A null cursor means the provider gave no answer, reported as FileNotFoundException
            // carrying the URI.
            Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
               throw (Throwable)(new FileNotFoundException(uri.toString()));
            }
            try {
               int column_index = cursor.getColumnIndexOrThrow("_data");
               cursor.moveToFirst();
               filePath = cursor.getString(column_index);
            } finally {
               cursor.close();
            }
         }
         if(filePath == null) {
            throw new FileNotFoundException();
         }
         // The path is canonicalized before the data-directory check, so relative segments and
         // symlinks cannot slip past it.
         File file = new File(filePath).getCanonicalFile();
         if(this.isInsideAppData(file)) {
            throw (Throwable)(new FileNotFoundException(filePath));
         }
         return file;
      }
   }

   private final boolean isInsideAppData(File file) throws IOException {
      String base = new File(this.getApplicationInfo().dataDir).getCanonicalPath();
      String path = file.getCanonicalPath();
      // Matches the directory itself or anything under it; appending the separator keeps a sibling
      // whose name merely starts with the same prefix from matching.
      return path.equals(base) || path.startsWith(base + File.separator);
   }

   /**
    * Static entry point used by DeleteTask to reach the private URI resolution.
    */
   public static final File resolveFile(SecureDeleteActivity activity, Uri uri) throws Throwable {
      return activity.uriToFile(uri);
   }

   /**
    * Static entry point used by DeleteTask to reach the private overwrite-and-delete routine.
    */
   public static final void secureDeleteFile(SecureDeleteActivity activity, File file) throws Throwable {
      activity.overwriteAndDelete(file);
   }
}
