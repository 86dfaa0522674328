package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

/**
 * Used when the enumerate-error step finishes. It holds no state, so one shared INSTANCE serves
 * every step.
 */
final class ClearStepProgressC implements Function1<Wizard.Step, Unit> {
    public static final ClearStepProgressC INSTANCE = new ClearStepProgressC();

    @Override
    public Unit invoke(Wizard.Step step) {
        step.hideProgress();
        return Unit.INSTANCE;
    }

    ClearStepProgressC() {}
}
