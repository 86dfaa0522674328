/*
 * Orders storage entries by the text of their file type, in case-sensitive alphabetical order. A
 * null entry or null type becomes the string "null" through String.valueOf and sorts among the
 * other texts.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class TypeAscComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        String leftType = String.valueOf(li != null?li.getFileType():null);
        String rightType = String.valueOf(ri != null?ri.getFileType():null);
        return leftType.compareTo(rightType);
    }

    @Override
    public String toString()
    {
        return "SORTER_TYPE/ORDER_ASC";
    }
}
