/*
 * A folder picker built on a plain AlertDialog: each move into a folder dismisses the current
 * dialog and builds a new one for the folder opened, and the callback hears either the picked
 * folder or a dismissal without a choice.
 */
package fennevio.apps.undelete.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import java.io.File

/**
 * Lets the user pick a folder: lists the current folder's subfolders ("..", the parent, first);
 * a tap opens one, the positive button picks the folder shown.
 */
class UFolderChooserDialog(
    private val activity: Activity,
    private val callback: FolderCallback,
    private var folder: File,
    private val rememberFolder: Boolean = false
) {
    interface FolderCallback {
        fun onFolderSelected(dialog: UFolderChooserDialog, folder: File)
        fun onFolderChooserDismissed(dialog: UFolderChooserDialog)
    }

    private var dialog: AlertDialog? = null
    /**
     * Raised just before a dismissal that is not a cancel, so the dismiss listener can tell a
     * cancel apart from moving to another folder or pressing OK.
     */
    private var chosen = false

    fun shouldRememberFolder() = rememberFolder

    fun getFolder() = folder

    fun show(): UFolderChooserDialog {
        // An unreadable folder gives null from listFiles and shows as an empty list; names sort
        // without regard to case.
        val subfolders = folder.listFiles { f -> f.isDirectory }?.sortedBy { it.name.lowercase() } ?: emptyList()
        // The root has no parent, so it lists no ".." entry.
        val entries = (if (folder.parentFile != null) listOf("..") else emptyList()) + subfolders.map { it.name }
        dialog = AlertDialog.Builder(activity)
            .setTitle(folder.absolutePath)
            .setItems(entries.toTypedArray()) { _, which ->
                folder = if (entries[which] == "..") folder.parentFile!! else File(folder, entries[which])
                // Raised around dismiss so the old dialog does not report a cancel, then lowered
                // so the new dialog starts fresh.
                chosen = true
                dialog?.dismiss()
                chosen = false
                show()
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                chosen = true
                callback.onFolderSelected(this, folder)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(DialogInterface.OnDismissListener { if (!chosen) callback.onFolderChooserDismissed(this) })
            .create()
        dialog!!.show()
        return this
    }
}
