/*
 * Configures the image scan job inside the JobContext that the fragment's setupJob passes in. It
 * hides the job notification through ReloadAction, turns off progress display, and sets the no-op
 * EmptyCallback as the completion handler. It then installs an ImageScanJob built from this setup
 * and the same context. The fragment reference is kept so that job can reach it.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.ui.base.JobFragment;

final class JobFragmentSetup extends Lambda implements Function1 {
    final ImageScanFragment fragment;

    @Override
    public Object invoke(Object context) {
        this.configure((JobFragment.JobContext) context);
        return Unit.INSTANCE;
    }

    public final void configure(JobFragment.JobContext $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        $receiver.configureNotification((Function1) ReloadAction.instance);
        $receiver.setShowProgress(false);
        $receiver.setOnComplete((Function0) EmptyCallback.instance);
        $receiver.setJob((Function0) (new ImageScanJob(this, $receiver)));
    }

    JobFragmentSetup(ImageScanFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
