/*
 * Default init block that NotificationBuilders installs for its paused builder. It only checks its
 * receiver for null. Replacing it through setPausedInit is also what enables the paused state.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PausedBuilderInit extends Lambda implements Function1 {
    /**
     * The constructor of NotificationBuilders assigns this singleton to pausedInit.
     */
    public static final PausedBuilderInit INSTANCE = new PausedBuilderInit();

    @Override
    public Object invoke(Object value) {
        apply((NotificationBuilders.ConfigurableBuilder) value);
        return Unit.INSTANCE;
    }

    public final void apply(NotificationBuilders.ConfigurableBuilder receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
    }

    PausedBuilderInit() {
        super(1);
    }
}
