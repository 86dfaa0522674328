package fennevio.apps.undelete.util

import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.storage.svc.StorageServiceConnector

/**
 * The device's storage volumes, from the mounts that the storage service lists. The derived
 * lists are rebuilt from the mounts when read empty, so clearing one makes the next read current.
 * A volume mounted at /data is the internal storage (flags 1), one under /mnt/media_rw or
 * /storage an extra volume such as a memory card (flags 2).
 */
class VolumeManager private constructor() {
    private val mounts = Mounts()
    private val partitions = mutableListOf<VolumeInfo>()
    private val volumes = mutableListOf<VolumeInfo>()
    private val extraVolumes = mutableListOf<VolumeInfo>()

    fun mounts() = mounts

    @Synchronized
    fun partitions(): MutableList<VolumeInfo> {
        if (partitions.isEmpty()) partitions.addAll(mounts.list)
        return partitions
    }

    @Synchronized
    fun volumes(): MutableList<VolumeInfo> {
        if (volumes.isEmpty()) partitions().mapTo(volumes) { VolumeInfo(it.label, it.devicePath, it.fsType, flagsOf(it.label)) }
        return volumes
    }

    @Synchronized
    fun extraVolumes(): MutableList<VolumeInfo> {
        if (extraVolumes.isEmpty()) volumes().filterTo(extraVolumes) { it.flags == 2 }
        return extraVolumes
    }

    fun primaryVolume(): VolumeInfo? = volumes().firstOrNull { it.flags == 1 }

    private fun flagsOf(mountPoint: String?) = when {
        mountPoint == "/data" -> 1
        mountPoint != null && (mountPoint.startsWith("/mnt/media_rw/") || mountPoint.startsWith("/storage/")) -> 2
        else -> 0
    }

    /** The mounted block devices; refresh lists them again, cancel stops a refresh under way. */
    class Mounts {
        @Volatile
        var list: List<VolumeInfo> = emptyList()
            private set
        private var worker: Thread? = null

        fun refresh() {
            synchronized(this) { worker = Thread.currentThread() }
            try {
                list = StorageServiceConnector.getInstance().volumes
            } finally {
                synchronized(this) { worker = null }
            }
        }

        @Synchronized
        fun cancel() {
            worker?.interrupt()
        }
    }

    companion object {
        private val instance = VolumeManager()

        @JvmStatic
        fun instance() = instance
    }
}
