/*
 * Orders storage entries by the text of their file type in reverse alphabetical order, by
 * comparing right against left; a null entry or type sorts as the string "null".
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;

final class TypeDescComparator implements Comparator
{
    @Override
    public int compare(Object left, Object right)
    {
        return this.compareItems((StorageEntry) left, (StorageEntry) right);
    }

    public int compareItems(StorageEntry li, StorageEntry ri)
    {
        // Note: Invert
        String rightType = String.valueOf(ri != null?ri.getFileType():null);
        String leftType = String.valueOf(li != null?li.getFileType():null);
        return rightType.compareTo(leftType);
    }

    @Override
    public String toString()
    {
        return "SORTER_TYPE/ORDER_DESC";
    }
}
