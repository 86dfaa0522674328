/*
 * Default folder callback for RewardAdActivity: it accepts the path and does nothing, so
 * onFolderChosen can be invoked before a real handler is set.
 */
package fennevio.apps.undelete.ui.base;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class IgnoreStringAction implements Function1<String, Unit> {
    public static final IgnoreStringAction INSTANCE = new IgnoreStringAction();

    IgnoreStringAction() {
    }

    @Override
    public Unit invoke(String it) {
        consume(it);
        return Unit.INSTANCE;
    }

    public final void consume(@NotNull String it) {
    }
}
