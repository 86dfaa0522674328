/*
 * A shared action run on the preview fragment when the background load itself throws. It shows the
 * generic preview-failed message, which also hides the progress bar and preview frame.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

final class ShowFailedAction extends Lambda implements Function1 {
    public static final ShowFailedAction INSTANCE = new ShowFailedAction();

    @Override
    public Object invoke(Object obj) {
        showFailure((PreviewFragment) obj);
        return Unit.INSTANCE;
    }

    public final void showFailure(PreviewFragment previewFragment) {
        Intrinsics.checkParameterIsNotNull(previewFragment, "$receiver");
        previewFragment.showError(R.string.no_preview_failed);
    }

    ShowFailedAction() {
        super(1);
    }
}
