/*
 * Orders storage entries by their integer flags, largest first, by comparing right against left; a
 * null entry counts as flags 0. AppSettings places it at index 1 of the natural sort group.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class NaturalDescComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        // Note: Invert
        int rightFlags = ri != null?ri.getFlags():0;
        int leftFlags = li != null?li.getFlags():0;
        return Intrinsics.compare(rightFlags, leftFlags);
    }

    @Override
    public String toString()
    {
        return "SORTER_NATURAL/ORDER_DESC";
    }
}
