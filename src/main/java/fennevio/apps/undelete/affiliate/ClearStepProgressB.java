/*
 * Stateless callback, shared through INSTANCE, that takes the given wizard step off indeterminate
 * progress; the enumerate-error step runs it when hidden.
 */
package fennevio.apps.undelete.affiliate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.ui.base.wizard.Wizard;

final class ClearStepProgressB implements Function1<Wizard.Builder, Unit> {
    public static final ClearStepProgressB INSTANCE = new ClearStepProgressB();

    @Override
    public Unit invoke(Wizard.Builder step) {
        step.setProgressIndeterminate(false);
        return Unit.INSTANCE;
    }

    ClearStepProgressB() {}
}
