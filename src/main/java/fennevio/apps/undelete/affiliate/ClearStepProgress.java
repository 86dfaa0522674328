package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

/**
 * Stateless shared instance. When the root-failed step finishes, it only hides progress.
 */
final class ClearStepProgress implements Function1<Wizard.Step, Unit> {
    public static final ClearStepProgress INSTANCE = new ClearStepProgress();

    @Override
    public Unit invoke(Wizard.Step step) {
        step.hideProgress();
        return Unit.INSTANCE;
    }

    ClearStepProgress() {}
}
