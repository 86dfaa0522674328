/*
 * Starts stubs/servers/cloud.py with python3 as a child process for one service, passing it a root
 * folder and optional refusal flags. It reads the port the server listens on from the first line
 * of its output. close destroys the process.
 */
package fennevio.apps.undelete.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs stubs/servers/cloud.py, the local replacement of Drive or Dropbox, for one test. */
final class CloudReplacement implements AutoCloseable {
    final File root;
    final int port;
    private final Process process;

    /** refusal: "--refuse NAME" or "--refuse-after N". */
    CloudReplacement(String service, File root, String... refusal) throws IOException {
        this.root = root;
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("python3", "stubs/servers/cloud.py", service, "--root", root.getPath()));
        command.addAll(java.util.Arrays.asList(refusal));
        // Error output goes to the test's own stderr, so server failures show in the test log.
        process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line. If the script exits first, readLine
        // returns null and trim throws.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().trim());
    }

    @Override
    public void close() {
        process.destroy();
    }
}
