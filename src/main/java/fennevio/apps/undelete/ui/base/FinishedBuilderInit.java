/*
 * Default init block that NotificationBuilders installs for its finished builder. It only checks
 * its receiver for null. Replacing it through setFinishedInit is also what enables the finished
 * state.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FinishedBuilderInit extends Lambda implements Function1 {
    /**
     * The constructor of NotificationBuilders assigns this singleton to finishedInit.
     */
    public static final FinishedBuilderInit INSTANCE = new FinishedBuilderInit();

    @Override
    public Object invoke(Object value) {
        apply((NotificationBuilders.ConfigurableBuilder) value);
        return Unit.INSTANCE;
    }

    public final void apply(NotificationBuilders.ConfigurableBuilder receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
    }

    FinishedBuilderInit() {
        super(1);
    }
}
