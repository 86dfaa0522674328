/*
 * Runs the background part of a preview load. It calls the loader's load function on the file,
 * then hands the result back to the fragment through the weak task as a ShowPreviewResult. If
 * loading throws, it queues ShowFailedAction instead.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.storage.StorageEntry;

import java.util.concurrent.Future;

import tiny.lib.support.LogUtils;
import tiny.lib.support.WeakTask;

final class LoadPreviewTask extends Lambda implements Function1 {
    final PreviewFragment.PreviewLoader loader;
    final StorageEntry file;

    @Override
    public Object invoke(Object obj) {
        load((WeakTask) obj);
        return Unit.INSTANCE;
    }

    public final void load(WeakTask<PreviewFragment> weakTask) {
        Intrinsics.checkParameterIsNotNull(weakTask, "$receiver");
        try {
            // This runs in the background task. getLoad throws if no load function was ever set,
            // and that lands in the catch below like any other load failure.
            Object invoke = this.loader.getLoad().invoke(this.file);
            weakTask.submit(new ShowPreviewResult(invoke, this, weakTask));
        } catch (Exception e) {
            // The failure action is queued for the fragment before the warning is logged. The
            // returned future is used as the log message only when it is a CharSequence.
            Future<Object> submit = weakTask.submit(ShowFailedAction.INSTANCE);
            if (submit == null || !(submit instanceof CharSequence)) {
                LogUtils.logWarning(weakTask, "Error", (Throwable) e);
            } else {
                LogUtils.logWarning(weakTask, submit, (Throwable) e);
            }
        }
    }

    LoadPreviewTask(PreviewFragment.PreviewLoader loader, StorageEntry fileEntry) {
        super(1);
        this.loader = loader;
        this.file = fileEntry;
    }
}
