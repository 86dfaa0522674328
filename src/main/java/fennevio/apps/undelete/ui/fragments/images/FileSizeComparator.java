/*
 * Orders elements by file length in bytes, smallest first. Every element must be a File, since
 * each is cast before its length is read.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class FileSizeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        // Both lengths are boxed to Long and compared with compareValues, so equal sizes compare
        // as 0 and a nonexistent file's length of 0 sorts first.
        return ComparisonsKt.compareValues((Comparable) Long.valueOf(((File) first).length()), (Comparable) Long.valueOf(((File) second).length()));
    }
}
