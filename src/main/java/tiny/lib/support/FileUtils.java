package tiny.lib.support;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FileUtils {
  public static final boolean canWriteToPath(File path) {
    Intrinsics.checkParameterIsNotNull(path, "$receiver");
    // Walks up to the nearest existing ancestor and checks whether it is writable
    for (File location = path; location != null; location = location.getParentFile()) {
      if (location.exists()) {
        return location.canWrite();
      }
    }
    // Reached only when no ancestor exists, for example a relative path whose parents are all
    // missing.
    return false;
  }

  public static final <T> WeakReference<T> weakRef(T referent) {
    return new WeakReference<>(referent);
  }
}
