/*
 * Stateless callback, shared through INSTANCE, that runs when the root-failed step hides: it stops
 * indeterminate progress and sets the next button label back to the image scan text.
 */
package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

final class ImageScanReset implements Function1<Wizard.Builder, Unit> {
    public static final ImageScanReset INSTANCE = new ImageScanReset();

    @Override
    public Unit invoke(Wizard.Builder step) {
        step.setProgressIndeterminate(false);
        step.setNextTextRes(R.string.imageScan);
        return Unit.INSTANCE;
    }

    ImageScanReset() {}
}
