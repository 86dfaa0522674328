/*
 * Restores selected storage entries for a wizard, either by copying them into a local directory or
 * by uploading them one at a time to Google Drive or Dropbox. Each path clears cancelFlag, marks
 * the wizard busy and adds progressDialog's view to container, then removes the view and clears
 * busy when it ends. Every UI update runs directly on the main thread and is otherwise posted
 * through AppContext.post. Cloud uploads walk a PeekingIterator recursively: a finished upload
 * starts the next file, and an error opens an alert offering retry, abort or skip. cancelFlag is
 * checked before each file.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.widget.Toast
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.FSListActivity
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.ActionToast
import fennevio.apps.undelete.ui.base.ProgressTracker
import fennevio.apps.undelete.util.FileRecoveryManager
import fennevio.apps.undelete.util.createFolder
import fennevio.apps.undelete.util.putFile
import fennevio.apps.undelete.util.upload
import tiny.lib.misc.AppContext
import tiny.lib.support.LogUtils
import tiny.lib.support.android.app.Ex
import tiny.lib.sync.DriveSync
import tiny.lib.sync.DropboxSync
import tiny.lib.ui.dialogs.alert.Alert
import java.io.File

/**
 * Wizard contract that adds the volume being restored from; storage.label becomes the last segment
 * of the remote folder path.
 */
interface FileWizard : WizardBase {
    val storage: VolumeInfo

    /**
     * Invoked with the same list by the retry button of the alert shown when the Drive folder
     * cannot be created in restoreFiles.
     */
    fun retryGDriveUpload(files: List<StorageEntry?>?)

    /**
     * Shows a long toast with success or error text whose action opens FSListActivity at dir; the
     * absolute path is taken first so both branches capture a plain string.
     */
    fun showRestoreResult(context: Context, success: Boolean, dir: File) {
        val path: String = dir.absolutePath
        Ex.executors()
        if (Thread.currentThread() === AppContext.getMainThread()) {
            ActionToast.createFromResource(context, if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple,
                    Toast.LENGTH_LONG) { context.startActivity(FSListActivity.createIntent(path)) }.show()
        } else AppContext.post(Runnable {
            ActionToast.createFromResource(context, if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple,
                    Toast.LENGTH_LONG) { context.startActivity(FSListActivity.createIntent(path)) }.show()
        })
    }

    /**
     * Copies each entry into outPath inside a block passed to Ex.executors().execute, driving
     * progressDialog and reporting the overall outcome through showRestoreResult.
     */
    override fun restoreToDirectory(context: Context, outPath: File, files: List<StorageEntry?>?) {
        // Cleared first so a cancel left over from an earlier run does not stop this one at its
        // first check.
        cancelFlag.set(false)
        setBusy(true)
        Ex.executors().execute {
            // With a null list nothing is shown and only busy is cleared.
            if (files != null) {
                Ex.executors()
                if (Thread.currentThread() === AppContext.getMainThread()) {
                    container.addView(progressDialog.getView())
                    // Progress -1 with the initializing message; the status starts at the first
                    // item, for example 1 of 3 for three entries.
                    progressDialog.updateProgressEta(-1, R.string.message_initializing,
                            Ex.getString(R.string.restore_files_progress, 1, files.size))
                    progressDialog.setTitleRes(R.string.message_initializing)
                } else AppContext.post(Runnable {
                    container.addView(progressDialog.getView())
                    progressDialog.updateProgressEta(-1, R.string.message_initializing,
                            Ex.getString(R.string.restore_files_progress, 1, files.size))
                    progressDialog.setTitleRes(R.string.message_initializing)
                })

                // A file that cannot be restored, or an error, makes the toast report a failure.
                var failed = false
                try {
                    // The mkdirs result is not checked, so an existing directory is accepted as
                    // is.
                    outPath.mkdirs()
                    val paths = ArrayList<String>()
                    // Null entries are skipped, but index still counts them, so the status gives
                    // the position in the original list: the second of three entries reads 2 of 3
                    // even if the first was null.
                    for (index in files.indices) {
                        val file = files[index]
                        if (file != null) {
                            Ex.executors()
                            if (Thread.currentThread() === AppContext.getMainThread()) {
                                progressDialog.setStatus(Ex.getString(R.string.restore_files_progress, index + 1, files.size))
                            } else AppContext.post(Runnable {
                                progressDialog.setStatus(Ex.getString(R.string.restore_files_progress, index + 1, files.size))
                            })
                            // The target takes the entry's fileName inside outPath, so two entries
                            // with the same name write to the same target path.
                            val target = File(outPath, file.fileName)
                            paths.add(target.absolutePath ?: "")
                            // A false result from restoreFile marks the whole run as failed but
                            // does not stop the loop; the remaining entries are still attempted.
                            if (!FileRecoveryManager.instance.restoreFile(file, target, cancelFlag, progressDialog, false)) failed = true
                        }
                        // Cancel is checked only after an entry returns, so the file being
                        // restored is handed to restoreFile before the loop stops.
                        if (cancelFlag.get()) break
                    }
                    // let the media scanner pick up the restored files
                    MediaScannerConnection.scanFile(Ex, paths.toTypedArray(), null) { _, _ -> }
                } catch (e: Exception) {
                    // Any exception, including one from the media scan, is logged and turns the
                    // result into a failure.
                    LogUtils.logError(this, "Restore", e)
                    failed = true
                } finally {
                    // Read before cancelFlag is reset below, because a posted Runnable may run
                    // after the reset and would otherwise always see false.
                    val cancelled = cancelFlag.get()
                    Ex.executors()
                    if (Thread.currentThread() === AppContext.getMainThread()) {
                        if (!cancelled) {
                            // A cancelled restore shows no toast, whether or not any files failed.
                            showRestoreResult(context, !failed, outPath)
                        }
                        container.removeView(progressDialog.getView())
                    } else AppContext.post(Runnable {
                        if (!cancelled) {
                            showRestoreResult(context, !failed, outPath)
                        }
                        container.removeView(progressDialog.getView())
                    })
                    cancelFlag.set(false)
                    setBusy(false)
                }
            }
            setBusy(false)
        }
    }

