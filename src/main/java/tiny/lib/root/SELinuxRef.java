package tiny.lib.root;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import tiny.lib.misc.su.RootChecker;

/** SELinux contexts of processes. */
public final class SELinuxRef {
    private SELinuxRef() {
    }

    /** The security context of process pid; "" where SELinux is off. */
    public static String getPidContext(int pid) {
        File current = new File("/proc/" + pid + "/attr/current");
        try (InputStream in = new FileInputStream(current)) {
            return RootChecker.read(in).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
