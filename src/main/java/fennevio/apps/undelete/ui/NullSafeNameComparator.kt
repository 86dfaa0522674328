/*
 * Compares VolumeInfo device paths and treats a null path as empty, so it sorts before any
 * non-empty path.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.VolumeInfo

class NullSafeNameComparator<T> : Comparator<T> {

  public override fun compare(first: T, second: T): Int {
    // An argument that is not a VolumeInfo throws ClassCastException here.
    val s = (first as VolumeInfo).getDevicePath()
    return compareValues(s ?: "", (second as VolumeInfo).getDevicePath() ?: "")
  }
}
