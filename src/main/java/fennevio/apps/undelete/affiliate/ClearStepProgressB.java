package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

/**
 * Used when the enumerate-error step is deleted. It only hides progress, just like
 * ClearStepProgressC.
 */
final class ClearStepProgressB implements Function1<Wizard.Step, Unit> {
    public static final ClearStepProgressB INSTANCE = new ClearStepProgressB();

    @Override
    public Unit invoke(Wizard.Step step) {
        step.hideProgress();
        return Unit.INSTANCE;
    }

    ClearStepProgressB() {}
}
