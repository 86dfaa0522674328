/*
 * Orders storage entries by size, largest first, by comparing right against left as longs; a null
 * entry counts as size 0. AppSettings places it at index 1 of the size group.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class SizeDescComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        // Note: Invert
        long rightSize = ri != null?ri.getSize():0L;
        long leftSize = li != null?li.getSize():0L;
        return Intrinsics.compare(rightSize, leftSize);
    }

    @Override
    public String toString()
    {
        return "SORTER_SIZE/ORDER_DESC";
    }
}