    /**
     * Uploads the entries to a per-device, per-volume Drive folder. It returns at once on a null
     * or empty list, without touching busy or the progress view.
     */
    override fun restoreFiles(files: List<StorageEntry?>?) {
        files?.apply {
            if (isEmpty()) return

            cancelFlag.set(false)
            setBusy(true)

            // Takes a zero-based current, so (0, 4) yields the text for 1 of 4.
            fun getRestoreProgressMsg(current: Int, of: Int) = Ex.getString(R.string.restore_files_progress, current + 1, of)

            Ex.executors()
            if (Thread.currentThread() === AppContext.getMainThread()) {
                actionMode?.finish()
                container.addView(progressDialog.getView())
                progressDialog.updateProgressEta(-1,
                        R.string.message_initializing, getRestoreProgressMsg(0, size))
            } else AppContext.post(Runnable {
                actionMode?.finish()
                container.addView(progressDialog.getView())
                progressDialog.updateProgressEta(-1,
                        R.string.message_initializing, getRestoreProgressMsg(0, size))
            })

            // Backslashes and slashes in the model name become spaces, so the model cannot add
            // extra folder levels; "A/B" becomes "A B".
            val sanitizedModelName = Build.MODEL.replace("[\\\\//]".toRegex(), " ")
            // Leading and trailing slashes of the label are trimmed, so a label "/SD/" gives
            // "Undeleter/Model X/SD".
            val rootPath = "Undeleter/${sanitizedModelName}/${storage.label.trim('/')}"
            DriveSync.getInstance().createFolder(rootPath) {
                onSuccess {
                    // The created folder's id is the parent for every upload; the path is only
                    // used in the success toast.
                    uploadToGDrive(files, it.id!!, rootPath, progressDialog)
                }
                onError { code ->
                    Ex.ensureReady()
                    val builder = Alert.Builder()
                    builder.title(R.string.error)
                    builder.message(DriveSync.getErrorResId(code))
                    builder.positiveButton(R.string.retry) {
                        retryGDriveUpload(files)
                    }
                    builder.negativeButton(R.string.abort) {
                        container.removeView(progressDialog.getView())
                        setBusy(false)
                    }
                    builder.build().show()
                }
            }
        }
    }

