package fennevio.apps.undelete.ui.fragments.images;

import c.Unit;
import c.e.a.Function0;
import c.e.a.Function1;
import c.e.b.Intrinsics;
import c.e.b.Lambda;

import fennevio.apps.undelete.ui.base.JobFragment;

final class JobFragmentSetup extends Lambda implements Function1 {
    final ImageScanFragment fragment;

    @Override
    public Object a(Object context) {
        this.configure((JobFragment.JobContext) context);
        return Unit.a;
    }

    /**
     * Configures the scan job. The notification is hidden, no progress is shown and nothing runs
     * on completion; ImageScanJob does the work.
     */
    public final void configure(JobFragment.JobContext $receiver) {
        Intrinsics.b($receiver, "$receiver");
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
