package fennevio.apps.undelete.util

import java.io.File

/**
 * The one recovery manager of the app: the opened volume, where it is mounted, and the scan's
 * results.
 */
class FileRecoveryManager private constructor() {
    /** Where the opened volume's files are mounted, so that they can be read by path. */
    var fsMountPath: String? = null

    /** The folder path with links resolved, as the storage service sees it. */
    fun resolvePath(path: String): String = File(path).canonicalPath

    companion object {
        @JvmStatic
        val instance: FileRecoveryManager by lazy { FileRecoveryManager() }
    }
}
