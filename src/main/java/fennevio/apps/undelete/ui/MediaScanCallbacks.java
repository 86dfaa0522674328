package fennevio.apps.undelete.ui;

import android.media.MediaScannerConnection;

import tiny.lib.support.LogUtils;

/** Hears the media scanner's answer for a restored file, and logs it. */
final class MediaScanCallbacks {
    static final MediaScannerConnection.OnScanCompletedListener listener =
            (path, uri) -> LogUtils.logInfo(MediaScanCallbacks.class, "Scanned " + path + ": " + uri, null);

    private MediaScanCallbacks() {
    }
}
