/*
 * Carries a loaded result back to the fragment and applies it. It passes the result to the
 * loader's result handler and shows the file's metadata when the loader is marked loaded. It then
 * leaves the loading state and clears any error. Any exception in these steps queues
 * PreviewFailureAction instead.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.Future;

import tiny.lib.support.LogUtils;
import tiny.lib.support.WeakTask;

final class ShowPreviewResult extends Lambda implements Function1 {
    final Object result;
    final LoadPreviewTask task;
    final WeakTask weakTask;

    @Override
    public Object invoke(Object obj) {
        deliver((PreviewFragment) obj);
        return Unit.INSTANCE;
    }

    public final void deliver(PreviewFragment previewFragment) {
        Intrinsics.checkParameterIsNotNull(previewFragment, "$receiver");
        try {
            // The handler runs first, so if it throws, the view-state updates below are skipped
            // and the failure action takes over.
            this.task.loader.getOnResult().invoke(this.result);
            if (this.task.loader.isLoaded()) {
                previewFragment.showMetaData(this.task.file);
            }
            // showLoading(false) makes the frame and metadata text visible; showError(0) then
            // hides only the no-preview text.
            previewFragment.showLoading(false);
            previewFragment.showError(0);
        } catch (Exception e) {
            Future submit = this.weakTask.submit(PreviewFailureAction.INSTANCE);
            if (submit == null || !(submit instanceof CharSequence)) {
                LogUtils.logWarning(previewFragment, "Error", (Throwable) e);
            } else {
                LogUtils.logWarning(previewFragment, submit, (Throwable) e);
            }
        }
    }

    ShowPreviewResult(Object obj, LoadPreviewTask loadPreviewTask, WeakTask weakTask) {
        super(1);
        this.result = obj;
        this.task = loadPreviewTask;
        this.weakTask = weakTask;
    }
}
