package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import fennevio.apps.undelete.storage.StorageEntry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The restore side of a screen that restores found files: it shares the container, the progress
 * panel, the busy state and the selection with the abortable side; cancelFlag stops a restore.
 */
interface WizardBase : AbortableWizard {
    val cancelFlag: AtomicBoolean

    fun restoreToDirectory(context: Context, outPath: File, files: List<StorageEntry?>?)

    fun restoreFiles(files: List<StorageEntry?>?)

    fun restoreFilesToDropbox(files: List<StorageEntry?>?)
}
