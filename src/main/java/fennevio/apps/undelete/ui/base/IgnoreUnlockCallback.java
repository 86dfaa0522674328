/*
 * Reward callback that receives the guarded action and drops it without running it. The unlock
 * dialog helper uses it when the caller leaves the reward callback at its default.
 */
package fennevio.apps.undelete.ui.base;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class IgnoreUnlockCallback implements Function1<Function0<Unit>, Unit> {
    public static final IgnoreUnlockCallback INSTANCE = new IgnoreUnlockCallback();

    IgnoreUnlockCallback() {
    }

    @Override
    public Unit invoke(Function0<Unit> it) {
        consume(it);
        return Unit.INSTANCE;
    }

    public final void consume(@NotNull Function0<Unit> it) {
    }
}