    /**
     * Sets the progress bounds to the number of non-null entries and starts the recursive upload,
     * passing callbacks that update progress and finish the run.
     */
    fun uploadToGDrive(files: List<StorageEntry?>?, folder: String, path: String, progressHolder: ProgressTracker) {
        // Nulls are dropped here, so the maximum and the "of N" count cover only real entries.
        val list = files?.filterNotNull()
        val iterator = list?.iterator()
        if (iterator != null && list != null) {
            var idx = 0
            var current: StorageEntry? = null
            Ex.executors()
            if (Thread.currentThread() === AppContext.getMainThread()) {
                progressHolder.setSecondaryProgress(idx)
                progressHolder.setProgress(idx)
                progressHolder.setMax(list.size)
            } else AppContext.post(Runnable {
                progressHolder.setSecondaryProgress(idx)
                progressHolder.setProgress(idx)
                progressHolder.setMax(list.size)
            })
            // start runs when an upload begins. It shows idx, the number of distinct files started
            // so far, then advances idx only when the file differs from the last one started, so
            // the first of two files shows progress 0 and 1 of 2.
            uploadNextToGDrive(ScanActivity.PeekingIterator(iterator), folder, { file ->
                Ex.executors()
                if (Thread.currentThread() === AppContext.getMainThread()) {
                    progressHolder.updateProgressStatusEta(idx, Ex.getString(R.string.uploading_file, file.fileName),
                            Ex.getString(R.string.restore_files_progress, idx + 1, list.size))
                    // a retried file keeps its index
                    if (current != file) {
                        idx++
                        current = file
                    }
                } else AppContext.post(Runnable {
                    progressHolder.updateProgressStatusEta(idx, Ex.getString(R.string.uploading_file, file.fileName),
                            Ex.getString(R.string.restore_files_progress, idx + 1, list.size))
                    if (current != file) {
                        idx++
                        current = file
                    }
                })
            }, { success ->
                Ex.executors()
                // The toast appears only on success, but the view is removed and busy is cleared
                // in every case.
                if (Thread.currentThread() === AppContext.getMainThread()) {
                    if (success) {
                        Toast.makeText(Ex, Ex.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                                Toast.LENGTH_LONG).show()
                    }
                    container.removeView(progressHolder.getView())
                    setBusy(false)
                } else AppContext.post(Runnable {
                    if (success) {
                        Toast.makeText(Ex, Ex.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                                Toast.LENGTH_LONG).show()
                    }
                    container.removeView(progressHolder.getView())
                    setBusy(false)
                })
            })
        }
    }

    // Uploads the next file, then continues with the rest of the iterator
    fun uploadNextToGDrive(files: ScanActivity.PeekingIterator<StorageEntry>, folderId: String,
                           start: (StorageEntry) -> Unit, end: (Boolean) -> Unit) {
        // An exhausted iterator ends with success unless cancelled; a cancel seen before the next
        // file ends with false.
        if (!files.hasNext()) {
            end(!cancelFlag.get())
        } else if (cancelFlag.get()) {
            end(false)
        } else {
            val file = files.next()
            // The next file is started only from onSuccess or an alert button, so uploads run one
            // after another and never overlap.
            DriveSync.getInstance().upload(file.fileName, folderId) {
                // The stream is opened from the entry's own volume.
                input { file.openStream(file.volume) }
                onStart { start(file) }
                onSuccess { uploadNextToGDrive(files, folderId, start, end) }
                onError { code ->
                    Ex.ensureReady()
                    val builder = Alert.Builder()
                    builder.title(R.string.error)
                    builder.message(DriveSync.getErrorResId(code))
                    builder.positiveButton(R.string.retry) {
                        // Retry recurses after handing the failed file to withPending. Skip
                        // recurses on the unchanged iterator, whose next() has already consumed
                        // the failed file, so that file is dropped.
                        uploadNextToGDrive(files.withPending(file), folderId, start, end)
                    }
                    builder.negativeButton(R.string.abort) {
                        // Abort ends the run with false, so no success toast is shown.
                        end(false)
                    }
                    builder.setNeutralButton(R.string.skip) {
                        uploadNextToGDrive(files, folderId, start, end)
                    }
                    builder.build().show()
                }
            }
        }
    }

