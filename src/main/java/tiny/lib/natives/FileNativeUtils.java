/*
 * Sets a file's permission bits and owner through java.nio attribute views and copies files; the
 * File overloads pass the path on.
 */
package tiny.lib.natives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/** Owner, mode and copying of files, as the root helper does them. */
public final class FileNativeUtils {
    /**
     * The array index equals the bit position in a Unix mode, lowest first, so bit 0 is others
     * execute and bit 8 is owner read.
     */
    private static final PosixFilePermission[] BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    private FileNativeUtils() {
    }

    public static void setMode(String path, int mode) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // Only the low nine bits count, so setuid, setgid and sticky bits are dropped: octal 0644
        // sets bits 8, 7, 5 and 2, giving owner read and write, group read and others read.
        for (int bit = 0; bit < BITS.length; bit++) if ((mode & (1 << bit)) != 0) permissions.add(BITS[bit]);
        Files.setPosixFilePermissions(new File(path).toPath(), permissions);
    }

    public static void setMode(File file, int mode) throws IOException {
        setMode(file.getPath(), mode);
    }

    public static void setOwner(String path, int uid, int gid) throws IOException {
        Path file = new File(path).toPath();
        // Owner and group are set in two separate calls; if the gid call fails, the new uid stays.
        Files.setAttribute(file, "unix:uid", uid);
        Files.setAttribute(file, "unix:gid", gid);
    }

    public static void setOwner(File file, int uid, int gid) throws IOException {
        setOwner(file.getPath(), uid, gid);
    }

    public static void copyFile(String source, String destination, int bufferSize) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[bufferSize];
            // Loops until read returns no bytes; both streams are closed even when copying fails.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
