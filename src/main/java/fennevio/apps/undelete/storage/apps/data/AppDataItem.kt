package fennevio.apps.undelete.storage.apps.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import fennevio.apps.undelete.storage.appdata.AppDataRegistry
import java.io.File

/**
 * An app whose deleted data can be restored: its package, the folder of its data, and how it is
 * shown. load fills the package details from the system; an app that is not installed keeps its
 * own label and icon.
 */
class AppDataItem(val packageName: String, private val labelRes: Int, private val descriptionRes: Int, private val iconRes: Int) {
    var packageInfo: PackageInfo? = null
        private set
    var label: String? = null
        private set
    var description: String? = null
        private set
    var icon: Drawable? = null
        private set

    val dataDir: String
        get() = File(AppDataRegistry.dataRoot(), packageName).path

    fun load(context: Context) {
        val packageManager = context.packageManager
        packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val application = packageInfo?.applicationInfo
        label = application?.loadLabel(packageManager)?.toString() ?: context.getString(labelRes)
        icon = application?.loadIcon(packageManager) ?: context.resources.getDrawable(iconRes, context.theme)
        description = context.getString(descriptionRes)
    }
}
