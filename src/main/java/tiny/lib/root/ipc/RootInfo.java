package tiny.lib.root.ipc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import tiny.lib.misc.su.RootChecker;

/** What the root environment is: the su binary's version and the SELinux mode. */
public final class RootInfo {
    private RootInfo() {
    }

    /** The first line su prints for --version; "" when su is missing or does not say. */
    public static String getSuVersion() {
        try {
            Process su = new ProcessBuilder(RootChecker.suCommand, "--version").redirectErrorStream(true).start();
            su.getOutputStream().close();
            String answer = RootChecker.read(su.getInputStream()).trim();
            su.waitFor();
            int end = answer.indexOf('\n');
            return end < 0 ? answer : answer.substring(0, end);
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    /** Enforcing, Permissive, or Disabled where the kernel has no SELinux (as getenforce says). */
    public static String getSelinuxMode() {
        File enforce = new File("/sys/fs/selinux/enforce");
        if (!enforce.exists()) return "Disabled";
        try (InputStream in = new FileInputStream(enforce)) {
            return RootChecker.read(in).trim().equals("1") ? "Enforcing" : "Permissive";
        } catch (IOException e) {
            return "Disabled";
        }
    }

}
