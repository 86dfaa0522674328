/*
 * Action that does nothing; the unlock dialog helper uses it as onPurchased when the caller passes
 * none.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpAction implements Function0<Unit> {
    public static final NoOpAction INSTANCE = new NoOpAction();

    NoOpAction() {
    }

    @Override
    public Unit invoke() {
        consume();
        return Unit.INSTANCE;
    }

    public final void consume() {}
}
