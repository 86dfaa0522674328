/*
 * Stateless callback, shared through INSTANCE, that takes the given wizard step off indeterminate
 * progress; the root-failed step runs it on next.
 */
package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

final class ClearStepProgress implements Function1<Wizard.Builder, Unit> {
    public static final ClearStepProgress INSTANCE = new ClearStepProgress();

    @Override
    public Unit invoke(Wizard.Builder step) {
        step.setProgressIndeterminate(false);
        return Unit.INSTANCE;
    }

    ClearStepProgress() {}
}
