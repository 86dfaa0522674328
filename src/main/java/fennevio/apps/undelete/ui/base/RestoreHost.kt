package fennevio.apps.undelete.ui.base

import android.os.Environment
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.util.AppSettings
import java.io.File

/**
 * A screen that restores found files into a folder the user picks. The chosen folder, resolved,
 * reaches restore through RewardAdActivity's folder callback, and is remembered.
 */
interface RestoreHost {
    /** Starts the chooser at the folder chosen last, or at the app's folder on external storage. */
    fun pickSaveDestination(activity: RewardAdActivity, entry: StorageEntry?, storage: VolumeInfo, restore: (String) -> Unit) =
            restoreToPath(activity, entry, storage,
                    AppSettings.instance.searchQuery ?: File(Environment.getExternalStorageDirectory(), "Undeleter").path, restore)

    fun restoreToPath(activity: RewardAdActivity, entry: StorageEntry?, storage: VolumeInfo, defaultPath: String, restore: (String) -> Unit) {
        activity.setOnFolderChosen(restore)
        UFolderChooserDialog(activity, activity, File(defaultPath).apply { mkdirs() }, true).show()
    }
}
