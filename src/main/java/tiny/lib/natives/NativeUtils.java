package tiny.lib.natives;

import java.io.IOException;

/** File permissions, as the root helper sets them on files it writes. */
public final class NativeUtils {
    private NativeUtils() {
    }

    public static void chmodFile(String path, int mode) throws IOException {
        FileNativeUtils.setMode(path, mode);
    }
}
