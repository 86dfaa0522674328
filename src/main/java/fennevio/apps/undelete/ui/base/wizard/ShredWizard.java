/*
 * Securely deletes storage entries after the user confirms, with progress shown through the
 * AbortableWizard container and progress tracker. confirmShred shows the dialog from an executor
 * task, and a Yes hands the work to the wizard's shredFiles. performShred resets the shared abort
 * flag, marks the wizard busy and waits until the progress view is in place. It then overwrites
 * each entry's blocks with random data, checking the flag before every file. The final UI step
 * restores the screen on the main thread and then calls complete. handleAbort routes a back or
 * close request through AbortableWizard's confirmation.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.ui.base.ProgressTracker;

import java.util.Collection;
import java.util.Random;

import tiny.lib.misc.AppContext;
import tiny.lib.support.LogUtils;
import tiny.lib.support.android.app.Ex;
import tiny.lib.ui.dialogs.alert.Alert;

public interface ShredWizard extends AbortableWizard {

    final class Helper {

        /**
         * Returns at once, because the dialog is built inside a task submitted to the executor;
         * only complete is null-checked here, and an empty or null collection is left for
         * performShred to ignore.
         */
        public static void confirmShred(final ShredWizard wizard, final Collection<? extends StorageEntry> files, final Function0<Unit> complete) {
            Intrinsics.checkParameterIsNotNull(complete, "complete");
            Ex.app.getExecutor().submit(new Function0<Unit>() {
                @Override

                public Unit invoke() {
                    this.showDialog();
                    return Unit.INSTANCE;
                }

                public final void showDialog() {
                    Ex.app.ensureReady();
                    Alert.Builder dialogBuilder = new Alert.Builder();
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setTitle(R.string.shredConfirmTitle);
                    dialogBuilder.setMessage(R.string.shredConfirmText);

                    dialogBuilder.setPositiveButton(R.string.yes, new Function1<DialogInterface, Unit>() {

                        public void onYes(DialogInterface $receiver) {
                            Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                            // Yes does not call shredFiles inline; it posts the call to the
                            // executor with the same files and completion callback.
                            Ex.app.getExecutor().post(new Function0<Unit>() {
                                @Override

                                public Unit invoke() {
                                    this.run();
                                    return Unit.INSTANCE;
                                }

                                public final void run() {
                                    wizard.shredFiles(files, complete);
                                }
                            });
                        }

                        @Override
                        public Unit invoke(DialogInterface dialogInterface) {
                            onYes(dialogInterface);
                            return Unit.INSTANCE;
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.no);
                    dialogBuilder.build().show();
                }
            });
        }

        /**
         * Runs in the caller's thread: it waits on get() for the progress UI, shreds files one
         * after another with sleeps, and hands off only the per-file progress updates and the
         * final UI step.
         */
        public static void performShred(final ShredWizard wizard, final Collection<? extends StorageEntry> files,
                                        final Function0<Unit> complete) {
            Intrinsics.checkParameterIsNotNull(complete, "complete");
            // Null or empty input returns before the flag, busy state or UI are touched, and
            // complete is never invoked in that case.
            if ((files == null) || files.isEmpty()) {
                return;
            }
            // Clearing the flag first stops an abort left over from an earlier run from skipping
            // the files of this one.
            wizard.getAbortRequested().set(false);
            wizard.setBusy(true);

            try {
                // The get() makes shredding wait until the progress view is added and its max is
                // set, so per-file updates always reach a ready tracker.
                Ex.app.getExecutor().submit(new Function0<Unit>() {

                    public Unit invoke() {
                        this.prepareUi();
                        return Unit.INSTANCE;
                    }

                    public final void prepareUi() {
                        ActionMode mode = wizard.getActionMode();
                        if (mode != null) {
                            mode.finish();
                        }
                        wizard.getContainer().addView(wizard.getProgressDialog().getView());

                        // Max equals the file count, matching the zero-based indices 0 to N-1
                        // passed later; the text already reads 1 of N before any file is touched.
                        wizard.getProgressDialog().setMax(files.size());
                        ProgressTracker progressTracker = wizard.getProgressDialog();
                        String string = Ex.app.getString(R.string.restore_files_progress, 1, files.size());
                        Intrinsics.checkExpressionValueIsNotNull(string, "Ex.getString(R.string.re…_progress, 1, files.size)");
                        progressTracker.updateProgressEta(-1, (int) R.string.message_initializing, (CharSequence) string);
                    }
                }).get();
            } catch (Throwable th) {
                // rethrow never returns normally; any failure from the setup task, including the
                // checked ones from get(), leaves the method unchanged.
                throw rethrow(th);
            }
            // Stays true unless at least one file is skipped by an abort; the Ref wrapper lets the
            // finishing task read a value changed after it was captured.
            final Ref.BooleanRef showToast = new Ref.BooleanRef();
            showToast.element = true;
            // One generator supplies the bytes for every pass of every file.
            final Random random = new Random();
            int i = 0;
            for (final StorageEntry file : files) {
                int nextIndex = i + 1;
                try {
                    // An analytics event is logged for every entry, skipped ones included, and any
                    // failure is swallowed so logging can never stop the shred.
                    Answers.getInstance().logCustom(new CustomEvent("File Shred")
                            .putCustomAttribute("Type", file.getFileType().name())
                            .putCustomAttribute("Category", FileType.FileCategories.categoryName(file.getFileType().category)));
                } catch (Throwable th) {
                }
                // The abort is checked only between files: a file already being overwritten
                // finishes all its blocks, and the remaining ones are still iterated but only
                // logged.
                if (wizard.getAbortRequested().get()) {
                    showToast.element = false;
                    i = nextIndex;
                } else {
                    // Zero-based index for the progress update; the third file has fileIndex = 2
                    // and shows 3 of N.
                    final int fileIndex = i;
                    // Submitted without waiting, so the on-screen text can trail the actual
                    // writes.
                    Ex.app.getExecutor().submit(new Function0<Unit>() {
                        @Override

                        public Unit invoke() {
                            this.updateFileProgress();
                            return Unit.INSTANCE;
                        }

                        public final void updateFileProgress() {
                            ShredWizard source = wizard;
                            // Failures while building or showing the progress text are logged and
                            // never reach the shred loop.
                            try {
                                ProgressTracker progressDialog = wizard.getProgressDialog();
                                String string = Ex.app.getString(R.string.shredding_file, file.getName());
                                Intrinsics.checkExpressionValueIsNotNull(string, "Ex.getString(R.string.shredding_file, file.number)");
                                String string2 = Ex.app.getString(R.string.restore_files_progress, fileIndex + 1, files.size());
                                Intrinsics.checkExpressionValueIsNotNull(string2, "Ex.getString(R.string.re…gress, i + 1, files.size)");
                                progressDialog.updateProgressStatusEta(fileIndex, string, string2);
                            } catch (Exception e) {
                                LogUtils.logWarning(source, "Error", e);
                            }
                        }
                    });
                    // The entry is marked unrecoverable before any write, even when its start
                    // offset is not 0 or the overwrite later fails.
                    file.setRecoverable(false);
                    // Only entries starting at offset 0 are overwritten, block by block as the
                    // entry maps them. The buffer is one filesystem block.
                    if (file.getStartOffset() == 0) {
                        try {
                            byte[] blockBuffer = new byte[file.getVolume().getBlockSize()];
                            // Covers every block touched by the entry; with a 4096-byte block and
                            // a 10000-byte size, blocks 0, 1 and 2 are written (8192 < 10000),
                            // block 3 stops the loop (12288), and the last block is overwritten in
                            // full. Each logical block is translated to a volume block by the
                            // mapper.
                            for (long block = 0; block * blockBuffer.length < file.getSize(); block++) {
                            long mapBlock = file.getMapper().mapBlock(block);
                            int pass = 0;
                            // Overwrite the block with random data three times
                            while (true) {
                                // Each pass draws fresh random bytes; breaking at pass == 2 gives
                                // passes 0, 1 and 2.
                                random.nextBytes(blockBuffer);
                                file.getVolume().writeBlock(mapBlock, blockBuffer);
                                if (pass == 2) {
                                    break;
                                }
                                pass++;
                            }
                            }
                            // The 200 ms pause follows only a file whose writes all succeeded,
                            // because an exception jumps past it.
                            SystemClock.sleep(200L);
                        } catch (Exception e2) {
                            LogUtils.logWarning(wizard, "Error", e2);
                        }
                    }
                    i = nextIndex;
                }
            }
            // Not waited on, so performShred can return before the toast, view removal and
            // complete callback have run.
            Ex.app.getExecutor().submit(new Function0<Unit>() {
                @Override

                public Unit invoke() {
                    this.finishUi();
                    return Unit.INSTANCE;
                }

                public final void finishUi() {
                    Ex.app.getExecutor();
                    // On the main thread the steps run directly; otherwise the same steps are
                    // handed to runOnMainThread. Either way: toast unless aborted, remove the
                    // progress view, clear busy, then call complete.
                    if (Intrinsics.areEqual(Thread.currentThread(), AppContext.getMainThread())) {
                        if (showToast.element) {
                            // Duration 1 is Toast.LENGTH_LONG.
                            Toast.makeText(Ex.app, (CharSequence) Ex.app.getString(R.string.toast_text_shred_complete), 1).show();
                        }
                        wizard.getContainer().removeView(wizard.getProgressDialog().getView());
                        wizard.setBusy(false);
                        complete.invoke();
                        return;
                    }
                    AppContext.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (showToast.element) {
                                Toast.makeText(Ex.app, (CharSequence) Ex.app.getString(R.string.toast_text_shred_complete), 1).show();
                            }
                            wizard.getContainer().removeView(wizard.getProgressDialog().getView());
                            wizard.setBusy(false);
                            complete.invoke();
                        }
                    });
                }
            });
        }

        /**
         * True when nothing is running, so the caller may leave; otherwise the abort dialog is
         * shown and false is returned.
         */
        public static boolean handleAbort(ShredWizard shredWizard) {
            return AbortableWizard.Helper.confirmAbort(shredWizard);
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    void shredFiles(Collection<? extends StorageEntry> collection, Function0<Unit> function0);
}
