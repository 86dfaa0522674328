/*
 * A shared one-argument action, run against a preview fragment, that switches the fragment to its
 * error state with the generic preview-failed message. ShowPreviewResult queues it when applying a
 * loaded result throws.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

final class PreviewFailureAction extends Lambda implements Function1 {
    public static final PreviewFailureAction INSTANCE = new PreviewFailureAction();

    @Override
    public Object invoke(Object obj) {
        showNoPreview((PreviewFragment) obj);
        return Unit.INSTANCE;
    }

    public final void showNoPreview(PreviewFragment previewFragment) {
        Intrinsics.checkParameterIsNotNull(previewFragment, "$receiver");
        previewFragment.showError(R.string.no_preview_failed);
    }

    PreviewFailureAction() {
        super(1);
    }
}
