package fennevio.apps.undelete.ui.fragments.images;

import android.os.Environment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.storage.FileEntry;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.ui.base.JobFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import tiny.lib.support.LogUtils;

/**
 * The image scan: walks external storage, hidden folders included, through the files
 * SmallFileFilter lets in. A file named as an image is found whole; any other file that is not an
 * archive or a media file is searched for JPEG images inside it (a cache), each from its start
 * marker to its end marker. Every find goes to the fragment's add dispatcher.
 */
final class ImageScanJob extends Lambda implements Function0 {
    private final ImageScanFragment fragment;

    ImageScanJob(JobFragmentSetup setup, JobFragment.JobContext context) {
        super(0);
        this.fragment = setup.fragment;
    }

    @Override
    public Object invoke() {
        walk(Environment.getExternalStorageDirectory());
        return Unit.INSTANCE;
    }

    private void walk(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!SmallFileFilter.instance.accept(file)) continue;
            if (file.isDirectory()) {
                walk(file);
            } else if (ImageScanFragment.access$getImageFilterOf(fragment).matches(file.getName())) {
                found(file, 0, file.length(), FileType.fromFileName(file.getName()));
            } else if (!ImageScanFragment.access$getArchiveFilterOf(fragment).matches(file.getName())) {
                try {
                    findJpegs(file);
                } catch (IOException e) {
                    LogUtils.logError(this, file.getPath(), e);
                }
            }
        }
    }

    /** Finds each FF D8 FF (start of image) and the FF D9 (end of image) after it. */
    private void findJpegs(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            long offset = 0, start = -1;
            int b0 = -1, b1 = -1;
            for (int b; (b = in.read()) != -1; offset++) {
                if (start < 0 && b0 == 0xFF && b1 == 0xD8 && b == 0xFF) {
                    start = offset - 2;
                } else if (start >= 0 && b1 == 0xFF && b == 0xD9) {
                    found(file, start, offset + 1 - start, FileType.JPG);
                    start = -1;
                }
                b0 = b1;
                b1 = b;
            }
        }
    }

    private void found(File file, long position, long size, FileType type) {
        FileEntry entry = new FileEntry(file);
        entry.setName(file.getName());
        entry.setPosition(position);
        entry.setSize(size);
        entry.setFileType(type);
        ImageScanFragment.access$getAddDispatcherOf(fragment).dispatch(entry);
    }
}
