/*
 * Orders storage entries by their integer flags, smallest first; a null entry counts as flags 0.
 * AppSettings places it at index 0 of the natural sort group, and compare casts both arguments to
 * StorageEntry.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class NaturalAscComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        int leftFlags = li != null?li.getFlags():0;
        int rightFlags = ri != null?ri.getFlags():0;
        return Intrinsics.compare(leftFlags, rightFlags);
    }

    @Override
    public String toString()
    {
        return "SORTER_NATURAL/ORDER_ASC";
    }
}
