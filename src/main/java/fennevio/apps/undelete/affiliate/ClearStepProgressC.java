/*
 * Stateless callback, shared through INSTANCE, that takes the given wizard step off indeterminate
 * progress; the enumerate-error step runs it on next.
 */
package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

final class ClearStepProgressC implements Function1<Wizard.Builder, Unit> {
    public static final ClearStepProgressC INSTANCE = new ClearStepProgressC();

    @Override
    public Unit invoke(Wizard.Builder step) {
        step.setProgressIndeterminate(false);
        return Unit.INSTANCE;
    }

    ClearStepProgressC() {}
}
