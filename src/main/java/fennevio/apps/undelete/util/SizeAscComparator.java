/*
 * Orders storage entries by size in bytes, smallest first, comparing as longs so large sizes
 * cannot overflow; a null entry counts as size 0. AppSettings places it at index 0 of the size
 * group.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class SizeAscComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        long leftSize = li != null?li.getSize():0L;
        long rightSize = ri != null?ri.getSize():0L;
        return Intrinsics.compare(leftSize, rightSize);
    }

    @Override
    public String toString()
    {
        return "SORTER_SIZE/ORDER_ASC";
    }
}
