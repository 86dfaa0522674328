/*
 * Same test as SmallFileFilter: directories always pass, and files pass only when their length is
 * strictly below 500 megabytes as converted by SizeUtils.megabytesToBytes.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;

import tiny.lib.support.SizeUtils;

final class SmallFileFilterCopy extends Lambda implements Function1 {
    public static final SmallFileFilterCopy instance = new SmallFileFilterCopy();

    @Override
    public Object invoke(Object file) {
        return Boolean.valueOf(this.accept((File) file));
    }

    public final boolean accept(File file) {
        Intrinsics.checkParameterIsNotNull(file, "it");
        return file.isDirectory() || file.length() < SizeUtils.megabytesToBytes(500);
    }

    SmallFileFilterCopy() {
        super(1);
    }
}