    /**
     * Dropbox counterpart of restoreFiles, with no folder-creation step and no "Undeleter" prefix:
     * the path is the sanitized model name plus the trimmed label, such as "Model X/SD". It
     * returns on a null or empty list.
     */
    override fun restoreFilesToDropbox(files: List<StorageEntry?>?) {
        files?.apply {
            if (isEmpty()) return

            cancelFlag.set(false)
            setBusy(true)

            Ex.executors()
            if (Thread.currentThread() === AppContext.getMainThread()) {
                actionMode?.finish()
                // Progress starts indeterminate; uploadToDropbox sets the maximum once the first
                // file begins.
                progressDialog.setIndeterminate(true)
                progressDialog.updateProgressEta(-1, R.string.message_initializing,
                        Ex.getString(R.string.restore_files_progress, 1, size))
                container.addView(progressDialog.getView())
            } else AppContext.post(Runnable {
                actionMode?.finish()
                progressDialog.setIndeterminate(true)
                progressDialog.updateProgressEta(-1, R.string.message_initializing,
                        Ex.getString(R.string.restore_files_progress, 1, size))
                container.addView(progressDialog.getView())
            })

            uploadToDropbox(this, Regex("[\\\\//]").replace(Build.MODEL, " ") + "/" + storage.label.trim('/'), progressDialog)
        }
    }

    /**
     * Same flow as uploadToGDrive, keyed by a folder path rather than a folder id; progress bounds
     * are set inside the start callback instead of before uploading.
     */
    fun uploadToDropbox(files: List<StorageEntry?>?, path: String, progressHolder: ProgressTracker) {
        val list = files?.filterNotNull()
        val iterator = list?.iterator()
        if (iterator != null && list != null) {
            var idx = 0
            var current: StorageEntry? = null
            uploadNextToDropbox(ScanActivity.PeekingIterator(iterator), path, { file ->
                Ex.executors()
                if (Thread.currentThread() === AppContext.getMainThread()) {
                    // Set on every start; the value is the same each time because list does not
                    // change.
                    progressHolder.setMax(list.size)
                    progressHolder.updateProgressStatusEta(idx, Ex.getString(R.string.uploading_file, file.fileName),
                            Ex.getString(R.string.restore_files_progress, idx + 1, list.size))
                    // a retried file keeps its index
                    if (current != file) {
                        idx++
                        current = file
                    }
                } else AppContext.post(Runnable {
                    progressHolder.setMax(list.size)
                    progressHolder.updateProgressStatusEta(idx, Ex.getString(R.string.uploading_file, file.fileName),
                            Ex.getString(R.string.restore_files_progress, idx + 1, list.size))
                    if (current != file) {
                        idx++
                        current = file
                    }
                })
            }, { success ->
                Ex.executors()
                if (Thread.currentThread() === AppContext.getMainThread()) {
                    // The view is removed before the toast, and busy is cleared whatever the
                    // outcome.
                    container.removeView(progressDialog.getView())
                    if (success) {
                        Toast.makeText(Ex, Ex.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                                Toast.LENGTH_LONG).show()
                    }
                    setBusy(false)
                } else AppContext.post(Runnable {
                    container.removeView(progressDialog.getView())
                    if (success) {
                        Toast.makeText(Ex, Ex.getString(R.string.toast_text_restore_success_multiple_no_click, path),
                                Toast.LENGTH_LONG).show()
                    }
                    setBusy(false)
                })
            })
        }
    }

    // Uploads the next file, then continues with the rest of the iterator
    fun uploadNextToDropbox(files: ScanActivity.PeekingIterator<StorageEntry>, path: String,
                            start: (StorageEntry) -> Unit, end: (Boolean) -> Unit) {
        // Same termination rules as the Drive version: an empty iterator reports !cancel, and a
        // cancel before the next file reports false.
        if (!files.hasNext()) {
            end(!cancelFlag.get())
        } else if (cancelFlag.get()) {
            end(false)
        } else {
            val file = files.next()
            // Each file goes to path + "/" + fileName, and its length comes from the entry's size.
            DropboxSync.getInstance().putFile(path + "/" + file.fileName) {
                input { file.openStream(file.volume) }
                length { file.size }
                onStart { start(file) }
                onError { code ->
                    Ex.ensureReady()
                    val builder = Alert.Builder()
                    builder.title(R.string.error)
                    builder.message(DropboxSync.getErrorResId(code))
                    builder.positiveButton(R.string.retry) {
                        // Retry, abort and skip behave as in uploadNextToGDrive, with the error
                        // text looked up through DropboxSync.
                        uploadNextToDropbox(files.withPending(file), path, start, end)
                    }
                    builder.negativeButton(R.string.abort) {
                        end(false)
                    }
                    builder.setNeutralButton(R.string.skip) {
                        uploadNextToDropbox(files, path, start, end)
                    }
                    builder.build().show()
                }
                // Completion starts the next file, continuing the chain one upload at a time.
                onComplete { uploadNextToDropbox(files, path, start, end) }
            }
        }
    }
}
