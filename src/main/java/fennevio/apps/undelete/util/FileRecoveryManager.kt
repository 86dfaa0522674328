package fennevio.apps.undelete.util

/**
 * The one recovery manager of the app: the opened volume, where it is mounted, and the scan's
 * results.
 */
class FileRecoveryManager private constructor() {
    /** Where the opened volume's files are mounted, so that they can be read by path. */
    var fsMountPath: String? = null

    companion object {
        @JvmStatic
        val instance: FileRecoveryManager by lazy { FileRecoveryManager() }
    }
}
