/*
 * Runs a subclass's analyze step on a worker thread and waits at most 30 seconds for its answer.
 * scanWithTimeout submits the work to one static pool shared by every subclass. Any error inside
 * analyze is logged and becomes false. On timeout it interrupts the worker and throws
 * AnalysisTimeoutException.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.SystemClock;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tiny.lib.log.Log2;

public abstract class LoopAwareAnalyzer extends FileAnalyzer {
    /**
     * A cached pool starts threads as needed and reuses idle ones, so a worker still busy after a
     * timeout doesn't hold up the next submission.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public LoopAwareAnalyzer(Context context) {
        super(context);
    }

    public static class AnalysisTimeoutException extends RuntimeException { }

    @Override
    public final boolean scanWithTimeout(final StorageEntry entry, final byte[] buffer, final int offset) throws Exception {
        Future<Boolean> f = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long nStart = SystemClock.currentThreadTimeMillis();
                try {
                    return analyze(entry, buffer, offset);
                } catch (Throwable t) {
                    Log2.error("LoopAwareAnalyzer", "call()", t);
                    return false;
                } finally {
                    Log2.debug("LoopAwareAnalyzer", "scan took %s ms", SystemClock.currentThreadTimeMillis() - nStart);
                }
            }
        });

        try {
            Boolean result = f.get(30, TimeUnit.SECONDS);
            return result != null && result.booleanValue();
        }
        catch (TimeoutException e) {
            // cancel(true) only interrupts the worker thread; analyze stops early only if it
            // reacts to that interrupt.
            try { f.cancel(true); } catch (Exception ignore) {}

            throw new AnalysisTimeoutException();
        }
    }

}
