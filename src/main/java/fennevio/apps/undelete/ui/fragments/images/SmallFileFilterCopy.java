package fennevio.apps.undelete.ui.fragments.images;

import c.e.a.Function1;
import c.e.b.Intrinsics;
import c.e.b.Lambda;

import java.io.File;

import tiny.lib.support.SizeUtils;

final class SmallFileFilterCopy extends Lambda implements Function1 {
    public static final SmallFileFilterCopy instance = new SmallFileFilterCopy();

    @Override
    public Object a(Object file) {
        return Boolean.valueOf(this.accept((File) file));
    }

    /**
     * Accepts every directory, and files only when strictly smaller than 500 MB; a file of exactly
     * 500 MB is rejected.
     */
    public final boolean accept(File file) {
        Intrinsics.b(file, "it");
        return file.isDirectory() || file.length() < SizeUtils.megabytesToBytes(500);
    }

    SmallFileFilterCopy() {
        super(1);
    }
}
