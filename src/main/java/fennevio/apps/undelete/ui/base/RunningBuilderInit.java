/*
 * Default init block that NotificationBuilders installs for its running builder. It only checks
 * its receiver for null. Replacing it through setRunningInit is also what enables the running and
 * pending states.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RunningBuilderInit extends Lambda implements Function1 {
    /**
     * The constructor of NotificationBuilders assigns this singleton to runningInit.
     */
    public static final RunningBuilderInit INSTANCE = new RunningBuilderInit();

    @Override
    public Object invoke(Object value) {
        apply((NotificationBuilders.ConfigurableBuilder) value);
        return Unit.INSTANCE;
    }

    public final void apply(NotificationBuilders.ConfigurableBuilder receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
    }

    RunningBuilderInit() {
        super(1);
    }
}
