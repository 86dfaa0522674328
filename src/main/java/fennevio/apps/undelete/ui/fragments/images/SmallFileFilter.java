/*
 * Accepts every directory and any file shorter than 500 megabytes, measured with
 * SizeUtils.megabytesToBytes. A file exactly at 500 megabytes is rejected because the comparison
 * is strict.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;

import tiny.lib.support.SizeUtils;

final class SmallFileFilter extends Lambda implements Function1 {
    public static final SmallFileFilter instance = new SmallFileFilter();

    @Override
    public Object invoke(Object file) {
        return Boolean.valueOf(this.accept((File) file));
    }

    public final boolean accept(File file) {
        Intrinsics.checkParameterIsNotNull(file, "it");
        return file.isDirectory() || file.length() < SizeUtils.megabytesToBytes(500);
    }

    SmallFileFilter() {
        super(1);
    }
}
