package tiny.lib.misc.su;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Probes for root the way an app does: it starts su, asks it for "id" and reads the answer. su
 * that cannot be started is missing; su that exits non-zero or answers as another user refused.
 */
public final class RootChecker {
    /** The su command, a setting (system property tiny.lib.su) so that others can stand in. */
    public static volatile String suCommand = System.getProperty("tiny.lib.su", "su");

    private Process process;
    private boolean suMissing;
    private boolean accessDenied;
    private boolean root;

    private RootChecker() {
    }

    /** Runs the probe; blocks until su has answered. */
    public static RootChecker create() {
        RootChecker checker = new RootChecker();
        checker.probe();
        return checker;
    }

    private void probe() {
        try {
            process = new ProcessBuilder(suCommand).redirectErrorStream(true).start();
        } catch (IOException e) {
            suMissing = true;
            return;
        }
        try {
            OutputStream in = process.getOutputStream();
            try {
                in.write("id\nexit\n".getBytes("UTF-8"));
                in.close();
            } catch (IOException e) {
                // su that exits at once closes its input; its exit code tells why
            }
            String answer = read(process.getInputStream());
            root = process.waitFor() == 0 && answer.contains("uid=0");
        } catch (IOException | InterruptedException e) {
            root = false;
        }
        accessDenied = !root;
    }

    /** All that stream gives, as UTF-8 text. */
    public static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public boolean hasRoot() {
        return root;
    }

    public boolean isSuMissing() {
        return suMissing;
    }

    public boolean isAccessDenied() {
        return accessDenied;
    }

    public void close() {
        if (process != null) process.destroy();
    }
}
